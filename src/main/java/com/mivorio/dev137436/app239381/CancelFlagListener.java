/*
 * Clears the activity's showingTrackInfo flag when a dialog is cancelled.
 */
package com.mivorio.dev137436.app239381;

import android.content.DialogInterface;

final class CancelFlagListener
  implements DialogInterface.OnCancelListener
{
  final Podcast7039 podcast;

  CancelFlagListener(Podcast7039 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.podcast.showingTrackInfo = false;
  }
}
