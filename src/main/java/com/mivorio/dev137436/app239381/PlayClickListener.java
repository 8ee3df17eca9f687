package com.mivorio.dev137436.app239381;

import android.view.View;

/**
 * A click calls pausePlayback on the episode.
 */
final class PlayClickListener
  implements View.OnClickListener
{
  final Podcast7039_Episode episode;

  private PlayClickListener(Podcast7039_Episode episode)
  {
    this.episode = episode;
  }

  /**
   * The byte argument is ignored; it only selects this constructor.
   */
  PlayClickListener(Podcast7039_Episode episode, byte unused)
  {
    this(episode);
  }

  @Override
  public final void onClick(View view)
  {
    this.episode.pausePlayback();
  }
}
