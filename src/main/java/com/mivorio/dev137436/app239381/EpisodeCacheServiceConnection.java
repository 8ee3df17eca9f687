/*
 * Binds the episode screen to the cache service and opens the cache file. It then shows the
 * displayed track's cache status and refreshes the menu. Stored cache progress is shown only when
 * the audio service is not on this track, because otherwise the live position drives the seek bar.
 */
package com.mivorio.dev137436.app239381;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection
  implements ServiceConnection
{
  final Podcast7039_Episode episode;

  EpisodeCacheServiceConnection(Podcast7039_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.episode.audioCache = ((AudioCacheService)((ServiceBinder)binder).getService());
    this.episode.cacheServiceBound = true;
    if (this.episode.audioCache != null)
    {
      this.episode.audioCache.switchCache("Podcast7039_cache.dat");
      if (this.episode.playlist != null)
      {
        AudioItem item = this.episode.playlist.getItem(this.episode.currentTrack);
        if (item != null)
        {
          this.episode.updateCacheStatus(item.getUri());
          if (this.episode.audioService != null)
          {
            // Example: the same playlist, but the service is at index 4 while currentTrack is 2,
            // so the track is not current and its stored progress is shown.
            boolean isCurrent = (this.episode.playlist.isSameAs(this.episode.audioService.getPlaylist())) && (this.episode.audioService.getCurrentIndex() == this.episode.currentTrack);
            if (!isCurrent)
              this.episode.updateCacheProgress(item.getUri());
          }
          else
          {
            this.episode.updateCacheProgress(item.getUri());
          }
        }
        this.episode.updateMenuItems();
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.episode.cacheServiceBound = false;
    // Clearing audioCache makes the null checks in the other handlers skip cache reads after
    // disconnect.
    this.episode.audioCache = null;
  }
}
