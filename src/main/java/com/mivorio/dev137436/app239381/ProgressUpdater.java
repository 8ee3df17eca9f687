/*
 * Updates the playback position shown in Radio64556. While the service reports playing, it posts
 * itself again after one second, on the seek bar or, when there is no seek bar, on the
 * current-time view.
 */
package com.mivorio.dev137436.app239381;

final class ProgressUpdater implements Runnable {
    ProgressUpdater(Radio64556 radio) {
        this.radio = radio;
    }

    public void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int currentPosition = radio.audioService.getPosition();

                // A position of -1 means no position is known, so the time reads 0:00.
                if (currentPosition != -1) {
                    radio.seekBar.setProgress(currentPosition);
                    radio.setCurrentTime(DurationFormatter.formatTime(currentPosition));
                } else {
                    radio.seekBar.setProgress(currentPosition);
                    radio.setCurrentTime("0:00");
                }

                // Once playback stops the chain ends, so the task must be posted again to restart
                // updates.
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
                }
            } else {
                int currentPosition = radio.audioService.getPosition();

                if (currentPosition != -1) {
                    radio.setCurrentTime(DurationFormatter.formatTime(currentPosition));
                } else {
                    radio.setCurrentTime("0:00");
                }

                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000L);
                }
            }
        }
    }

    private final Radio64556 radio;
}
