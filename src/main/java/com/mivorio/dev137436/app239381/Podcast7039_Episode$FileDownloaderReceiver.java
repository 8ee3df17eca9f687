/*
 * Turns file downloader broadcasts into download feedback on an episode screen. Each branch acts
 * only when the broadcast's FROM_URI equals the episode's current track URI. PROGRESS updates the
 * status text and a download progress bar. CANCELLED and ERROR set a status and hide the bar.
 * Every matching event ends by refreshing the download-related menu items.
 */
package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast7039_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast7039_Episode episode;

    public Podcast7039_Episode$FileDownloaderReceiver(Podcast7039_Episode episode) {
        super();
        this.episode = episode;
    }

	// receiver for broadcasted Intents
	@Override
	public void onReceive(Context context, Intent intent) {
		String brcst = intent.getAction();

		if ("com.mivorio.dev137436.app239381.FileDownloader.broadcast.PROGRESS".equals(brcst)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
			if (fromUri != null) {
				if ((fromUri.length() > 0)) {
					if (fromUri.equals(episode.getCurrentUri())) {
						// Both counts default to 0. A total of 0 or less means the size is
						// unknown, so only the bytes received are shown and the bar is left as it
						// was.
						long progress	= intent.getLongExtra("com.mivorio.dev137436.app239381.extra.PROGRESS_BYTES", 0);
						long total		= intent.getLongExtra("com.mivorio.dev137436.app239381.extra.TOTAL_BYTES", 0);
						if (total > 0) {

							final String progressLabel = DurationFormatter.formatBytesOfTotal(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							episode.setStatusText(progressLabel);

							// ProgressBar takes int values, so both long byte counts go through
							// toProgressUnits before being used as max and progress.
							int downloadProgress = DurationFormatter.toProgressUnits(progress);
							int downloadTotal = DurationFormatter.toProgressUnits(total);

              // The bar is found once and stored on the activity, the same lazy lookup the cache
              // receiver uses.
              if (episode.downloadProgress == null) {
                  episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
              }
              if (episode.downloadProgress != null) {
                  episode.downloadProgress.setMax(downloadTotal);
                  episode.downloadProgress.setProgress(downloadProgress);
                  // The bar hides once progress reaches the total: 500 of 500 units hides it,
                  // while 499 of 500 keeps it visible.
                  episode.downloadProgress.setVisibility(downloadProgress < downloadTotal ? View.VISIBLE : View.GONE);
              }
						}
						else {
							final String progressLabel = DurationFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
							episode.setStatusText(progressLabel);
						}
						episode.updateMenuItems();
					}
				}
			}
		}
		else if ("com.mivorio.dev137436.app239381.FileDownloader.broadcast.CANCELLED".equals(brcst)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
			if (fromUri != null) {
				if ((fromUri.length() > 0)) {
					if (fromUri.equals(episode.getCurrentUri())) {
						episode.updateStatusText(CacheState.CANCELLED);
            if (episode.downloadProgress == null) {
                episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
            }
            if (episode.downloadProgress != null) {
                episode.downloadProgress.setVisibility(View.GONE);
            }
						episode.updateMenuItems();
					}
				}
			}
		}
		else if ("com.mivorio.dev137436.app239381.FileDownloader.broadcast.ERROR".equals(brcst)) {

			String fromUri	= intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
			if (fromUri != null) {
				if ((fromUri.length() > 0)) {
					if (fromUri.equals(episode.getCurrentUri())) {
						// A non-empty message is shown through the error_message format string;
						// otherwise the generic ERROR label is used.
						String errmsg = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.ERROR_MESSAGE");
						if ((errmsg != null) && (errmsg.length() > 0)) {
							final String errmsgLabel = context.getString(R.string.error_message, errmsg);
							episode.setStatusText(errmsgLabel);
						}
						else {
							episode.updateStatusText(CacheState.ERROR);
						}
            if (episode.downloadProgress == null) {
                episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
            }
            if (episode.downloadProgress != null) {
                episode.downloadProgress.setVisibility(View.GONE);
            }
						episode.updateMenuItems();
					}
				}
			}
		}
	}
}
