/*
 * Handles a dialog button click by cancelling that dialog, which also triggers any cancel listener
 * set on it.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.DialogInterface;

final class PdfSixthPromptCancelListener implements DialogInterface.OnClickListener {
    final Pdf38126 pdf;

    PdfSixthPromptCancelListener(Pdf38126 pdf) {
        this.pdf = pdf;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel.
        dialog.cancel();
    }
}
