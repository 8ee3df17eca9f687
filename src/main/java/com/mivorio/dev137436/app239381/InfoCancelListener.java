package com.mivorio.dev137436.app239381;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track info dialog is cancelled.
 */
final class InfoCancelListener implements DialogInterface.OnCancelListener {
    private final Radio64556 radio;

    InfoCancelListener(Radio64556 radio) {
        this.radio = radio;
    }

    public void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
