/*
 * Matches the episode screen's playlist with the audio service when the screen binds. With a local
 * playlist, an equivalent service playlist is adopted; an empty or idle service gets the local
 * one; a service busy with another list is left alone. After that, blinking starts if the service
 * is paused on this track. With no local playlist, the screen takes the service's playlist and
 * plays its current index when the player type is 2 and the owner matches this class.
 */
package com.mivorio.dev137436.app239381;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection
  implements ServiceConnection
{
  final Podcast7039_Episode episode;

  EpisodeServiceConnection(Podcast7039_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.episode.audioService = ((AudioService)((ServiceBinder)binder).getService());
    if (this.episode.audioService != null)
    {
      this.episode.serviceBound = true;
      this.episode.updateSeekBar();
      if (this.episode.playlist != null)
      {
        Playlist servicePlaylist = this.episode.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (this.episode.playlist.isEquivalentTo(servicePlaylist))
          {
            // The screen now holds the service's own instance, so index and state changes made by
            // the service are seen here.
            this.episode.playlist = servicePlaylist;
          }
          else if ((servicePlaylist.getState() != PlayerState.Preparing) && (servicePlaylist.getState() != PlayerState.Playing) && (servicePlaylist.getState() != PlayerState.Paused))
          {
            // Reached only when the lists differ and the service is not preparing, playing or
            // paused, so an active session is not replaced here.
            this.episode.audioService.setPlaylist(this.episode.playlist);
            this.episode.audioService.setPlayerType(Podcast7039.PLAYER_TYPE);
          }
        }
        else
        {
          this.episode.audioService.setPlaylist(this.episode.playlist);
          this.episode.audioService.setPlayerType(Podcast7039.PLAYER_TYPE);
        }
        this.episode.invalidateOptionsMenu();
        // Blinking needs the service paused with the playlist index equal to currentTrack and the
        // same item as the service's current one.
        if ((this.episode.audioService != null) && (this.episode.playlist.getCurrentIndex() == this.episode.currentTrack) && (this.episode.audioService.playerState == PlayerState.Paused))
        {
          AudioItem item = this.episode.playlist.getCurrentItem();
          if ((item != null) && (item.isSameAs(this.episode.audioService.getCurrentItem())))
            this.episode.startBlinking();
        }
      }
      else
      {
        Playlist servicePlaylist = this.episode.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (this.episode.audioService.getPlayerType() == 2))
        {
          String className = this.episode.getClass().getName();
          // The owner matches either on the exact class name or when this class name contains the
          // playlist's owner name.
          if ((className.equals(servicePlaylist.getOwnerClassName())) || (className.contains(servicePlaylist.getOwnerName())))
          {
            this.episode.playlist = servicePlaylist;
            this.episode.playTrack(this.episode.playlist.getCurrentIndex());
          }
        }
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.episode.serviceBound = false;
    // Nulling audioService makes the runnables and listeners that check for null skip service
    // calls.
    this.episode.audioService = null;
  }
}
