package com.mivorio.dev137436.app239381;

import android.view.View;

/**
 * On click, starts playback with the episode's current playMode.
 */
final class PlayClickListener
  implements View.OnClickListener
{
  final Podcast7039_Episode episode;

  PlayClickListener(Podcast7039_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public final void onClick(View view)
  {
    this.episode.startPlayback(this.episode.playMode);
  }
}
