/*
 * Exposes the app's bundled assets through a content provider. onCreate caches the AssetManager,
 * and both open methods map the URI path to an asset name, turning any open failure into
 * FileNotFoundException with a localized message. getType reports every URI as PDF, query returns
 * a one-row cursor, and insert, update and delete change nothing.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PDFAssetProvider extends ContentProvider {
    /**
     * Set in onCreate, which the open methods depend on having run.
     */
    private AssetManager assets;

    private static String buildErrorMessage(Uri uri) {
        // Fills the unable_to_open_file string resource with the URI, through the application
        // singleton.
        return AndromoAcraApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public String getType(Uri uri) {
        return "application/pdf";
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    protected boolean isTemporary() {
        return false;
    }

    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI path, without its leading slash, is the asset name
        String assetName = uri.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        try {
            // For the path "/guide.pdf" the asset opened is "guide.pdf"; an IOException from
            // openFd, such as for a missing asset, is rethrown as FileNotFoundException.
            return assets.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Same mapping as openAssetFile; the MIME filter and options are not consulted.
        String assetName = uri.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        try {
            return assets.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = new String[]{"_display_name", "mime_type", "_data", "_size"};
        MatrixCursor cursor = new MatrixCursor(columns);
        // The display name and _data columns both hold the URI's last path segment, and _size is
        // always 25.
        cursor.addRow(new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment(), 25});
        return cursor;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
