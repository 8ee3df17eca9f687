/*
 * Binds the podcast activity to the audio service. An empty service receives the activity's
 * playlist; an equivalent one replaces the activity's copy and the adapter's data; otherwise the
 * service is left alone. Afterwards time blinking is refreshed, a pending selection restore plays
 * track 0, and the options menu is rebuilt.
 */
package com.mivorio.dev137436.app239381;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastServiceConnection
  implements ServiceConnection
{
  final Podcast7039 podcast;

  PodcastServiceConnection(Podcast7039 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.podcast.audioService = ((AudioService)((ServiceBinder)binder).getService());
    this.podcast.audioBound = true;
    if ((this.podcast.playlist != null) && (this.podcast.audioService != null))
    {
      Playlist servicePlaylist = this.podcast.audioService.getPlaylist();
      if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
      {
        this.podcast.audioService.setPlaylist(this.podcast.playlist);
        this.podcast.audioService.setPlayerType(Podcast7039.PLAYER_TYPE);
        this.podcast.audioService.setCacheAvailable(true);
      }
      else if (this.podcast.playlist.isEquivalentTo(servicePlaylist))
      {
        // Taking the service's instance keeps the list and the service on one shared playlist
        // object.
        this.podcast.playlist = servicePlaylist;
        this.podcast.audioService.setPlayerType(Podcast7039.PLAYER_TYPE);
        this.podcast.audioService.setCacheAvailable(true);
        PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
        if (adapter != null)
          adapter.setPlaylist(servicePlaylist);
      }
      Podcast7039.blinkTimeWhilePaused(this.podcast);
      // The restore waits until the service exists and is cleared after use, so it fires once.
      if (this.podcast.pendingSelectionRestore)
      {
        this.podcast.playTrack(0);
        this.podcast.pendingSelectionRestore = false;
      }
    }
    this.podcast.invalidateOptionsMenu();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    // Only the bound flag is cleared; the audioService reference is kept.
    this.podcast.audioBound = false;
  }
}
