/*
 * Handles a dialog's install button by opening a store page for the com.adobe.reader package.
 * StoreUtils picks the store: Amazon devices get the Amazon Appstore, then Samsung devices get
 * Samsung's store, and all others get Google Play. Amazon is checked first, so it wins if a device
 * matches both.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.Context;
import android.content.DialogInterface;

final class PdfPromptInstallListener implements DialogInterface.OnClickListener {
    final Pdf38121 pdf;
    final Context context;

    PdfPromptInstallListener(Pdf38121 pdf, Context context) {
        this.pdf = pdf;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (StoreUtils.isAmazonDevice())
            StoreUtils.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
        else if (StoreUtils.isSamsungDevice()) {
            // On Samsung the web URL is a PDF search rather than the package page.
            String samsungUri = StoreUtils
                .samsungAppsUri("com.adobe.reader");
            StoreUtils.openStore(context, samsungUri,
                "http://www.samsungapps.com/topApps/search.as?q=PDF");
        } else
            StoreUtils.openStore(context,
                "market://details?id=com.adobe.reader",
                "https://play.google.com/store/apps/details?id=com.adobe.reader");
    }
}
