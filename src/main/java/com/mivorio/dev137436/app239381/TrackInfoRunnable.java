package com.mivorio.dev137436.app239381;

/**
 * Shows track info built from the item alone. Artist, album, year and shoutcast stay empty.
 */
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
    this.podcast.removeDialog(3);
    Podcast7039.access$4200(this.podcast);
    Podcast7039.access$4900(this.podcast);
    // Only title and description come from the item; no metadata is read.
    this.podcast.trackInfoTitle = this.item.getTitle();
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.getDescription();
    Podcast7039.access$4600(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
