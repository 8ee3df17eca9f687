/*
 * Scrolls the given view to horizontal offset 0 and the activity's stored trackInfoScrollY when
 * the runnable runs.
 */
package com.mivorio.dev137436.app239381;

import android.widget.ScrollView;

final class ScrollToRunnable
  implements Runnable
{
  final Podcast7039 podcast;
  final ScrollView scrollView;

  ScrollToRunnable(Podcast7039 podcast, ScrollView scrollView)
  {
    this.podcast = podcast;
    this.scrollView = scrollView;
  }

  @Override
  public final void run()
  {
    this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
  }
}
