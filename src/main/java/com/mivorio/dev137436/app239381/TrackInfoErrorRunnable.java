/*
 * Closes the getting-track-info progress dialog and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev137436.app239381;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Podcast7039 podcast;

  TrackInfoErrorRunnable(Podcast7039 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast7039.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
