package com.mivorio.dev137436.app239381;

import android.widget.Toast;

/**
 * Removes dialog 3 and says that there was no track to get info for.
 */
final class NullItemRunnable implements Runnable {
    private final Radio64556 radio;

    NullItemRunnable(Radio64556 radio) {
        this.radio = radio;
    }

    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
