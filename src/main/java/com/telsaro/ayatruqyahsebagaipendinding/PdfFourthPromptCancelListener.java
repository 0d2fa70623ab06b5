/*
 * Responds to a dialog button press by cancelling that dialog, which also fires any cancel
 * listener set on it.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.DialogInterface;

final class PdfFourthPromptCancelListener implements DialogInterface.OnClickListener {
    final Pdf38124 pdf;

    PdfFourthPromptCancelListener(Pdf38124 pdf) {
        this.pdf = pdf;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel.
        dialog.cancel();
    }
}
