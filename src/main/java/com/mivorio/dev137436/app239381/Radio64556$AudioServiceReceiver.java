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
        // Broadcasts about any other playlist are ignored.
        if (activity.isPlaylistPlaying()) {
            if ("com.mivorio.dev137436.app239381.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so STATE must be a
                // PlayerState constant name.
                PlayerState playerState = PlayerState.valueOf(state);
                switch (playerState) {
                // Preparing shows the title and the pause button, stops blinking and resets the
                // position to 0:00.
                case Preparing:
                    if (activity.audioService != null) {
                        Radio64556.access$5500(activity, activity.audioService.getNowPlayingText());
                    }

                    Radio64556.access$3600(activity, true);
                    Radio64556.access$5800(activity);

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }

                    Radio64556.access$5600(activity, "0:00");
                    break;

                case Playing:
                    Radio64556.access$3000();
                    Radio64556.access$3700();
                    activity.updateNowPlaying();
                    Radio64556.access$3600(activity, true);
                    Radio64556.access$5800(activity);
                    break;

                // Paused brings back the play button and starts the time blinking.
                case Paused:
                    Radio64556.access$3600(activity, false);
                    Radio64556.access$6300(activity);
                    break;

                case Stopped:
                    Radio64556.access$6000(activity);
                    Radio64556.access$3600(activity, false);
                    Radio64556.access$5800(activity);

                    // Clears the title on stop, unless it already shows the no_track placeholder.
                    if (activity.statusText != null
                        && !activity.statusText.equals(
                            activity.getString(R.string.no_track)
                        )
                    ) {
                        Radio64556.access$5500(activity, "");
                    }

                    break;

                default:
                    break;
                }

                // Every state change redraws the list.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app239381.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.mivorio.dev137436.app239381.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    Radio64556.access$5600(activity, Radio64556.access$2800(seekPosition));
                } else {
                    Radio64556.access$3700();
                    int seekPosition =
                        intent.getIntExtra("com.mivorio.dev137436.app239381.extra.SEEK_POSITION", 0);
                    Radio64556.access$5600(activity, Radio64556.access$2800(seekPosition));
                }
            } else if ("com.mivorio.dev137436.app239381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio64556.access$4000();
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev137436.app239381.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped, a real title is
                // blanked instead.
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

                Radio64556.access$5500(activity, nowPlayingText);
            } else if (!"com.mivorio.dev137436.app239381.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev137436.app239381.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev137436.app239381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio64556.access$5500(activity, errorMessage);
                }
            }
        }
    }
}
