/*
 * When the progress dialog is cancelled, this interrupts the pending track-info task, drops the
 * task and item references, and removes the getting-track-info dialog.
 */
package com.mivorio.dev137436.app239381;

import android.content.DialogInterface;

final class CancelTaskListener
  implements DialogInterface.OnCancelListener
{
  final Podcast7039 podcast;

  CancelTaskListener(Podcast7039 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // A null task means the fetch already finished or was cancelled, so nothing is done.
    if (this.podcast.trackInfoTask != null)
    {
      this.podcast.trackInfoTask.cancel(true);
      this.podcast.trackInfoTask = null;
      this.podcast.trackInfoItem = null;
      this.podcast.removeDialog(Podcast7039.DIALOG_GETTING_TRACK_INFO);
    }
  }
}
