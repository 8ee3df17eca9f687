package com.mivorio.dev137436.app239381;

import android.view.View;

/**
 * Each run flips the current-time view between visible and invisible, using blinkVisible as the phase.
 * It does not reschedule itself.
 */
final class BlinkTask implements Runnable {
    BlinkTask(Radio64556 radio) {
        this.radio = radio;
    }

    public void run() {
        if (radio.timeCurrentView != null) {
            if (radio.blinkVisible) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            radio.blinkVisible = !radio.blinkVisible;
        }
    }

    private final Radio64556 radio;
}
