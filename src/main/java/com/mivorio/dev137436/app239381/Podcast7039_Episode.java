/*
 * Shows one podcast episode from the shared current playlist and drives its playback and download.
 * onStart binds to the playback and audio cache services and registers three broadcast receivers.
 * onStop asks the cache to save itself, then unbinds and unregisters everything. audioService and
 * audioCache hold the bound services and are cleared in onStop, so most methods check them for
 * null. playTrack fills the screen for a track index and sets currentTrack, which the status, menu
 * and seek-bar methods then read through getCurrentUri. Commands from the buttons and menus call
 * the cache directly when bound, or else send it an intent; playback commands go to the player
 * service as intents.
 */
package com.mivorio.dev137436.app239381;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast7039_Episode extends SherlockActivity {

    /**
     * Name under which the cache is saved in onStop; the cache receiver's LOADED branch compares
     * against it.
     */
    static final String CACHE_FILENAME = "Podcast7039_cache.dat";

    /**
     * Gates the download entries in both the context menu and the options menu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Context menu item ids handled in onContextItemSelected; addMenuItem adds each one at most
     * once per menu.
     */
    public static final int MENU_PLAY = 15;
    public static final int MENU_STREAM = 14;
    public static final int MENU_DOWNLOAD_FROM_CONTEXT = 12;
    public static final int MENU_DOWNLOAD_AND_PLAY_FROM_CONTEXT = 11;
    public static final int MENU_CANCEL_DOWNLOAD_FROM_CONTEXT = 13;
    public static final int MENU_DELETE_FROM_CONTEXT = 19;
    public static final int MENU_PAUSE = 16;
    public static final int MENU_STOP = 17;
    public static final int MENU_REWIND = 18;

    /**
     * Options menu items captured in onCreateOptionsMenu; null until the menu exists, so every
     * updater checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // index of the podcast activity in the activity class list
    int playlistActivityIndex = -1;

    /**
     * The shared playlist from Podcast7039_PlaylistManager; currentTrack is the index shown on
     * screen, and -1 means none yet.
     */
    Playlist playlist;
    int currentTrack = -1;

    private boolean shareEnabled = false;

    SeekBar seekBar;
    boolean seeking;
    TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    ProgressBar downloadProgress;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView backgroundImage;

    /**
     * onStart skips binding while either flag is set, and onStop unbinds when either is set and
     * clears both. startPlaybackService checks only serviceBound.
     */
    private boolean serviceBinding;
    AudioService audioService;
    boolean serviceBound;

    /**
     * Default play mode; onStart replaces it with the stored preference.
     */
    PlayMode playMode = PlayMode.STREAM;

    // blinks the current time text while playback is paused
    private StatusBlinker statusBlinker = new StatusBlinker(new EpisodeBlinkRunnable(this));
    /**
     * Shared with the cache receiver, which posts a delayed runnable on it after a deletion.
     */
    final Handler handler = new Handler();
    // runs periodically to update the progress bar during playback
    Runnable progressUpdater = new EpisodeProgressRunnable(this);

    private static ActionBarHelper helper = new ActionBarHelper();

    /**
     * Bound cache service and its flags. These mirror the player flags and are managed in onStart
     * and onStop.
     */
    AudioCacheService audioCache;
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop, so a non-null
     * value means the receiver is registered.
     */
    private Podcast7039_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast7039_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast7039_Episode$AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * One listener of each kind is kept, so updatePlayPauseButtons can swap them on the buttons
     * container without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener(this);
    private PauseClickListener pauseClickListener = new PauseClickListener(this);

    private ServiceConnection audioServiceConnection = new EpisodeServiceConnection(this);
    private ServiceConnection audioCacheConnection = new EpisodeCacheServiceConnection(this);

    /**
     * Blink phase of the current-time text: true shows it, false hides it.
     */
    boolean blinkVisible;

    /**
     * Finds and stores the seek bar on first use. Callers that then read the seekBar field
     * directly rely on this lookup having run.
     */
    SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's state for uri. Falls back to defaultStatus when the cache is not
     * bound or reports NONE, so a cached item keeps showing whatever state the cache holds for it.
     */
    CacheState resolveCacheStatus(String uri, CacheState defaultStatus) {
        CacheState status;
        if (audioCache != null) {
            status = audioCache.getItemStatus(uri);
        }
        else {
            status = CacheState.NONE;
        }
        // Example: if the cache reports DOWNLOADED for a playing item, DOWNLOADED is returned; if
        // it reports NONE, the caller's PLAYING is returned.
        if (status == CacheState.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Loads the track at trackIndex into the screen. It sets currentTrack, fills the title,
     * position, date and description, restores cache status and resume point, sizes the seek bar
     * and refreshes the menus. It then mirrors the player's state if one is bound. An index with
     * no item leaves everything unchanged, currentTrack included.
     */
    void playTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem ai = this.playlist.getItem(trackIndex);
            if (ai != null) {
                this.currentTrack = trackIndex;

                final String title = ai.getTitle();
                final String description = ai.getDescription();

                String dateStr = "";
                // A date DateParser cannot read is shown as the raw string; a parsed one becomes
                // an abbreviated relative span with the minute as its smallest unit.
                if ((ai.getDate() != null) && (ai.getDate().length() > 0)) {
                    final Date d = DateParser.parse(ai.getDate());
                    final Date nd = new Date();
                    if (d != null) {
                        final CharSequence sd = DateUtils.getRelativeTimeSpanString(d.getTime(), nd.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateStr = sd.toString();
                    }
                    else {
                        dateStr = ai.getDate();
                    }
                }

                TextView tt = (TextView) this.findViewById(R.id.title_text);
                if (tt != null) {
                    tt.setText(title);
                }

                TextView trackIndicatorTextView = (TextView) findViewById(R.id.track_text);
                Playlist tempPlaylist = this.playlist;
                if ((this.currentTrack != -1) && (tempPlaylist != null)) {
                    // Indices are zero-based, so track 0 of a 12-item playlist shows as 1 of 12
                    // through the x_of_y string.
                    String trackDisplay = getString(R.string.x_of_y, this.currentTrack + 1, tempPlaylist.size());
                    if (trackIndicatorTextView != null) {
                        trackIndicatorTextView.setText(trackDisplay);
                        trackIndicatorTextView.setVisibility(View.VISIBLE);
                    }
                } else if (trackIndicatorTextView != null) {
                    trackIndicatorTextView.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView) this.findViewById(R.id.date_text);
                if ((dateStr != null) && (dateStr.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateStr);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionTextView = (TextView) this.findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    if (description != null) {
                        descriptionTextView.setText(description);
                    } else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
                View artistSeparator = this.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.findViewById(R.id.artist_text);

                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final String uri = ai.getUri();

                // Cache status and resume point are applied before the player state below, so a
                // bound player that is playing overrides both.
                updateCacheStatus(uri);
                updateCacheProgress(uri);

                // The item duration is multiplied by 1000 for the seek bar max, so 90 gives 90000.
                // A duration of 0 leaves the max and total time text as they were.
                if (ai.getDuration() > 0) {
                    setTotalTimeText(DurationFormatter.formatDuration(ai.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(ai.getDuration() * 1000);
                    }
                }

                updateGotoMenuItem();

                updateMenuItems();

                // Applies the same per-state handling as the playback receiver's STATE_CHANGED
                // branch, but reads the state straight from the bound player.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    PlayerState playerState = audioService.getPlayerState();

                    if (playerState == PlayerState.Playing) {
                        // manually call updateSeekBar() here to pick up the current
                        // seek position prior to playback begin - e.g., if we're resuming
                        updateSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentUri(), CacheState.PLAYING));
                    } else if (playerState == PlayerState.Paused) {
                        startBlinking();
                        updateStatusText(CacheState.PAUSED);
                    } else if (playerState == PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentUri(), CacheState.STOPPED));
                    } else if (playerState == PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrack);
                            if ((audioItem != null) && (audioItem.isRemoteAudio())) {
                                if ((audioCache == null) || !audioCache.isItemDownloaded(audioItem.getUri())) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Call the player service.
     */
    void startPlaybackService(Intent playIntent) {
        startService(playIntent);
        // startService lets the service run independently of the binding. A bind is requested only
        // when none exists; an already bound player lets the seek bar refresh at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so repeated calls for the same id
     * leave a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int resId) {
        android.view.MenuItem mi = menu.findItem(menuItemId);
        if (mi == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, resId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    void updateStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((state != CacheState.STOPPED) && (state != CacheState.READY)) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Starts the shown track according to its kind. Local files and resources play at once, and
     * external links do nothing. Remote audio plays from the cache, streams, or is downloaded
     * first, depending on its cache state and playMode. Each play path sends the seek bar position
     * as SEEK_TO and, when the cache is bound, stores it as the item's resume point.
     */
    void startPlayback(PlayMode playMode) {
        Context context = getApplicationContext();

        // Nothing happens without a playlist, or for an index the playlist reports as invalid.
        if ((playlist != null) && playlist.isValidIndex(currentTrack)) {
            // set the playlist in the AudioService
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(Podcast7039.PLAYER_TYPE);
                audioService.setAutoAdvance(true);
            }

            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isResource()) {
                    Intent playIntent = new Intent("com.mivorio.dev137436.app239381.audio.action.PLAY", null, context, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev137436.app239381.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", Podcast7039.PLAYER_TYPE);
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev137436.app239381.extra.SEEK_TO", seekTo);
                    if (audioCache != null) {
                        audioCache.setItemProgress(audioItem.getUri(), seekTo);
                    }
                    updateStatusText(CacheState.PLAYING);
                    startPlaybackService(playIntent);
                }
                else if (audioItem.isExternalLink()) {
                    // nothing to play here
                }
                else if (audioItem.isRemoteAudio()) {
                    if (audioCache != null) {
                        if (audioCache.isItemDownloaded(audioItem.getUri())) {
                            // play a file that is in the cache
                            Intent playIntent = new Intent("com.mivorio.dev137436.app239381.audio.action.PLAY", null, context, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app239381.extra.TRACK_INDEX", currentTrack);
                            playIntent.putExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", Podcast7039.PLAYER_TYPE);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev137436.app239381.extra.SEEK_TO", seekTo);
                            audioCache.setItemProgress(audioItem.getUri(), seekTo);
                            // If the player is still streaming this same file, the status stays
                            // STREAMING even though a cached copy now exists.
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                                updateStatusText(CacheState.STREAMING);
                            }
                            else {
                                updateStatusText(CacheState.PLAYING);
                            }
                            startPlaybackService(playIntent);
                        } else if (playMode == PlayMode.STREAM) {
                            // play as streaming
                            Intent playIntent = new Intent("com.mivorio.dev137436.app239381.audio.action.PLAY", null, context, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app239381.extra.TRACK_INDEX", currentTrack);
                            playIntent.putExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", Podcast7039.PLAYER_TYPE);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev137436.app239381.extra.SEEK_TO", seekTo);
                            audioCache.setItemProgress(audioItem.getUri(), seekTo);
                            // If the player is already playing this file from local storage, the
                            // status shows PLAYING rather than STREAMING.
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
                                updateStatusText(CacheState.PLAYING);
                            }
                            else {
                                updateStatusText(CacheState.STREAMING);
                            }
                            startPlaybackService(playIntent);
                        } else if (isDownloadable(audioItem.getUri())) {
                            // download first, then play
                            final String uri = audioItem.getUri();
                            if ((uri != null) && (uri.length() > 0)) {
                                if (StorageUtil.isExternalStorageAvailable()) {
                                    audioCache.setItemProgress(audioItem.getUri(), getSeekPosition());
                                    boolean started = audioCache.startDownload(uri, false, true);
                                    if (!started) {
                                        Toast.makeText(Podcast7039_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast7039_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(Podcast7039_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The container's click goes to pause while playing
     * and to play otherwise.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache is unbound. Otherwise every state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, for example NONE, PAUSED, CANCELLED or ERROR.
     */
    private boolean isDownloadable(String uri) {

        boolean canDownload = false;

        if (audioCache != null) {
            CacheState state = audioCache.getItemStatus(uri);
            canDownload = (state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING)
                    && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING);
        }

        return canDownload;
    }

    /**
     * True only when the player is bound and holds the same playlist as this screen, whichever
     * track it is on.
     */
    private boolean isPlaylistActive() {

        boolean isActive = false;

        if (audioService != null) {
            if (playlist != null) {
                isActive = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return isActive;
    }

    /**
     * False when the cache is unbound; the options and context menus use it to offer cancel.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean queued = false;

        if (audioCache != null) {
            CacheState state = audioCache.getItemStatus(uri);
            queued = (state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING);
        }

        return queued;
    }

    /**
     * Requires the same playlist and the player's index equal to currentTrack; it does not check
     * that audio is actually playing.
     */
    boolean isCurrentTrackPlaying() {
        boolean playing = false;

        if (audioService != null) {
            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                playing = audioService.getCurrentIndex() == currentTrack;
            }
        }

        return playing;
    }

    /**
     * Null and empty names never match, which keeps an empty getCurrentUri from matching an empty
     * broadcast value.
     */
    boolean isCurrentFile(String audioFile) {
        boolean isCurrent = false;

        if ((audioFile != null) && (audioFile.length() > 0)) {
            isCurrent = audioFile.equals(getCurrentUri());
        }

        return isCurrent;
    }

    /**
     * Marks the item PAUSED in the cache before sending PAUSE, and does both only when the player
     * holds this playlist and is on the shown track.
     */
    void pausePlayback() {
        if (audioService != null) {
            if (playlist != null) {
                boolean playing = false;

                if (playlist != null) {
                    playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playing) {
                        playing = audioService.getCurrentIndex() == currentTrack;
                    }
                }

                if (playing) {
                    if (audioCache != null) {
                        audioCache.setItemStatus(getCurrentUri(), CacheState.PAUSED);
                    }

                    Context context = getApplicationContext();
                    Intent playIntent = new Intent("com.mivorio.dev137436.app239381.audio.action.PAUSE", null, context, AudioService.class);
                    startService(playIntent);
                }
            }
        }
    }

    void setStatusText(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns the seek bar progress, or 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * With the cache unbound the status text is left as it is.
     */
    void updateCacheStatus(String uri) {
        if (audioCache != null) {
            CacheState state = audioCache.getItemStatus(uri);
            updateStatusText(state);
        }
    }

    /**
     * Returns the empty string when there is no playlist or no item at currentTrack; callers test
     * for an empty result rather than null.
     */
    String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                uri = audioItem.getUri();
            }
        }
        return uri;
    }

    void updateCacheProgress(String uri) {
        // check to see if the cached current position for this item is > 0
        // if it is, update the progress marker
        if (audioCache != null) {
            int currentPos = audioCache.getItemProgress(uri);
            if (currentPos > 0) {
                // update seek bar
                if (getSeekBar() != null) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(DurationFormatter.formatTime(currentPos));
                }
            }
        }
    }

    /**
     * The go-to item is shown when the player holds this playlist but the playlist's current index
     * differs from the shown track; a currentTrack of -1 hides it. The menu is invalidated only
     * when visibility actually flips.
     */
    void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean hasChanged = false;
            boolean currentState = gotoCurrentTrackItem.isVisible();
            boolean newState = (audioService != null) &&
                (currentTrack != -1) &&
                    isPlaylistActive() &&
                    ((playlist != null) && (playlist.getCurrentIndex() != currentTrack));

            hasChanged = currentState != newState;
            if (hasChanged) {
                gotoCurrentTrackItem.setVisible(newState);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items and invalidates the
     * options menu once if any changed. Because hasChanged accumulates, once an earlier item has
     * changed, later items are set to their new state even when it equals the old one.
     */
    void updateMenuItems() {
        boolean hasChanged = false;

        if ((audioCache != null) && (playlist != null)) {
            String audioFile = getCurrentUri();
            AudioItem audioItem = playlist.getItem(currentTrack);
            boolean available = false;
            if (audioItem != null) {
                // Download and cancel apply only to remote audio that is not yet downloaded.
                available = audioItem.isRemoteAudio() && !audioCache.isItemDownloaded(audioFile);
            }

            if (this.downloadItem != null) {
                boolean downloadVisibleState = this.downloadItem.isVisible();
                boolean downloadNewState = available && isDownloadable(audioFile);

                hasChanged = hasChanged || (downloadVisibleState != downloadNewState);
                if (hasChanged) {
                    this.downloadItem.setVisible(downloadNewState);
                }
            }

            if (this.cancelDownloadItem != null) {
                boolean cancelDownloadVisibleState = this.cancelDownloadItem.isVisible();
                // Cancel shows here only for DOWNLOADING, while onPrepareOptionsMenu also shows it
                // for QUEUED.
                boolean cancelDownloadNewState = available && (audioCache.getItemStatus(audioFile) == CacheState.DOWNLOADING);

                hasChanged = hasChanged || (cancelDownloadVisibleState != cancelDownloadNewState);
                if (hasChanged) {
                    this.cancelDownloadItem.setVisible(cancelDownloadNewState);
                }
            }

            if (this.deleteItem != null) {
                boolean deleteVisibleState = this.deleteItem.isVisible();
                boolean deleteNewState = audioCache.isItemDownloaded(getCurrentUri());

                hasChanged = hasChanged || (deleteVisibleState != deleteNewState);
                if (hasChanged) {
                    this.deleteItem.setVisible(deleteNewState);
                }
            }
        }
        else {
            // Without cache or playlist all three items are hidden, and the menu is invalidated
            // only if one was visible.
            if (this.downloadItem != null) {
                if (this.downloadItem.isVisible()) {
                    this.downloadItem.setVisible(false);
                    hasChanged = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                if (this.cancelDownloadItem.isVisible()) {
                    this.cancelDownloadItem.setVisible(false);
                    hasChanged = true;
                }
            }
            if (this.deleteItem != null) {
                if (this.deleteItem.isVisible()) {
                    this.deleteItem.setVisible(false);
                    hasChanged = true;
                }
            }
        }

        if (hasChanged) {
            invalidateOptionsMenu();
        }
    }

    void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(currentTimeText);
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at 0:00 without touching the cache's stored
     * position.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Does nothing without a bound player or seek bar. When the player is prepared on this
     * playlist and track, the bar takes the player's duration and position, and a first progress
     * update is scheduled 1000 ms later while playing. Otherwise it shows the cache's stored
     * position for the shown item.
     */
    void updateSeekBar() {
        // The seek bar is always looked up again here, unlike getSeekBar, which reuses the stored
        // field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean samePlaylist = false;
            if (playlist != null) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            }

            boolean sameTrack = false;
            sameTrack = audioService.getCurrentIndex() == currentTrack;

            if (audioService.isPrepared() && samePlaylist && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(DurationFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalDuration = audioService.getDuration();
                if (totalDuration > 0) {
                    setTotalTimeText(DurationFormatter.formatTime(totalDuration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // delay for redraw
                    final int delay = 1000;
                    seekBar.postDelayed(progressUpdater, delay);
                }
            } else {
                AudioItem audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(currentTrack);
                }

                if ((audioCache != null) && (audioItem != null)) {
                    int currentPos = audioCache.getItemProgress(audioItem.getUri());
                    if (currentPos > 0) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(DurationFormatter.formatTime(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache or item, only the bar is reset and the time text keeps its
                    // previous value.
                    seekBar.setProgress(0);
                }
            }

            // A new listener is attached on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));

            // The pause button shows only when the player is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && samePlaylist && sameTrack);
        }
    }

    void startBlinking() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * After the blinker stops, the time text is forced visible so it does not stay in a hidden
     * blink phase. Nothing happens until the time view has been found.
     */
    void stopBlinking() {
        if ((statusBlinker != null) && (currentTimeText != null)) {
            statusBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        LifecycleHooks.onBackPressed(this);
        finish();
    }

    /**
     * Handles context menu choices on the play and pause controls. Unknown ids go to the
     * superclass; every other id is reported as handled.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        boolean result = true;   // assume absorb event

        switch (item.getItemId()) {
            // A bound cache is called directly. Otherwise an intent starts the cache service with
            // the same URI and AUTOPLAY set, so the download still happens.
            case MENU_DOWNLOAD_AND_PLAY_FROM_CONTEXT: {
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentUri(), false, true);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app239381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                break;
            }

            case MENU_DOWNLOAD_FROM_CONTEXT: {
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentUri(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app239381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                break;
            }

            case MENU_CANCEL_DOWNLOAD_FROM_CONTEXT: {
                // stop download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                break;
            }

            case MENU_STREAM: {
                startPlayback(PlayMode.STREAM);
                break;
            }

            case MENU_PLAY: {
                startPlayback(playMode);
                break;
            }

            case MENU_PAUSE: {
                // Pause is sent only while the player is on the shown track of this playlist.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            }

            case MENU_STOP: {
                // Stop applies to whichever track the player is on, as long as it holds this
                // playlist.
                if (isPlaylistActive()) {
                    Context context = getApplicationContext();
                    Intent playIntent = new Intent("com.mivorio.dev137436.app239381.audio.action.STOP", null, context, AudioService.class);
                    startService(playIntent);
                }
                break;
            }

            case MENU_REWIND: {
                if (isPlaylistActive()) {
                    // Rewind seeks the player to 0 and clears the resume point of the playlist's
                    // current item, which need not be currentTrack. The seek bar resets only if
                    // the shown track is the one the player is on.
                    audioService.seekTo(0);

                    // clear any cached resume point
                    if ((audioCache != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setItemProgress(audioItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            // update seek bar
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            }

            case MENU_DELETE_FROM_CONTEXT: {
                if (audioCache != null) {
                    // Delete falls back to a DELETE intent when the cache is unbound; the result
                    // comes back through the cache receiver's DELETED branch.
                    audioCache.deleteItem(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev137436.app239381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                break;
            }

            default: {
                result = super.onContextItemSelected(item);
                break;
            }
        }

        return result;
    }

    /**
     * Builds the view, wires the play and pause buttons and their context menus, sets the action
     * bar title, and restores currentTrack from saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast7039);

        //
        // set the color of the status text
        //
        TextView tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            try
            {
                final String color = "#bebebe";
                tv.setTextColor(ColorUtil.parseColor(color));
            }
            catch (IllegalArgumentException e)
            {
            }
        }

        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = this.findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // play/pause buttons get context menu
            registerForContextMenu(buttonsView);
        }

        String packageName = getPackageName();

        // Searches the activity class list for the playlist activity and keeps its index for the
        // title. If no entry matches, the index stays -1 and the app name is used.
        if (playlistActivityIndex == -1) {
            final int[] resIds = {R.array.activity_000_classes};

            outerLoop:
            for (int j = 0, sz = resIds.length; j < sz; ++j) {
                String[] activityList = getResources().getStringArray(resIds[j]);
                String activityListName = packageName + ".";

                for (int i = 0, len = activityList.length; i < len; ++i) {
                    String activity = activityListName + activityList[i];

                    // Each entry is prefixed with the package name and a dot, so an entry
                    // Podcast7039 matches when getPackageName returns this class's package.
                    if ("com.mivorio.dev137436.app239381.Podcast7039".equals(activity)) {
                        playlistActivityIndex = i;
                        break outerLoop;
                    }
                }
            }
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActivityUtil.setupActionBar(ab, true, helper.lookup(this, "list"));

            if (playlistActivityIndex >= 0) {
                ActivityUtil.setTitle(ab, ActivityUtil.getActivityTitle(this, playlistActivityIndex));
            } else {
                ActivityUtil.setTitle(ab, getString(R.string.app_name));
            }
        }

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.podcast7039_background_image);
        }

        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            final int rgba = 0x7f333333;
            frosting.setBackgroundColor(rgba);
        }

        // The restored index is kept in currentTrack, and onStart shows that track once it has
        // loaded the playlist.
        if (savedInstanceState != null) {
            // get restored instance state
            currentTrack = savedInstanceState.getInt("Track");
            // if the playlist has been set up, update the UI immediately
            if ((playlist != null) && (currentTrack != -1)) {
                playTrack(currentTrack);
            }
        }

        if ((playlist != null) && (currentTrack == -1)) {
            Intent intent = this.getIntent();
            if (intent != null) {
                // A missing TRACK_INDEX gives -1, for which playTrack shows nothing unless the
                // playlist has an item at -1.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                Playlist p = Podcast7039_PlaylistManager.getCurrentPlaylist();
                this.playlist = p;

                playTrack(trackIndex);
            }
        }

        LifecycleHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        // determine which audio stream to utilize
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds the context menu for the play and pause controls from cache and player state. Apart
     * from the header, nothing is added without both a bound cache and a playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if ((audioCache != null) && (playlist != null)) {
                AudioItem audioItem = playlist.getItem(currentTrack);
                // Remote audio not in the cache gets download, cancel, stream, pause and stop
                // entries depending on state; other items get play, pause and stop based on the
                // player.
                if ((audioItem != null) && audioItem.isRemoteAudio() && !audioCache.isItemDownloaded(getCurrentUri())) {
                    if (downloadsEnabled) {
                        String uri = getCurrentUri();
                        if (isDownloadable(uri)) {
                            addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY_FROM_CONTEXT, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, MENU_DOWNLOAD_FROM_CONTEXT, R.string.audio_context_menu_download);
                        }
                    }

                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, MENU_CANCEL_DOWNLOAD_FROM_CONTEXT, R.string.audio_context_menu_cancel_download);
                    }

                    boolean streamable = false;

                    String filename = getCurrentUri();
                    if (audioCache != null) {
                        CacheState currentState = audioCache.getItemStatus(filename);
                        // Streaming is offered only in states other than STREAMING, DOWNLOADING,
                        // DOWNLOADED, PLAYING and PAUSED, for example NONE, QUEUED or ERROR.
                        streamable = (currentState != CacheState.STREAMING) && (currentState != CacheState.DOWNLOADING)
                                && (currentState != CacheState.DOWNLOADED) && (currentState != CacheState.PLAYING)
                                && (currentState != CacheState.PAUSED);
                    }

                    if (streamable) {
                        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackPlaying is false when the player is unbound, so the
                    // short-circuit keeps the null audioService from being dereferenced.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService != null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }

                // Rewind appears once the seek bar has moved past 0.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }

                if (audioCache.isItemDownloaded(getCurrentUri())) {
                    addMenuItem(menu, MENU_DELETE_FROM_CONTEXT, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Dialog id 0 is built by DialogFactory; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result = null;

        switch (id) {
            case 0: {
                result = DialogFactory.create(this);
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Inflates the options menu and keeps the go-to, download, cancel and delete items for the
     * updaters. It configures the share action when sharing is enabled and otherwise removes the
     * share item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                final ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
                // configure the share action
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    String subject = "";

                    String articleTitle = getTitle().toString();

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            String sessionTitle = audioItem.getTitle();
                            String artist = audioItem.getArtist();
                            String album = audioItem.getAlbum();
                            String airDate = audioItem.getDate();

                            boolean hasArtist = (artist != null) && (artist.length() > 0);
                            boolean hasAlbum = (album != null) && (album.length() > 0);
                            boolean hasAirDate = (airDate != null) && (airDate.length() > 0);

                            // Example: title T with artist A and a parsable date gives "T (A,
                            // date)", with only album B it gives "T (B)", and with none of the
                            // three the title stays T. The item URI is then appended after a
                            // space.
                            if (hasArtist || hasAlbum || hasAirDate) {
                                // String.valueOf turns a null title into the text null rather than
                                // throwing.
                                StringBuilder sb = new StringBuilder(String.valueOf(sessionTitle));
                                sb.append(" (");

                                if (hasArtist) {
                                    sb.append(artist);
                                    if (hasAlbum) {
                                        sb.append(", ").append(album);
                                    }
                                    if (hasAirDate) {
                                        Date date = DateParser.parse(airDate);
                                        if (date != null) {
                                            sb.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                        }
                                    }
                                } else if (hasAlbum) {
                                    sb.append(album);
                                    if (hasAirDate) {
                                        Date date = DateParser.parse(airDate);
                                        if (date != null) {
                                            sb.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                        }
                                    }
                                } else if (hasAirDate) {
                                    Date date = DateParser.parse(airDate);
                                    if (date != null) {
                                        sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                                sb.append(")");
                                sessionTitle = sb.toString();
                            }

                            StringBuilder sb = new StringBuilder(String.valueOf(sessionTitle));
                            sb.append(" ");
                            subject = sb.append(audioItem.getUri()).toString();
                        }
                    } else {
                        // Without a playlist the activity title is the subject; with a playlist
                        // but no item at currentTrack the subject stays empty.
                        subject = articleTitle;
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActivityUtil.addCommonMenuItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The superclass teardown runs first; then the background image's drawables and the view
     * reference are dropped.
     */
    @Override
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);

        super.onDestroy();

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Reuses this activity for a new request. It takes the manager's current playlist when there
     * is one, and shows TRACK_INDEX when the extra is present; otherwise only the stored intent
     * changes.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist p = Podcast7039_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                this.playlist = p;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                playTrack(trackIndex);
            }
        }
    }

    /**
     * Counterpart of onContextItemSelected for the options menu. Download, cancel, stop, rewind
     * and delete behave as their context entries, and go-to shows the playlist's current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;   // assume absorb event

        switch (item.getItemId()) {
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }

            case R.id.cancel_download: {
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                break;
            }

            case R.id.download: {
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentUri(), false, false);
                }
                else {
                    Intent DownloadIntent = new Intent("com.mivorio.dev137436.app239381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    DownloadIntent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", getCurrentUri());
                    DownloadIntent.putExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", false);
                    startService(DownloadIntent);
                }

                break;
            }

            case R.id.stop: {
                if (isPlaylistActive()) {
                    Context context = getApplicationContext();
                    Intent playIntent = new Intent("com.mivorio.dev137436.app239381.audio.action.STOP", null, context, AudioService.class);
                    startService(playIntent);
                }
                break;
            }

            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which gets a toast instead of a
                    // jump.
                    if (currentTrackIndex != -1) {
                        playTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(Podcast7039_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Podcast7039_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // clear any cached resume point
                    if ((audioCache != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setItemProgress(audioItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            // update seek bar
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            }

            case R.id.delete: {
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev137436.app239381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                break;
            }

            // Shared items are tried with ActivityUtil first; only unhandled ones reach the
            // superclass.
            default: {
                if (!ActivityUtil.handleMenuItem(this, item)) {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
        }

        return result;
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);

        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Recomputes item visibility each time the menu is shown. Go-to appears only while the player
     * holds this playlist and the playlist's current index is set and differs from the shown
     * track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null) {
                if (audioService != null) {
                    boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playlistIndex = playlist.getCurrentIndex();
                    boolean currentItem = (playlistIndex == -1) || (playlistIndex == currentTrack);
                    gotoCurrentTrackItem.setVisible(currentlyPlaying && !currentItem);
                }
                else {
                    gotoCurrentTrackItem.setVisible(false);
                }
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // show the download items only for remote audio that is not yet in the cache
        if (downloadsEnabled && (audioCache != null) && (playlist != null)) {
            String audioFile = getCurrentUri();

            AudioItem audioItem = playlist.getItem(currentTrack);
            boolean available = false;
            if (audioItem != null) {
                available = audioItem.isRemoteAudio() && !audioCache.isItemDownloaded(audioFile);
            }

            if (downloadItem != null) {
                downloadItem.setVisible(available && isDownloadable(audioFile));
            }
            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, cancel is shown for QUEUED as well as DOWNLOADING.
                cancelDownloadItem.setVisible(available && isQueuedOrDownloading(audioFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.isItemDownloaded(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LifecycleHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Only the track index is saved; the playlist is taken from the manager again in onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentTrack);
    }

    /**
     * Loads the playlist and shows the saved or requested track, then reads the play mode
     * preference. It binds both services and registers the three receivers if that is not done
     * yet, and finally refreshes the seek bar. The bind flags and null receiver checks stop a
     * repeated onStart from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHooks.onStart(this);

        if (playlist == null) {
            playlist = Podcast7039_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored currentTrack takes precedence over the intent's TRACK_INDEX.
            if (currentTrack != -1) {
                playTrack(currentTrack);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        playTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a preference change takes effect the next time the screen comes
        // to the front.
        playMode = PodcastPreferences.readPlayMode(this);

        // insure background service is started
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent is bound with BIND_AUTO_CREATE, which creates the service if needed
            // without calling startService.
            Intent playerIntent = new Intent("com.mivorio.dev137436.app239381.audio.action.START", null, getApplicationContext(), AudioService.class);
            playerIntent.putExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", Podcast7039.PLAYER_TYPE);
            bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // insure media cache service available
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev137436.app239381.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // instantiate the playback service receiver if not instantiated
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app239381.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.broadcast.ERROR");
            // An intent matches only if all its categories are in the filter, so broadcasts
            // carrying CATEGORY_DEFAULT are accepted as well as those with no category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // recreate it
            audioServiceReceiver = new Podcast7039_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // instantiate the file downloader receiver if not instantiated
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app239381.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app239381.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast7039_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // instantiate the file cache service receiver if not instantiated
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app239381.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast7039_Episode$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Runs even before the player is bound, in which case updateSeekBar does nothing.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.audioCache != null) {
            // The save is requested before the unbinding below, while audioCache can still be set;
            // moving it after the unbind would always take the intent path.
            this.audioCache.startSave(CACHE_FILENAME);
        } else {
            Intent intent = new Intent("com.mivorio.dev137436.app239381.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app239381.extra.FILENAME", CACHE_FILENAME);
            startService(intent);
        }

        //
        // unbind from play service
        //
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            this.audioService = null;
        }

        //
        // unbind from cache service
        //
        if (cacheServiceBound || cacheServiceBinding) {
            // The cache connection is undone the same way, and audioCache is cleared so menus fall
            // back to their cache-less state.
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCache = null;
        }

        // Receivers are unregistered and nulled so that the next onStart creates and registers
        // fresh ones.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The stored views are dropped, so updateStatusText, setStatusText and getSeekBar look
        // them up again.
        statusText = null;
        seekBar = null;

        LifecycleHooks.onStop(this);
    }
}
