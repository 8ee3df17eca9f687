/*
 * Turns broadcasts from the audio cache into updates of the Podcast7039 screen. The activity
 * creates one in onStart with itself as the target and registers it for the cache actions, and
 * onReceive branches on the action. A status change redraws the list, and a finished or
 * already-cached download can start playback of that track. A deletion warns if the file is in the
 * current playlist, a loaded cache file starts a CacheRefreshTask, and an error message is shown
 * as a toast. Every branch works directly on the activity's package-visible fields.
 */
package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast7039$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity whose fields and views every branch of onReceive reads and updates; set once in
	 * the constructor.
	 */
	final Podcast7039 activity;

	public Podcast7039$AudioCacheServiceReceiver(Podcast7039 podcast) {
		super();
		activity = podcast;
	}

	@Override
    public void onReceive(Context context, Intent intent) {

        final Podcast7039 activity = this.activity;
        String action = intent.getAction();

        if ("com.mivorio.dev137436.app239381.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

            // Notify the adapter that something changed
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } else if ("com.mivorio.dev137436.app239381.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev137436.app239381.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

            // The source path identifies the track; a missing or empty one ends the handling
            // without any effect.
            String uri = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {

                boolean autoPlay;
                int trackIndex;

                // Without a playlist the track cannot be located, so -1 is used and no playback is
                // started below.
                if (activity.playlist != null) {
                    // Locate the track in the playlist
                    trackIndex = activity.playlist.indexOfPath(uri);
                } else {
                    trackIndex = -1;
                }

                // Start playback of this track if asked
                autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", false);
                // Playback starts only when the path was found in the playlist and the broadcast
                // asked for it; a download requested without autoplay ends here.
                if (trackIndex != -1 && autoPlay == true) {

                    // A bound service is handed this playlist first, so the TRACK_INDEX sent below
                    // refers to the same list; when unbound, the intent alone starts the service.
                    if (activity.audioService != null) {
                    	activity.audioService.setPlaylist(activity.playlist);
                    	activity.audioService.setPlayerType(Podcast7039.PLAYER_TYPE);
        				activity.audioService.setUserInitiated(true);
                    }
                    
                    Intent svcIntent = new Intent("com.mivorio.dev137436.app239381.audio.action.PLAY", null, activity, AudioService.class);
                    svcIntent.putExtra("com.mivorio.dev137436.app239381.extra.TRACK_INDEX", trackIndex);
                    svcIntent.putExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", Podcast7039.PLAYER_TYPE);
                    activity.startService(svcIntent);

                    // Binding afterwards lets the activity reach the service it just started;
                    // bindAudioService does nothing when a bind is already done or requested.
                    activity.bindAudioService();
                }
            }

        } else if ("com.mivorio.dev137436.app239381.AudioCache.broadcast.DELETED".equals(action)) {

            String uri = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {

                // See if the file is in the playlist
                if (activity.playlist != null && activity.playlist.indexOfPath(uri) != -1) {
                    Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }

        } else if ("com.mivorio.dev137436.app239381.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
            // Only this activity's own cache file triggers a refresh; LOADED broadcasts for any
            // other file name are ignored.
            if (fileName != null && fileName.equals("Podcast7039_cache.dat")) {
                // Kept in the activity's field so onStop can cancel the task.
                activity.cacheLoadTask = new CacheRefreshTask(activity);
                if (activity.cacheLoadTask != null) {
                    activity.cacheLoadTask.execute();
                }
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

        } else if ("com.mivorio.dev137436.app239381.AudioCache.broadcast.ERROR".equals(action)) {

            String errMsg = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.ERROR_MESSAGE");
            // Empty messages are skipped so no blank toast appears.
            if (errMsg != null && errMsg.length() > 0) {
                Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
            }
        }

    }
}
