/*
 * Applies the playlist manager service's results to Podcast7039. A loaded or expanded playlist is
 * read from Podcast7039_PlaylistManager.getCurrentPlaylist, set to repeat off and the activity's
 * shuffle order, synced with the audio service and shown in the list. When the service had no
 * playlist or the same one, it is handed the new list as well. A failed load falls back to
 * expanding the playlist from resources, and an expansion error stops the refresh spinner.
 */
package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast7039$PlaylistManagerReceiver extends BroadcastReceiver {

	final Podcast7039 activity;

	public Podcast7039$PlaylistManagerReceiver(Podcast7039 podcast) {
		super();
		activity = podcast;
	}

	@Override
    public void onReceive(Context context, Intent intent) {

        final Podcast7039 activity = this.activity;

        String action = intent.getAction();

        if ("com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // See if the active audio service's playlist needs replacing
            boolean isThisPlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // The service check above runs before activity.playlist is replaced, so it compares
            // the service's playlist with the one this screen showed before the load. Repeat is
            // always reset to off here, while the playback order is kept from the old playlist or
            // service through getShuffleMode.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaybackOrder shuffleMode = activity.getShuffleMode();

            Playlist playlist = Podcast7039_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves the screen and the service untouched.
            if (playlist != null) {

                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaybackOrder(shuffleMode);

                // Synchronize with the audio service
                activity.syncWithAudioService(activity.playlist);

                activity.updateListAdapter(activity.getListView());

                // Only the loaded branch saves here; for an expansion, expandPlaylist already asks
                // the manager to save after expanding.
                activity.savePlaylist();

                // If there is an audio service bound, replace its playlist
                // with this one.
                if (isThisPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(Podcast7039.PLAYER_TYPE);
                }

                // Rebuilding the options menu lets onCreateOptionsMenu and onPrepareOptionsMenu
                // run again, so items such as go-to-current-track reflect the new playlist.
                activity.invalidateOptionsMenu();

            }
        } else if ("com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no saved playlist to load, the playlist is built from the track resources
            // instead, which also shows the refresh spinner.
            activity.expandPlaylist();

        } else if ("com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // See if the active audio service's playlist needs replacing
            boolean isThisPlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            PlaybackOrder shuffleMode = activity.getShuffleMode();

            Playlist playlist = Podcast7039_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {

                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaybackOrder(shuffleMode);

                // Synchronize with the audio service
                activity.syncWithAudioService(activity.playlist);

                activity.updateListAdapter(activity.getListView());

                // If there is an audio service bound, replace its playlist
                // with this one.
                if (isThisPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(Podcast7039.PLAYER_TYPE);
                }

                activity.invalidateOptionsMenu();
            }

            // The spinner is hidden even when no playlist came back, so a finished expansion never
            // leaves it running.
            activity.hideRefreshProgress();

        } else if ("com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager.broadcast.ERROR".equals(action)) {
            String errTypeStr = intent.getStringExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.STATUS");
            if (errTypeStr != null) {
                // valueOf throws IllegalArgumentException for a name that matches no PlaylistStatus
                // constant.
                PlaylistStatus errType = PlaylistStatus.valueOf(errTypeStr);
                // Only ERROR_EXPANDING changes the screen; every other status is ignored here.
                switch (errType) {

                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }

    }
}
