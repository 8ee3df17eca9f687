/*
 * Applies user drags on the episode seek bar. It seeks the service when the service is on this
 * track, updates the time text, and stores the position as the item's progress in the cache
 * service.
 */
package com.mivorio.dev137436.app239381;

import android.widget.SeekBar;

final class EpisodeSeekBarListener
  implements SeekBar.OnSeekBarChangeListener
{
  final Podcast7039_Episode episode;

  EpisodeSeekBarListener(Podcast7039_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Calls from setProgress in the progress updater arrive with fromUser false and are ignored,
    // so the bar does not seek back to the position it just read.
    if ((fromUser) && (this.episode.audioService != null))
    {
      boolean isCurrent = (this.episode.playlist != null) && (this.episode.playlist.isSameAs(this.episode.audioService.getPlaylist())) && (this.episode.audioService.getCurrentIndex() == this.episode.currentTrack);
      if (isCurrent)
        this.episode.audioService.seekTo(progress);
      // Time text and stored progress update even when the service is on another track, so a
      // position can be chosen for a track that is not loaded.
      this.episode.setCurrentTimeText(DurationFormatter.formatTime(progress));
      if (this.episode.audioCache != null)
        this.episode.audioCache.setItemProgress(this.episode.getCurrentUri(), progress);
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
