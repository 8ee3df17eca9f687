/*
 * Clears the activity's showingTrackInfo flag when a dialog button is clicked.
 */
package com.mivorio.dev137436.app239381;

import android.content.DialogInterface;

final class ClickFlagListener
  implements DialogInterface.OnClickListener
{
  final Podcast7039 podcast;

  ClickFlagListener(Podcast7039 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.podcast.showingTrackInfo = false;
  }
}
