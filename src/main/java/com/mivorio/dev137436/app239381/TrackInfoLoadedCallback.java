/*
 * Receives loaded metadata for one item, fills the activity's track-info fields and opens the
 * track-info dialog. Title and description come from the item. Artist, album and year come from
 * the metadata, or are empty when it is null. The shoutcast field is cleared and the scroll offset
 * resets to the top.
 */
package com.mivorio.dev137436.app239381;

final class TrackInfoLoadedCallback
  implements TrackInfoListener
{
  final Podcast7039 podcast;
  final AudioItem item;

  TrackInfoLoadedCallback(Podcast7039 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackMetadata metadata)
  {
    this.podcast.removeDialog(Podcast7039.DIALOG_GETTING_TRACK_INFO);
    // Clearing the item and, further down, the task marks the fetch as finished, so a later cancel
    // of the progress dialog finds no task.
    this.podcast.trackInfoItem = null;
    this.podcast.trackInfoTitle = this.item.getTitle();
    if (metadata != null)
    {
      this.podcast.trackInfoArtist = metadata.getArtist();
      this.podcast.trackInfoAlbum = metadata.getAlbum();
      this.podcast.trackInfoYear = metadata.getYear();
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.getDescription();
    this.podcast.trackInfoScrollY = 0;
    // Set before showDialog, and cleared again by the dialog's click and cancel listeners.
    this.podcast.showingTrackInfo = true;
    this.podcast.trackInfoTask = null;
    this.podcast.showDialog(Podcast7039.DIALOG_TRACK_INFO);
  }
}
