/*
 * Copies the audio service position into the activity's seek bar and time text. It reposts itself
 * one second later while the service is playing.
 */
package com.mivorio.dev137436.app239381;

final class PlaybackProgressRunnable
  implements Runnable
{
  final Podcast7039 podcast;

  PlaybackProgressRunnable(Podcast7039 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    if (this.podcast.audioService != null)
    {
      if (this.podcast.seekBar != null)
      {
        int position = this.podcast.audioService.getPosition();
        // -1 means no position: the bar is given -1, which the progress bar clamps to 0, and the
        // text shows 0:00.
        if (position != -1)
        {
          this.podcast.seekBar.setProgress(position);
          Podcast7039.setCurrentTime(this.podcast, DurationFormatter.formatTime(position));
        }
        else
        {
          this.podcast.seekBar.setProgress(position);
          Podcast7039.setCurrentTime(this.podcast, "0:00");
        }
        // Only a playing service keeps the loop alive; paused or stopped ends it until
        // positionUpdater is posted again.
        if (this.podcast.audioService.isPlaying())
          this.podcast.seekBar.postDelayed(this.podcast.positionUpdater, 1000L);
      }
    }
  }
}
