/*
 * Forwards playback broadcasts to the Podcast7039 screen, but only while the audio service holds
 * this activity's own playlist, as isPlayingThisPlaylist checks. State changes redraw the list,
 * position changes move the seek bar and the current-time label, and errors replace the track
 * title text through setStatusText. The activity registers it in onStart and unregisters it in
 * onStop.
 */
package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast7039$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast7039 activity;

	public Podcast7039$AudioServiceReceiver(Podcast7039 podcast) {
		super();
		activity = podcast;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        final Podcast7039 activity = this.activity;
        String action = intent.getAction();

        // Broadcasts while the service holds another playlist are dropped, so this screen never
        // shows a position or an error that belongs to different tracks.
        if (activity.isPlayingThisPlaylist()) {
            if ("com.mivorio.dev137436.app239381.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev137436.app239381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev137436.app239381.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop sets the seek bar field to null; while it is null the whole position
                // update is skipped, including the time label.
                if (activity.seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev137436.app239381.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPos);
                    String positionFormatted = DurationFormatter.formatTime(seekPos);
                    // The label is looked up lazily and cached in the activity, so later updates
                    // skip findViewById.
                    if (activity.timeCurrentView == null) {
                        activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
                    }
                    if (activity.timeCurrentView != null) {
                        activity.timeCurrentView.setText(positionFormatted);
                    }
                }

            } else if ("com.mivorio.dev137436.app239381.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    activity.setStatusText(errMsg);
                }
            }
        }
    }
}
