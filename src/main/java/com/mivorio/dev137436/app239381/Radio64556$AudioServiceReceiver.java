/*
 * Broadcast receiver that copies the audio service's broadcasts onto the owning activity's
 * controls. State changes switch the play and pause buttons, start or stop the blinking time,
 * reset progress, adjust the title and refresh the list rows. Position broadcasts move the seek
 * bar and the time text, and text and error broadcasts replace the title. Everything it changes is
 * package-visible state of the activity, whose onStart creates and registers it and whose onStop
 * unregisters it. All handling is skipped unless the service is playing the activity's own
 * playlist.
 */
package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Used to update activity appearance when the audio service state changes.
 */
public class Radio64556$AudioServiceReceiver
    extends BroadcastReceiver {
    /**
     * Activity whose fields and views each broadcast updates; fixed at construction.
     */
    final Radio64556 activity;

    public Radio64556$AudioServiceReceiver(Radio64556 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Receive player state announcements and act on them as appropriate.
     *
     * @param context Context associated with this receiver.
     * @param intent Intent that was received.
     */
    @Override
    public void onReceive(
        Context context,
        Intent intent) {
        String action = intent.getAction();
        // Nothing is done unless a service is bound and holds the same playlist as this activity,
        // so broadcasts about another playlist leave this screen unchanged.
        if (activity.isPlaylistPlaying()) {
            if ("com.mivorio.dev137436.app239381.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlayerState constant; Enum.valueOf throws
                // on a null or unknown name.
                PlayerState playerState = PlayerState.valueOf(state);
                switch (playerState) {
                // Preparing a new track already shows the pause button and zeroes the seek bar and
                // time, before playback has begun.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }

                    activity.updatePlayPauseButtons(true);
                    Radio64556.stopBlinking(activity);

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setCurrentTime("0:00");
                    break;

                case Playing:
                    // updateNowPlaying also schedules the progress updater when the service
                    // reports that it is playing.
                    activity.updateNowPlaying();
                    activity.updatePlayPauseButtons(true);
                    Radio64556.stopBlinking(activity);
                    break;

                case Paused:
                    // Only Paused shows the play button and starts the blinking; Preparing,
                    // Playing and Stopped each stop it.
                    activity.updatePlayPauseButtons(false);
                    Radio64556.startBlinking(activity);
                    break;

                case Stopped:
                    // resetProgress looks the seek bar up again if onStop dropped it, unlike the
                    // Preparing branch, which skips a missing bar.
                    Radio64556.resetProgress(activity);
                    activity.updatePlayPauseButtons(false);
                    Radio64556.stopBlinking(activity);

                    // The title is cleared on stop unless it already reads no_track, so that
                    // placeholder survives a stop.
                    if (activity.statusText != null
                        && !activity.statusText.equals(
                            activity.getString(R.string.no_track)
                        )
                    ) {
                        activity.setTrackTitle("");
                    }

                    break;

                default:
                    break;
                }

                // Runs after any state, including unlisted ones, so the rows redraw against the
                // new state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app239381.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the time text; only the seek bar update depends on the bar
                // having been found.
                if (activity.seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.mivorio.dev137436.app239381.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(DurationFormatter.formatTime(seekPosition));
                } else {
                    int seekPosition =
                        intent.getIntExtra("com.mivorio.dev137436.app239381.extra.SEEK_POSITION", 0);
                    activity.setCurrentTime(DurationFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev137436.app239381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev137436.app239381.extra.NOW_PLAYING_TEXT");
                // Empty or missing text falls back to no_track. Non-empty text is blanked instead
                // when the service is stopped and the title isn't already no_track, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null
                    && activity.audioService.getPlayerState() == PlayerState.Stopped) {
                    if (activity.statusText != null
                        && !activity.statusText.equals(
                            activity.getString(R.string.no_track)
                        )
                    ) {
                        nowPlayingText = "";
                    }
                }

                activity.setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev137436.app239381.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev137436.app239381.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR, because the first test excludes TRACK_CHANGED, which
                // gets no handling here; a missing message leaves the title as it was.
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev137436.app239381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
