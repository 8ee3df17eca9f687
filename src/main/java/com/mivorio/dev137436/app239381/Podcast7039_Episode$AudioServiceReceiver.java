/*
 * Receives playback service broadcasts for an episode screen and keeps its play and pause buttons,
 * seek bar, blinking time text and status line in step with the player. STATE_CHANGED is applied
 * only when it comes from this screen's player type and concerns the track being shown; any other
 * state change resets the screen to a stopped look. Position updates go both to the seek bar and
 * to the cache as a resume point. A track change reloads the screen through playTrack.
 */
package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast7039_Episode$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast7039_Episode episode;

    public Podcast7039_Episode$AudioServiceReceiver(Podcast7039_Episode episode) {
        super();
        this.episode = episode;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String brcst = intent.getAction();

		if ("com.mivorio.dev137436.app239381.broadcast.STATE_CHANGED".equals(brcst)) {
			String newState = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.STATE");
			// Defaults to 0 when absent; the check below requires it to equal
			// Podcast7039.PLAYER_TYPE.
			int playerType = intent.getIntExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", 0);
			AudioItem ai = intent.getParcelableExtra("com.mivorio.dev137436.app239381.extra.CURRENT_ITEM");

			// All conditions must hold: matching player type, a playlist, an item in the
			// broadcast, the playlist's current index equal to the shown track, and the broadcast
			// item being that playlist's current item.
			if ((playerType == Podcast7039.PLAYER_TYPE) &&
				(episode.playlist != null) && (ai != null) &&
				(episode.playlist.getCurrentIndex() == episode.currentTrack) &&
				ai.isSameAs(episode.playlist.getCurrentItem())) {

				// valueOf throws on a null or unknown name, so the STATE extra must be an exact
				// PlayerState constant name.
				PlayerState playerState = PlayerState.valueOf(newState);

				episode.updatePlayPauseButtons(playerState == PlayerState.Playing);

				if (playerState == PlayerState.Playing) {
					episode.updateSeekBar();
					episode.stopBlinking();
					// resolveCacheStatus lets a cached item keep its cache state, such as
					// DOWNLOADED, instead of PLAYING; PLAYING is shown only when the cache reports
					// NONE or is unbound.
					episode.updateStatusText(episode.resolveCacheStatus(episode.getCurrentUri(), CacheState.PLAYING));
				} else if (playerState == PlayerState.Paused) {
					episode.startBlinking();
					episode.updateStatusText(CacheState.PAUSED);
				} else if (playerState == PlayerState.Stopped) {
					episode.resetProgress();
					episode.stopBlinking();
					episode.updateStatusText(episode.resolveCacheStatus(episode.getCurrentUri(), CacheState.STOPPED));
				} else if (playerState == PlayerState.Preparing) {
					episode.stopBlinking();
					if (episode.playlist != null) {
						AudioItem trackItem = episode.playlist.getItem(episode.currentTrack);
						if ((trackItem != null) && trackItem.isRemoteAudio()) {
							// Buffering is shown only for remote audio that is not downloaded, or
							// when the cache is unbound and download state is unknown.
							if ((episode.audioCache == null) || !episode.audioCache.isItemDownloaded(trackItem.getUri())) {
								// buffering applies only to audio that isn't downloaded
								episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
					}
				}


				if (PlayerState.valueOf(newState) == PlayerState.Playing) {
					episode.updateGotoMenuItem();
				}
			}
			else {
				// State changes for another player type or track clear the progress, show the play
				// button and stop blinking.
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				episode.stopBlinking();
			}
		}
		else if ("com.mivorio.dev137436.app239381.broadcast.POSITION_CHANGED".equals(brcst)) {
			String file = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILE");
			// isCurrentFile rejects null and empty names, so a broadcast without FILE is ignored.
			if (episode.isCurrentFile(file)) {
				int newPosition = intent.getIntExtra("com.mivorio.dev137436.app239381.extra.SEEK_POSITION", 0);
				// update seek bar
				if (episode.getSeekBar() != null) {
					// getSeekBar has just stored the view in the seekBar field, so the field is
					// non-null here.
					episode.seekBar.setProgress(newPosition);
					episode.setCurrentTimeText(DurationFormatter.formatTime(newPosition));
				}

				if (episode.audioCache != null) {
					// The same position is stored in the cache, which updateCacheProgress and
					// updateSeekBar read back when the track is shown again.
					episode.audioCache.setItemProgress(file, newPosition);
				}
			}
		}
		else if ("com.mivorio.dev137436.app239381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(brcst)) {
			// nothing to do
		}
		else if ("com.mivorio.dev137436.app239381.broadcast.TRACK_CHANGED".equals(brcst)) {
			// Defaults to -1; playTrack does nothing when the playlist returns no item for the
			// index.
			int newTrack = intent.getIntExtra("com.mivorio.dev137436.app239381.extra.TRACK_INDEX", -1);
			// if it's changed, change the UI
			if (newTrack != episode.currentTrack) {
				episode.playTrack(newTrack);
			}
		}
		else if ("com.mivorio.dev137436.app239381.broadcast.ERROR".equals(brcst)) {
			// Errors are shown only while the player is bound.
			if (episode.audioService != null) {
				episode.updateStatusText(CacheState.ERROR);
			}
		}
	}
}
