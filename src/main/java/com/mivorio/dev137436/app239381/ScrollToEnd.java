package com.mivorio.dev137436.app239381;

import android.widget.ScrollView;

/**
 * Restores the track info dialog's saved vertical scroll offset.
 */
final class ScrollToEnd implements Runnable {
    private final Radio64556 radio;
    private final ScrollView scrollView;

    ScrollToEnd(Radio64556 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    public void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
