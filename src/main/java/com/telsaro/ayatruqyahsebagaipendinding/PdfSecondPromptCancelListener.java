/*
 * Responds to a dialog button press by cancelling that dialog, which also fires any cancel
 * listener set on it.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.DialogInterface;

final class PdfSecondPromptCancelListener implements DialogInterface.OnClickListener {
    final Pdf38122 pdf;

    PdfSecondPromptCancelListener(Pdf38122 pdf) {
        this.pdf = pdf;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel.
        dialog.cancel();
    }
}
