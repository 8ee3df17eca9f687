package com.mivorio.dev137436.app239381;

final class EpisodeBlinkRunnable
  implements Runnable
{
  final Podcast7039_Episode episode;

  EpisodeBlinkRunnable(Podcast7039_Episode episode)
  {
    this.episode = episode;
  }

  // Toggles the visibility of the current-time view so that it blinks
  @Override
  public final void run()
  {
    if (this.episode.currentTimeText != null)
    {
      // cacheBound is the blink phase here: true shows the view, false hides it but keeps its
      // space. It flips on every run.
      if (this.episode.cacheBound)
        this.episode.currentTimeText.setVisibility(0);
      else
        this.episode.currentTimeText.setVisibility(4);
      this.episode.cacheBound = !this.episode.cacheBound;
    }
  }
}
