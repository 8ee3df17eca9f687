package com.mivorio.dev137436.app239381;

import android.view.View;

final class PodcastBlinkRunnable
  implements Runnable
{
  final Podcast7039 podcast;

  PodcastBlinkRunnable(Podcast7039 podcast)
  {
    this.podcast = podcast;
  }

  // Toggles the visibility of the current-time view so that it blinks
  @Override
  public final void run()
  {
    if (this.podcast.timeCurrentView != null)
    {
      // blinkVisible is the blink phase: true shows the view, false hides it but keeps its
      // space. It flips on every run.
      if (this.podcast.blinkVisible)
        this.podcast.timeCurrentView.setVisibility(View.VISIBLE);
      else
        this.podcast.timeCurrentView.setVisibility(View.INVISIBLE);
      this.podcast.blinkVisible = !this.podcast.blinkVisible;
    }
  }
}
