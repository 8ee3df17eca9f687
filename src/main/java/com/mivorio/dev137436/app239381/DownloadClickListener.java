package com.mivorio.dev137436.app239381;

import android.view.View;

/**
 * On click, starts playback with the episode's current playMode.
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
    this.episode.startPlayback(this.episode.playMode);
  }
}
