/*
 * Broadcast receiver that finishes the playlist manager's asynchronous load, expand and error
 * reports for the activity. For a finished load or expansion it takes the playlist the manager
 * left in its static current-playlist slot. It forces repeat OFF, keeps the activity's playback
 * order, syncs the playlist into the audio service and rebinds the list adapter. A load is then
 * saved back, and an expansion hides the refresh spinner. A failed load starts an expansion
 * instead, and an ERROR_EXPANDING status also hides the spinner.
 */
package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Responsible for updating the list after playlist management has finished
 * loading, saving or expanding the playlist.
 */
public class Radio64556$PlaylistManagerReceiver
    extends BroadcastReceiver {
    /**
     * Owning activity whose playlist and service fields are read and replaced here.
     */
    final Radio64556 activity;

    public Radio64556$PlaylistManagerReceiver(Radio64556 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Receive playlist manager announcements and act on them as
     * appropriate.
     *
     * @param context
     *            Context associated with this receiver.
     *
     * @param intent
     *            Intent that was received.
     */
    @Override
    public void onReceive(
        Context context,
        Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Must be computed before the activity's playlist is replaced below. It records
            // whether the service had no playlist or was on the old one, and that decides whether
            // the service is moved to the new playlist.
            boolean playing = activity.audioService != null &&
                (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // Read from the old playlist, or from the service, so the current shuffle choice
            // carries over to the loaded playlist.
            PlaybackOrder playbackOrder = activity.getPlaybackOrder();

            // A null pending playlist leaves this broadcast without effect.
            Playlist pendingPlaylist = Radio64556_PlaylistManager.getCurrentPlaylist();
            if (pendingPlaylist != null) {
                activity.playlist = pendingPlaylist;
                // Repeat is forced OFF on the newly loaded playlist, whatever mode the old one
                // had.
                activity.playlist.setRepeatMode(RepeatMode.OFF);
                activity.playlist.setPlaybackOrder(playbackOrder);

                // The activity's playlist has already been replaced, so the sync compares the
                // service's playlist against the new one.
                Radio64556.syncWithAudioService(activity, activity.playlist);
                activity.updateListAdapter(activity.getListView());
                // Writes the loaded playlist back through the manager under the same file name.
                activity.savePlaylist();

                if (playing) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(3);
                }

                activity.updateNowPlaying();
                // The time blinks again only if, after the switch, the service is paused on this
                // playlist.
                if (activity.audioService != null
                    && activity.isPlaylistPlaying()
                    && (activity.audioService.getPlayerState() == PlayerState.Paused)) {
                    Radio64556.startBlinking(activity);
                }
            }
        } else if ("com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No stored playlist was usable, so a full expansion is started from the resource
            // arrays; its PLAYLIST_EXPANDED result comes back to this receiver.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same ordering rule as for a load: decided before the playlist is replaced. No save
            // is issued here because the expand request itself asks the manager to save
            // afterwards.
            boolean playing = activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            PlaybackOrder playbackOrder = activity.getPlaybackOrder();

            Playlist pendingPlaylist = Radio64556_PlaylistManager.getCurrentPlaylist();
            if (pendingPlaylist != null) {
                activity.playlist = pendingPlaylist;
                activity.playlist.setRepeatMode(RepeatMode.OFF);
                activity.playlist.setPlaybackOrder(playbackOrder);

                Radio64556.syncWithAudioService(activity, activity.playlist);
                activity.updateListAdapter(activity.getListView());
                if (playing) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(3);
                }
            }

            // The spinner is hidden even when no pending playlist was found.
            activity.hideRefreshProgress();
        } else if (!"com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Reached only for ERROR, since the first test excludes PLAYLIST_SAVED. The STATUS
            // extra must name a PlaylistStatus constant or valueOf throws.
            String status = intent.getStringExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.STATUS");
            if (status != null) {
                PlaylistStatus error = PlaylistStatus.valueOf(status);
                switch (error) {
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
