package com.mivorio.dev137436.app239381;

/**
 * Refreshes the episode's displayed cache state and its menu items.
 */
final class EpisodeCacheReceiverRunnable
  implements Runnable
{
  final Podcast7039_Episode$AudioCacheServiceReceiver receiver;

  EpisodeCacheReceiverRunnable(Podcast7039_Episode$AudioCacheServiceReceiver receiver)
  {
    this.receiver = receiver;
  }

  @Override
  public final void run()
  {
    if (this.receiver.episode.isCurrentTrackPlaying())
    {
      // Live player state comes first while the service is on this episode: playing or paused is
      // shown directly. Only otherwise is the stored status for the current URI read.
      if (this.receiver.episode.audioService.isPlaying())
      {
        this.receiver.episode.updateStatusText(CacheState.PLAYING);
      }
      else if (this.receiver.episode.audioService.isPaused())
      {
        this.receiver.episode.updateStatusText(CacheState.PAUSED);
      }
      else if (this.receiver.episode.audioCache != null)
      {
        this.receiver.episode.updateStatusText(this.receiver.episode.audioCache.getItemStatus(this.receiver.episode.getCurrentUri()));
      }
    }
    else if (this.receiver.episode.audioCache != null)
    {
      this.receiver.episode.updateStatusText(this.receiver.episode.audioCache.getItemStatus(this.receiver.episode.getCurrentUri()));
    }
    // The menu is refreshed even when neither service is available.
    this.receiver.episode.updateMenuItems();
  }
}
