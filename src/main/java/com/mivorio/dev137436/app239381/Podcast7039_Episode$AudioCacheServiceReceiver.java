/*
 * Keeps an episode screen in step with broadcasts from the audio cache service. Each branch
 * handles one intent action. Every branch except LOADED acts only when the broadcast's URI extra
 * equals the episode's current track URI, so events for other tracks are dropped. Matching events
 * refresh the status text and the download, cancel and delete menu items. A finished download with
 * the autoplay extra set also records PLAYING in the cache and starts the playback service for the
 * shown track. The receiver holds the activity itself and reads and writes its package-private
 * fields and methods directly.
 */
package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast7039_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The screen that every branch reads and updates; set once in the constructor and never
     * replaced.
     */
    final Podcast7039_Episode episode;

    public Podcast7039_Episode$AudioCacheServiceReceiver(Podcast7039_Episode episode) {
        super();
        this.episode = episode;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action matches no branch, because each comparison calls equals on the constant
		// rather than on the action.
		String brcst = intent.getAction();

		if ("com.mivorio.dev137436.app239381.AudioCache.broadcast.LOADED".equals(brcst)) {
			// enable download options if the cache file is loaded
			String filename	= intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
			// Only the episode's own cache file counts, so a load of some other cache file leaves
			// the menus alone.
			if ((filename != null) && (filename.equals(Podcast7039_Episode.CACHE_FILENAME))) {
				episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev137436.app239381.AudioCache.broadcast.DOWNLOADING".equals(brcst)) {
			// respond to a change in download state
			String fromUri	= intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
			// A null or empty URI is ignored. The empty check also stops a match when
			// getCurrentUri returns the empty string because no playlist or item is set.
			if (fromUri != null) {
				if ((fromUri.length() > 0)) {
					if (fromUri.equals(episode.getCurrentUri())) {
						episode.updateMenuItems();
					}
				}
			}
		}
		else if ("com.mivorio.dev137436.app239381.AudioCache.broadcast.DOWNLOADED".equals(brcst) ||
			"com.mivorio.dev137436.app239381.AudioCache.broadcast.ALREADY_IN_CACHE".equals(brcst)) {

			// A fresh download and an item already in the cache are handled the same way: the bar
			// is hidden, the menus refresh, and the status and cache entry are set.
			String fromUri	= intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
			if (fromUri != null) {
				if ((fromUri.length() > 0)) {
					if (fromUri.equals(episode.getCurrentUri())) {
                        // The progress bar is looked up once and stored on the activity, so later
                        // broadcasts skip findViewById.
                        if (episode.downloadProgress == null) {
                            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                        }
                        if (episode.downloadProgress != null) {
                            episode.downloadProgress.setVisibility(View.GONE);
                        }

						episode.updateMenuItems();

						// Autoplay defaults to false, so a missing extra leaves the item marked
						// DOWNLOADED instead of starting playback.
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", false);
						if (autoplay) {
							Intent playIntent = new Intent("com.mivorio.dev137436.app239381.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);

							episode.updateStatusText(CacheState.PLAYING);

							// The cache entry is written only while both the cache service and the
							// playlist are present.
							if ((episode.audioCache != null) && (episode.playlist != null)) {
                                int trackPosition;
								// With the player unbound the position is taken as -1. That
								// selects setItemStatus instead of setItemProgressStatus, so no
								// position is written with the state.
								if (episode.audioService != null) {
									trackPosition = episode.audioService.getPosition();
								} else {
									trackPosition = -1;
								}
				    			if (trackPosition != -1) {
					    			episode.audioCache.setItemProgressStatus(fromUri, trackPosition, CacheState.PLAYING);
					    		} else {
					    			episode.audioCache.setItemStatus(fromUri, CacheState.PLAYING);
					    		}
							}

							// The play intent names the shown track index and this screen's player
							// type. startPlaybackService starts the service and binds to it if no
							// binding exists yet.
							playIntent.putExtra("com.mivorio.dev137436.app239381.extra.TRACK_INDEX", episode.currentTrack);
							playIntent.putExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", Podcast7039.PLAYER_TYPE);
							episode.startPlaybackService(playIntent);
						} else {
							// Without autoplay the item is marked DOWNLOADED, with the same choice
							// between the position-carrying and status-only cache update as above.
							episode.updateStatusText(CacheState.DOWNLOADED);

							if ((episode.audioCache != null) && (episode.playlist != null)) {
                                int posn;
								if (episode.audioService != null) {
									posn = episode.audioService.getPosition();
								} else {
									posn = -1;
								}
				    			if (posn != -1) {
					    			episode.audioCache.setItemProgressStatus(fromUri, posn, CacheState.DOWNLOADED);
					    		}
				    			else {
					    			episode.audioCache.setItemStatus(fromUri, CacheState.DOWNLOADED);
					    		}
							}

						}
					}
				}
			}
		}
		else if ("com.mivorio.dev137436.app239381.AudioCache.broadcast.DELETED".equals(brcst)) {

			String fromUri	= intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
			if (fromUri != null) {
				if ((fromUri.length() > 0)) {
					if (fromUri.equals(episode.getCurrentUri())) {
						// The deleted status is set directly from the string resource rather than
						// through a CacheState label.
						episode.setStatusText(context.getString(R.string.status_deleted));
						if (episode.handler != null) {
							// The runnable is posted with a delay of 1500 * 3 = 4500 ms on the
							// activity's handler.
							final int time = 1500 * 3;
							episode.handler.postDelayed(new EpisodeCacheReceiverRunnable(this), time);
						}

						// The toast uses the episode as its context, so it is tied to the activity
						// rather than to the broadcast context.
						Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		else if ("com.mivorio.dev137436.app239381.AudioCache.broadcast.CANCELLED".equals(brcst)) {

			String fromUri	= intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
			if (fromUri != null) {
				if ((fromUri.length() > 0)) {
					if (fromUri.equals(episode.getCurrentUri())) {
						episode.updateStatusText(CacheState.CANCELLED);
						episode.updateMenuItems();
					}
				}
			}
		}
		else if ("com.mivorio.dev137436.app239381.AudioCache.broadcast.ERROR".equals(brcst)) {

			// ERROR carries the track in the FILE extra, not FROM_URI, so a sender must fill FILE
			// for the match to succeed.
			String fromUri	= intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILE");
			if (fromUri != null) {
				if ((fromUri.length() > 0)) {
					if (fromUri.equals(episode.getCurrentUri())) {
						String errmsg = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.ERROR_MESSAGE");
						// A non-empty message is shown through the error_message format string; a
						// null or empty one falls back to the generic ERROR label.
						if ((errmsg != null) && (errmsg.length() > 0)) {
							final String errmsgLabel = context.getString(R.string.error_message, errmsg);
							episode.setStatusText(errmsgLabel);
						}
						else {
							episode.updateStatusText(CacheState.ERROR);
						}
						episode.updateMenuItems();
					}
				}
			}
		}
		else if ("com.mivorio.dev137436.app239381.AudioCache.broadcast.STATUS_CHANGE".equals(brcst)) {

			String file	= intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILE");
			if (file != null) {
				if ((file.length() > 0)) {
					if (file.equals(episode.getCurrentUri())) {
						String newStatus = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.STATUS");
						if (newStatus != null) {
							// valueOf throws IllegalArgumentException for a name that is not a
							// CacheState constant, so the sender must send an exact enum name.
							CacheState state = CacheState.valueOf(newStatus);
							episode.updateStatusText(state);

							episode.updateMenuItems();
						}
					}
				}
			}
		}
	}
}
