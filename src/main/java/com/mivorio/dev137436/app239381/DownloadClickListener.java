package com.mivorio.dev137436.app239381;

import android.view.View;

/**
 * On click, passes the episode's current playMode to access$3300.
 */
final class DownloadClickListener
  implements View.OnClickListener
{
  final Podcast7039_Episode episode;

  private DownloadClickListener(Podcast7039_Episode episode)
  {
    this.episode = episode;
  }

  /**
   * The byte argument is ignored; it only distinguishes this constructor.
   */
  DownloadClickListener(Podcast7039_Episode episode, byte unused)
  {
    this(episode);
  }

  @Override
  public final void onClick(View view)
  {
    Podcast7039_Episode.access$3300(this.episode, this.episode.playMode);
  }
}
