/*
 * Shows the track-info dialog from the item alone, with no metadata. It removes the progress
 * dialog and clears the pending task references. Only title and description are filled; artist,
 * album, year and shoutcast are left empty.
 */
package com.mivorio.dev137436.app239381;

final class TrackInfoRunnable
  implements Runnable
{
  final Podcast7039 podcast;
  final AudioItem item;

  TrackInfoRunnable(Podcast7039 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast7039.DIALOG_GETTING_TRACK_INFO);
    this.podcast.trackInfoItem = null;
    this.podcast.trackInfoTask = null;
    this.podcast.trackInfoTitle = this.item.getTitle();
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.getDescription();
    // The scroll position resets so the dialog opens at the top.
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(Podcast7039.DIALOG_TRACK_INFO);
  }
}
