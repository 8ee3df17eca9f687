package com.mivorio.dev137436.app239381;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog stops the running loader and removes dialog 3.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    private final Radio64556 radio;

    ProgressCancelListener(Radio64556 radio) {
        this.radio = radio;
    }

    public void onCancel(DialogInterface dialog) {
        if (radio.infoTask != null) {
            radio.infoTask.cancel(true);
            radio.infoTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
