/*
 * Moves the episode seek bar and time text to the audio service's position while it plays or is
 * paused. It reschedules itself every second while playing.
 */
package com.mivorio.dev137436.app239381;

final class EpisodeProgressRunnable
  implements Runnable
{
  final Podcast7039_Episode episode;

  EpisodeProgressRunnable(Podcast7039_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public final void run()
  {
    if ((this.episode.seekBar != null) && (this.episode.audioService != null) && ((this.episode.audioService.isPlaying()) || (this.episode.audioService.isPaused())))
    {
      // The bar follows the service only when the service is on this screen's track; otherwise the
      // bar stays put, but polling continues while playing.
      boolean isCurrent = (this.episode.playlist != null) && (this.episode.playlist.isSameAs(this.episode.audioService.getPlaylist())) && (this.episode.audioService.getCurrentIndex() == this.episode.currentTrack);
      if (isCurrent)
      {
        int position = this.episode.audioService.getPosition();
        // A position of zero or below is shown as 0:00 with the bar at the start.
        if (position > 0)
        {
          this.episode.seekBar.setProgress(position);
          this.episode.setCurrentTimeText(DurationFormatter.formatTime(position));
        }
        else
        {
          this.episode.seekBar.setProgress(0);
          this.episode.setCurrentTimeText("0:00");
        }
      }
      // While paused no repost is made, so polling stops until progressUpdater is posted again.
      if (this.episode.audioService.isPlaying())
        this.episode.seekBar.postDelayed(this.episode.progressUpdater, 1000L);
    }
  }
}
