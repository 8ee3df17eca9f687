package com.mivorio.dev137436.app239381;

import android.view.View;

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
      // blinkVisible is the blink phase: true shows the view, false hides it but keeps its
      // space. It flips on every run.
      if (this.episode.blinkVisible)
        this.episode.currentTimeText.setVisibility(View.VISIBLE);
      else
        this.episode.currentTimeText.setVisibility(View.INVISIBLE);
      this.episode.blinkVisible = !this.episode.blinkVisible;
    }
  }
}
