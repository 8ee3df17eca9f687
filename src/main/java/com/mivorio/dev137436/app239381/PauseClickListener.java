/*
 * Forwards a view's click to pausePlayback on the episode given at construction, so a pause button
 * needs no listener code of its own.
 */
package com.mivorio.dev137436.app239381;

import android.view.View;

/**
 * A click calls pausePlayback on the episode.
 */
final class PauseClickListener
  implements View.OnClickListener
{
  final Podcast7039_Episode episode;

  PauseClickListener(Podcast7039_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public final void onClick(View view)
  {
    this.episode.pausePlayback();
  }
}
