/*
 * Binds the podcast activity to the audio cache service. On connect it stores the service and
 * opens the activity's cache file. It marks the cache available on the audio service when both
 * share the playlist, and makes the cache service the list adapter's status provider. On
 * disconnect the bound flag and both status provider references are cleared.
 */
package com.mivorio.dev137436.app239381;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
  implements ServiceConnection
{
  final Podcast7039 podcast;

  CacheServiceConnection(Podcast7039 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.podcast.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
    this.podcast.cacheServiceBound = true;
    // The cache file is switched before the adapter gets the service, so rows read this activity's
    // cache data.
    this.podcast.audioCacheService.switchCache("Podcast7039_cache.dat");
    // The audio service is told a cache exists only when it is playing this same playlist.
    if ((this.podcast.audioService != null) && (this.podcast.playlist != null) && (this.podcast.playlist.isSameAs(this.podcast.audioService.getPlaylist())))
      this.podcast.audioService.setCacheAvailable(true);
    PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
    if (adapter != null)
      adapter.setStatusProvider(this.podcast.audioCacheService);
    Podcast7039.blinkTimeWhilePaused(this.podcast);
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.podcast.cacheServiceBound = false;
    this.podcast.statusProvider = null;
    PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
    if (adapter != null)
      adapter.setStatusProvider((AudioTrackInfo)null);
  }
}
