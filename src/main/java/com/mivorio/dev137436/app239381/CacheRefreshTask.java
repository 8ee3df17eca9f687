/*
 * Brings the cache records of the activity's playlist in line with network availability and the
 * audio service's playback state, on a background thread. doInBackground reads the activity's
 * playlist, audioCacheService and audioService fields and writes status, completion and download
 * requests through the cache service. onPostExecute then runs on the UI thread with the Boolean
 * result and refreshes the list adapter when anything changed. The cache service is required.
 * Without the audio service, only stale completion flags are cleared.
 */
package com.mivorio.dev137436.app239381;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
{
  /**
   * Activity whose fields this task reads when the background work runs, not when the task is
   * constructed.
   */
  final Podcast7039 podcast;

  public CacheRefreshTask(Podcast7039 podcast)
  {
    this.podcast = podcast;
  }

  // Brings the cache states of the playlist items in line with the playback state;
  // returns whether any item changed
  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    // With no playlist or no bound cache service there is nothing to reconcile, so the result is
    // false and the list is not redrawn.
    if ((this.podcast.playlist != null) && (this.podcast.audioCacheService != null))
    {
      // Both network checks are taken once before the loop, so every item is judged against the
      // same snapshot.
      boolean connected = ConnectivityChecker.isConnected();
      boolean canDownload = ConnectivityChecker.canDownload();
      if (this.podcast.audioService != null)
      {
        // When the service plays a different playlist, the current item is the empty item, so no
        // row counts as current and any PLAYING or STREAMING row gets stopped.
        boolean samePlaylist = this.podcast.playlist.isSameAs(this.podcast.audioService.getPlaylist());
        AudioItem currentItem = samePlaylist ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.podcast.playlist.size();
        changed = false;
        // isCancelled is checked before each item, so a cancelled run stops early and changed
        // covers only the items visited.
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = this.podcast.playlist.getItem(i);
          if (item != null)
          {
            String url = item.getUri();
            boolean isCurrent = item.isSameAs(currentItem);
            if (this.podcast.audioCacheService.hasItem(url))
            {
              CacheItem cacheItem = this.podcast.audioCacheService.getCacheItem(url);
              // A completed item is reset to not completed unless the device is connected and
              // its cached file exists.
              if ((cacheItem.isCompleted()) && (!(connected && this.podcast.hasCachedFile(url))))
              {
                this.podcast.audioCacheService.setItemCompleted(url, false);
                changed = true;
              }
              CacheState state = cacheItem.getState();
              // Because this is an if/else-if, a QUEUED item is never stopped here; when
              // downloading is not allowed it is simply left queued.
              if ((canDownload) && (state == CacheState.QUEUED))
              {
                if ((item.hasEnclosure()) && (!item.getEnclosure().isLocal()))
                  this.podcast.audioCacheService.startDownload(item.getUri(), false, false);
              }
              else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
              {
                // Example: the service moved from item 2 to item 3, so item 2 still reads PLAYING
                // and is set to STOPPED here.
                this.podcast.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                changed = true;
              }
            }
            // This runs even when the cache service has no record for the url, and it writes the
            // live status on every pass, so changed is true whenever the service is playing or
            // paused on this playlist.
            if ((samePlaylist) && (isCurrent))
            {
              if (this.podcast.audioService.isPlaying())
              {
                if (this.podcast.audioService.isStreaming())
                {
                  this.podcast.audioCacheService.setItemStatus(url, CacheState.STREAMING);
                  changed = true;
                }
                else
                {
                  this.podcast.audioCacheService.setItemStatus(url, CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (this.podcast.audioService.isPaused())
              {
                this.podcast.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // With no audio service, nothing can be playing, so only the completion check is applied.
        int count = this.podcast.playlist.size();
        changed = false;
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = this.podcast.playlist.getItem(i);
          if (item != null)
          {
            String url = item.getUri();
            if ((this.podcast.audioCacheService.hasItem(url)) && (this.podcast.audioCacheService.getCacheItem(url).isCompleted()) && (!(connected && this.podcast.hasCachedFile(url))))
            {
              this.podcast.audioCacheService.setItemCompleted(url, false);
              changed = true;
            }
          }
        }
      }
    }
    else
    {
      changed = false;
    }
    return changed;
  }

  /**
   * No UI work on cancel; AsyncTask skips onPostExecute for a cancelled run, so the list is not
   * redrawn.
   */
  @Override
  protected final void onCancelled()
  {
  }

  @Override
  protected final void onPostExecute(Object result)
  {
    Boolean changed = (Boolean)result;
    if ((!isCancelled()) && (changed))
    {
      // Redraws the rows with the new cache states; the adapter may still be null.
      BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}
