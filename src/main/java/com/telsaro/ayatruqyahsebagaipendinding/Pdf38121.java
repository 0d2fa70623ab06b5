/*
 * Opens a PDF, addressed by a content URI built from the Pdf38121_pdf string resource, in another
 * app. runIntent builds the URI and asks the package manager whether any activity can view it. If
 * one can, it launches a generic viewer; otherwise it goes straight to the fixed-package viewer. A
 * failed generic launch also falls through to that fixed-package path, whose own failure raises a
 * yes/no install prompt. The class keeps no fields, so calls share no state.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.List;

public class Pdf38121 {

    /**
     * Intent.setData clears any type set before it, so the returned intent carries only the URI.
     * Resolution then relies on the type the content provider reports for that URI.
     */
    private Intent getBasePDFIntent(Uri path) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setType("application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pdfIntent.setData(path);
        return pdfIntent;
    }

    /**
     * Unlike getBasePDFIntent, setDataAndType keeps both the URI and the PDF MIME type on the
     * intent.
     */
    private Intent getDataAndTypePDFIntent(Uri path) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }


    //偵測pdf阅读器 Start......
    boolean isPDFReaderInstalled(Context context, Uri path) {
        // Returns false when context is null or no activity resolves. MATCH_DEFAULT_ONLY limits
        // the query to activities that accept CATEGORY_DEFAULT.
        boolean show_intent = false;
        if (context != null) {
            Intent pdfIntent = getBasePDFIntent(path);
            List<ResolveInfo> reslist = context.getPackageManager().queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);

            show_intent = ((reslist != null) && (!reslist.isEmpty()));
        }
        return show_intent;
    }

    void openUsingAdobe(final Context context, final Uri path) {
        if ((context != null) || (path != null)) {
            Intent pdfIntent = getBasePDFIntent(path);
            // Pinning the package makes startActivity throw ActivityNotFoundException when that
            // one app is absent, which leads to the install prompt.
            pdfIntent.setPackage("com.adobe.reader");
            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException ex) {
                try {
                    AlertDialog.Builder build = new AlertDialog.Builder(context);
                    // The prompt is cancelable. Yes hands this object and the context to
                    // PdfPromptInstallListener; no hands this object to PdfPromptCancelListener.
                    build.setTitle("Adobe Reader")
                            .setMessage(R.string.ask_to_install_adobe_reader)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new PdfPromptInstallListener(this, context))
                            .setNegativeButton(android.R.string.no, new PdfPromptCancelListener(this));
                    AlertDialog diag = build.create();
                    if (diag != null)
                        diag.show();
                } catch (ActivityNotFoundException e) {
                    // Reached only if ActivityNotFoundException escapes the dialog code; a short
                    // toast replaces the prompt.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    void openUsingGenericViewer(Context context, Uri path) {
        if ((context != null) || (path != null)) {
            Intent pdfIntent = getDataAndTypePDFIntent(path);
            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                // When no activity accepts the typed intent, the fixed-package path is tried next.
                openUsingAdobe(context, path);
            }
        }
    }

    public void runIntent(Context context) {
        String encodePdfFile = context.getApplicationContext().getResources().getString(R.string.Pdf38121_pdf);

        String pdfUri = "content://com.telsaro.ayatruqyahsebagaipendinding.provider.PDFAssetProvider/";
        // An empty resource string makes runIntent do nothing. A value of a.pdf, for example,
        // yields the fixed prefix followed by a.pdf.
        if (!encodePdfFile.isEmpty()) {
            pdfUri = pdfUri.concat(encodePdfFile);
            Uri path = Uri.parse(pdfUri);

            //提供偵測pdf阅读器
            if (isPDFReaderInstalled(context, path))
                openUsingGenericViewer(context, path);
            else
                openUsingAdobe(context, path);
        }
    }
    //偵測pdf阅读器 End......


}
