/*
 * Handles the playback service binding: it stores the service, refreshes the controls, and starts
 * blinking when a resume is wanted and the player is paused. It then reconciles the activity's
 * playlist with the service's. An empty service playlist is replaced by the activity's. An
 * equivalent one is adopted by both the activity and its list adapter, so all three share one
 * instance. A pending restore then plays the first track.
 */
package com.mivorio.dev137436.app239381;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackConnection implements ServiceConnection {
    PlaybackConnection(Radio64556 radio) {
        this.radio = radio;
    }

    public void onServiceConnected(ComponentName className, IBinder binder) {
        radio.audioService = (AudioService)((ServiceBinder) binder).getService();
        radio.serviceBound = true;
        Playlist currentPlaylist = null;

        radio.refreshControls();

        // The audioService check guards against a binder that yields no service.
        if (radio.audioService != null && radio.shouldResumePlayback() && radio.audioService.getPlayerState() == PlayerState.Paused) {
            Radio64556.startBlinking(radio);
        }

        if (radio.playlist != null && radio.audioService != null) {
            currentPlaylist = radio.audioService.getPlaylist();

            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.setPlayerType(3);
                radio.audioService.setDebug(false);
            } else if (radio.playlist.isEquivalentTo(currentPlaylist)) {
				radio.playlist = currentPlaylist;
                radio.audioService.setPlayerType(3);
                radio.audioService.setDebug(false);
                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            if (radio.restorePending) {
                radio.playTrack(0);
                radio.restorePending = false;
            }
        }
    }

    public void onServiceDisconnected(ComponentName className) {
        radio.serviceBound = false;
    }

    private final Radio64556 radio;
}
