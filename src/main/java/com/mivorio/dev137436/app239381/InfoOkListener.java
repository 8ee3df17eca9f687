package com.mivorio.dev137436.app239381;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track info dialog's button is pressed.
 */
final class InfoOkListener implements DialogInterface.OnClickListener {
    private final Radio64556 radio;

    InfoOkListener(Radio64556 radio) {
        this.radio = radio;
    }

    public void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
