/*
 * List screen for one radio playlist built from this activity's track resource arrays, with play,
 * pause, stop, previous, next, shuffle and repeat controls that drive a bound AudioService through
 * intents. An expandable playlist is loaded or expanded by the Radio64556_PlaylistManager service.
 * The result returns as a broadcast, and its receiver takes the playlist from the manager's static
 * slot; otherwise onCreate builds the playlist directly. onStart binds the service and registers
 * three receivers. onStop saves, unbinds, unregisters and drops cached views. Views are looked up
 * lazily and cached.
 */
package com.mivorio.dev137436.app239381;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio64556 extends SherlockListActivity
    implements View.OnClickListener {
    private static boolean debugEnabled = true;

    /**
     * Shared preferences file that stores the playback order under PLAYLIST_MODE and the repeat
     * mode under REPEAT_MODE, both as enum constant names.
     */
    public static final String AUDIO_ACTIVITY_PREFERENCES =
        "com.mivorio.dev137436.app239381.AudioActivity";

    /**
     * Keys in the activity's private preferences written by savePosition; updateListAdapter reads
     * back only the list index and the top offset.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";
    private static final String LIST_TOP = "listTop";
    private static final String CURRENT_TRACK = "currentTrack";

    // Saved instance state keys
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key for the ListView's own parcelled state, which is restored in onResume rather than
     * onCreate.
     */
    private static final String LIST_STATE = "listState";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Theme-specific actionbar helper.
     */
    private static ActionBarHelper themeHelper = new ActionBarHelper();

    /**
     * Selected theme.
     */
    int themeId = -1;

    /**
     * Bound playback service, or null before a connection exists and after onDestroy; the code
     * here checks it for null before using it.
     */
    AudioService audioService;

    /**
     * Playlist shown in the list. onCreate builds it when the playlist isn't expandable; otherwise
     * the playlist manager receiver replaces it after a load or expansion. Until then it may be
     * null.
     */
    Playlist playlist;

    private PlayMode playbackSource = PlayMode.STREAM;

    private View trackInfoView;
    /**
     * Single reused toast, so repeated shuffle or repeat taps replace the message on screen
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * True while bound to the audio service; onStop clears it after unbinding.
     */
    boolean serviceBound = false;

    /**
     * Set just before each bindService call so that onStart doesn't bind again while a connection
     * is pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu and
     * the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, the activity will display the share action
     * in the actionbar. When false; the action is not displayed.
     */
    private boolean showShareAction = false;

    boolean blinkVisible = false;

    /**
     * Parcelled list state held between onRestoreInstanceState and onResume, applied once there
     * and then cleared.
     */
    private Parcelable listState;
    /**
     * Added to list positions to get playlist indices; at 0 a list position is the playlist index
     * itself.
     */
    private int listOffset;

    boolean showingTrackInfo;
    /**
     * When set, the next updateListAdapter call with both a playlist and a bound service may start
     * track 0, then clears it; onCreate sets it false.
     */
    boolean restorePending;
    /**
     * Created on the main thread with the activity and used to post track-info error runnables so
     * they run after onPrepareDialog returns.
     */
    private final Handler handler = new Handler();
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and read back from
     * the bundle in onCreate.
     */
    int trackInfoScrollY;

    /**
     * True when the playlist can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;

    private Radio64556$PlaylistManagerReceiver playlistReceiver;

    /**
     * Blinks the current time while playback is paused.
     */
    StatusBlinker statusBlinker = new StatusBlinker(new BlinkTask(this));
    /**
     * Posted with a 1000 ms delay by updateNowPlaying while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * Looked up only by resetProgress and dropped in onStop; the other users skip it while it is
     * null.
     */
    SeekBar seekBar;
    /**
     * Cached by setCurrentTime on first use; stopBlinking does nothing until it has been found.
     */
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Used to defer the start of the refresh progress until the action bar
     * is ready. Will get set if the refresh progress should be displayed
     * but it is requested before the refresh action has been added to the
     * actionbar.
     */
    private boolean progressPending;

    /**
     * Set to true if the options menu needs a refresh action.
     */
    private boolean needRefreshAction;

    /**
     * Actionbar menu item that contains the progressbar that will be shown
     * when the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;

    /**
     * Holds the item whose track info is being loaded.
     */
    AudioItem trackInfoItem;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText and compared with the no_track string by the receivers.
     */
    String statusText;

    /**
     * Background image drawn behind the list view.
     */
    private ImageView backgroundImage;

    /**
     * Set to true when onRetainNonConfigurationInstance is called.
     */
    private boolean retainingConfig;

    /**
     * Title obtained from the item whose information is being displayed
     * in the info dialog.
     */
    String trackInfoTitle;
    /**
     * The remaining track info fields are saved and restored across recreation like the title and
     * fill the optional rows of the info dialog when non-empty.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Contains the information loader currently being used.
     */
    TrackInfoTask infoTask;

    AudioTrackInfo statusProvider;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection serviceConnection = new PlaybackConnection(this);

    /**
     * Monitor state of audio service.
     */
    private Radio64556$AudioServiceReceiver audioReceiver;

    boolean cacheAvailable;

    private ServiceConnection cacheServiceConnection = new CacheConnection(this);
    /**
     * Cache service, or null when not connected; the context menu's download and delete actions
     * then fall back to intents sent to AudioCacheService.
     */
    AudioCacheService audioCacheService;

    /**
     * Receives the results of SetRingtoneService.
     */
    private Radio64556$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled with interruption and cleared in onStop when set.
     */
    private AsyncTask<?, ?, ?> loadTask;

    /**
     * Current rotation of the display.
     */
    private int displayRotation = -1;

    // Accessors used by the receiver and callback classes.

    static boolean hasCachedFile(Radio64556 radio, String uri) {
        // Short-circuits on a missing cache service or a null or empty uri before asking the
        // service for a path, so only an existing file at that path gives true.
        return radio.audioCacheService != null && uri != null && uri.length() > 0
            && new File(radio.audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Hands the given playlist to the service, keeping the service's current
     * track selected in it when possible.
     */
    static void syncWithAudioService(Radio64556 radio, Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if (radio.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // If the service is still on the activity's current playlist, the index search is
                // skipped and only the player state is copied. Otherwise the new playlist must be
                // the same playlist as the service's, or the method returns.
                if (!servicePlaylist.isSameAs(radio.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Returning here leaves the service's playlist and player type untouched.
                        return;
                    }

                    // The service's own index is trusted only when the item there is the track the
                    // service is on; otherwise that track is searched for in the new playlist,
                    // first as an item and then by its uri. Example: service index 4 holds another
                    // track while the current track sits at 2 in the new playlist, giving 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.isSameTrack(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
                        AudioItem item = radio.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfPath(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that isn't valid in the new playlist, such as -1 when the track
                    // wasn't found, leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Reached whenever the service had a playlist and no early return happened, so the
                // new playlist takes on the service's player state.
                newPlaylist.setPlayerState(radio.audioService.getPlayerState());
            }

            // The service ends up on the new playlist here, including when it had none; 3 is the
            // player type this activity passes in every such call.
            radio.audioService.setPlaylist(newPlaylist);
            radio.audioService.setPlayerType(3);
        }
    }

    /**
     * Stops the blinker and forces the time visible so it can't stay hidden mid-blink; if the time
     * view was never looked up, the blinker isn't stopped either.
     */
    static void stopBlinking(Radio64556 radio) {
        if (radio.statusBlinker != null && radio.timeCurrentView != null) {
            radio.statusBlinker.stop();
            radio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes the bar and sets the time text
     * to 0:00.
     */
    static void resetProgress(Radio64556 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
        }

        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }

        radio.setCurrentTime("0:00");
    }

    static void startBlinking(Radio64556 radio) {
        if (radio.statusBlinker != null) {
            radio.statusBlinker.start();
        }
    }

    /**
     * Build now playing text for an item.
     *
     * @param item AudioItem to describe or null if no specific track is availabe.
     *
     * @return Returns the "listening to" text for the item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the title plus an optional bracketed list of album, year and period joined by
        // commas, skipping empty parts, and appends the uri when the item shares its link. Title
        // News with year 2010 gives News (2010); adding album Live gives News (Live, 2010).
        String itemTitle = null;
        if (item != null) {
            itemTitle = item.getTitle();
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.getAlbum();
                String year = item.getYear();
                String period = item.getPeriod();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasPeriod = period != null && period.length() > 0;

                if (hasAlbum || hasYear || hasPeriod) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }

                        if (hasPeriod) {
                            itemTitle += ", " + period;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                        if (hasPeriod) {
                            itemTitle += ", " + period;
                        }
                    } else if (hasPeriod) {
                        itemTitle += period;
                    }
                    itemTitle += ")";
                }

                if (item.isLinkShared()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += item.getUri();
                }
            } else {
                // Without a title, the uri stands in, or an empty string when the uri is empty
                // too.
                itemTitle = item.getUri();
                if (itemTitle != null && itemTitle.length() > 0) {
                    itemTitle = item.getUri();
                } else {
                    itemTitle = "";
                }
            }
        }

        // A null item is formatted into the listening_to text with an empty string.
        return getString(R.string.listening_to, itemTitle != null ? itemTitle : "");
    }

    /**
     * Assigns the selected audio item as the ringtone, alarm or notification sound.
     *
     * @param position Position of the item in the playlist.
     * @param type Ringtone, notification or alarm type.
     */
    private void setItemAsSound(final int position, final int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid position, not
        // a live stream, and telephony for the ringtone type. Each failure shows its own toast and
        // stops there.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                Radio64556.this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG)
                .show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    Toast.makeText(
                        Radio64556.this,
                        getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                        Toast.LENGTH_LONG)
                        .show();
                } else if (!hasTelephony()
                           && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(
                        Radio64556.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                    ).show();
                } else {
                    // SetRingtoneService gets the item, the playlist folder and the sound type;
                    // its result is broadcast as RINGTONE_SET or ERROR, which SetRingtoneReceiver
                    // is registered for.
                    Intent intent = new Intent(Radio64556.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app239381.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app239381.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.mivorio.dev137436.app239381.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(
                    Radio64556.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                Radio64556.this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Ask the playlist manager to load the current playlist.
     *
     * @param maxAgeMillis Maximum age of the file in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver. Callers pass 86400000 ms, which is 24 hours, or 0.
        Intent settingsIntent =
            new Intent(
                "com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.action.LOAD",
                null,
                this,
                Radio64556_PlaylistManager.class);
        settingsIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.FILENAME", "Radio64556_playlist.json");
        settingsIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(settingsIntent);
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position and may start playback
     * once after a restore; a null list view skips all of it.
     */
    void updateListAdapter(final ListView listView) {
        if (listView != null) {
            // The adapter is created once, with the playlist and the cache service; later calls
            // only swap in the current playlist.
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore saved positions
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults of 0 put the first row at the top when savePosition has not run yet.
                int index = prefs.getInt(LIST_INDEX, 0);
                int top = prefs.getInt(LIST_TOP, 0);
                getListView().setSelectionFromTop(index, top);
            }

            // With a restore pending, track 0 starts if the service is idle, or stopped on a
            // different playlist. A service stopped on this playlist, or one that is playing, is
            // left alone, and the flag is cleared either way.
            if (restorePending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle()
                    || (audioService.isStopped() && !isSamePlaylist)) {
                    playTrack(0);
                }
                restorePending = false;
            }
        }
    }

    /**
     * Sets the order in which songs will be played.
     *
     * @param order The PlaybackOrder item to set the play order to
     * @param toastMessage The message to display in a Toast or empty if no Toast desired
     */
    private void setPlaybackOrder(PlaybackOrder order, String toastMessage) {
        // always update playlist since we might not have a service when dealing with
        // the shuffle button
        if (playlist != null) {
            playlist.setPlaybackOrder(order);
        }

        // The service's playlist may be a different object from the activity's, so it is updated
        // separately.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null){
            servicePlaylist.setPlaybackOrder(order);
        }

        // The order is stored by enum name with a synchronous commit.
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null and show no toast; the shuffle button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode for playback and displays a toast if appropriate
     *
     * @param playMode The repeat mode
     * @param toastMessage The message to get displayed in a toast, if desired
     */
    private void setRepeatMode(RepeatMode playMode, String toastMessage) {
        // Repeat mode goes to the service directly, whereas the playback order is applied to the
        // service's playlist.
        if (audioService != null) {
            audioService.setRepeatMode(playMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(playMode);
        }

        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the RepeatMode constant name, in the same preferences file as the
                // playback order.
                editor.putString("REPEAT_MODE", playMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the toast once with empty text, then sets new text and shows it again, so a new
     * message replaces the one on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // Buttons only make sense if playing our current playlist
        isPlaying = isPlaying && isPlaylistPlaying();

        // Each button is looked up on first need and cached; once both are found, exactly one of
        // play and pause is visible.
        if (playButton == null) {
            playButton =
                (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton =
                (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the track in the playlist, then asks the service to play it. A list adapter must be
     * set, because the item is read through it; without a bound service only the selection
     * changes.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter's item serves only as a null check before playback is started.
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                // The service is put on this playlist and any pending resume is cancelled before
                // the play intent carries the chosen index.
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(3);
                audioService.setResumePending(false);

                Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Radio64556.this,
                    audioService.getClass()
                );
                playIntent.putExtra("com.mivorio.dev137436.app239381.extra.TRACK_INDEX", position);
                startService(playIntent);

                // invalidate the track name so we update it
                trackTitleView = null;

                // Nulling the title view above makes updateNowPlaying rewrite the title, since it
                // sets the title only while that view is null. A bind is issued only when not yet
                // bound; otherwise the controls are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Set the text to display for the current time.
     *
     * @param time The time text to be set.
     */
    void setCurrentTime(String time) {
        // Looked up on the first call and kept for later ones.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Returns the text label for a sound type constant.
     *
     * @param type Ringtone, notification or alarm type.
     *
     * @return String resource that can be used for human-consumption.
     */
    private String getTypeLabel(final int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, and each caller here passes one of the three.
        String retval = null;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            retval = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            retval = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            retval = getString(R.string.ringtone);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return retval;
    }

    /**
     * Convenience method for setting the track title.
     *
     * @param title The title text to be set.
     */
    void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so it holds the title even when the view
        // is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Start expanding the current playlist.
     */
    final void expandPlaylist() {
        // Starts an asynchronous expansion. A playlist built without track resources is stored in
        // the manager's static slot before the service starts. The intent carries the four
        // resource arrays, the file name and a request to save after expanding. The result arrives
        // as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent expandIntent = new Intent(
            "com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio64556_PlaylistManager.class
        );

        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist expandedPlaylist =
            expander.setPath("Radio64556/radio_playlist_239381_137436_64556")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaybackOrder(getPlaybackOrder())
            .setRepeatMode(RepeatMode.OFF)
            .setOwnerClassName(getClass().getName())
            .build();
        // A null build shows a toast and rebinds the list to the existing playlist, and no
        // progress is shown.
        if (expandedPlaylist != null) {
            Radio64556_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

            expandIntent.putExtra(
                "com.mivorio.dev137436.app239381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio64556_track_files
            );
            expandIntent.putExtra(
                "com.mivorio.dev137436.app239381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio64556_track_titles
            );
            expandIntent.putExtra(
                "com.mivorio.dev137436.app239381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio64556_track_descriptions
            );
            expandIntent.putExtra(
                "com.mivorio.dev137436.app239381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio64556_track_types
            );
            expandIntent.putExtra(
                "com.mivorio.dev137436.app239381.PlaylistManager.extra.FILENAME",
                "Radio64556_playlist.json"
            );
            expandIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            // Shown after the request, or deferred until the menu exists, and hidden by the
            // receiver when the expansion ends.
            showRefreshProgress();
        } else {
            Toast.makeText(
                Radio64556.this,
                R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG
            ).show();

            updateListAdapter(getListView());
        }
    }

    /**
     * The activity's playlist takes precedence, then the service's order, then SEQUENTIAL when
     * neither exists.
     */
    final PlaybackOrder getPlaybackOrder() {
        PlaybackOrder order;
        if (playlist != null) {
            order = playlist.getPlaybackOrder();
        } else if (audioService != null) {
            order = audioService.getPlaybackOrder();
        } else {
            order = PlaybackOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Stores the first visible row and the pixel offset of its top edge, with 0 for an empty list,
     * so updateListAdapter can restore the same scroll. The playlist's state name and current
     * index are saved alongside.
     */
    private void savePosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, index);
                editor.putInt(LIST_TOP, top);

                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.getState().name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True when the service is playing this activity's current playlist.
     *
     * @return Returns true when there's an active playlist and it matches the service's current playlist.
     */
    final boolean isPlaylistPlaying() {
        // Both references must be non-null; isSamePlaylist receives the service's playlist, which
        // may itself be null.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * True when the device has telephony or its phone type cannot be read.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone option stays
        // available.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Uses the service's text only when it has a track and the text is neither empty nor the
     * no_track placeholder, followed by the uri for link-shared items. Without a service track,
     * the playlist's selected item is described; an empty result falls back to the app title.
     */
    private Intent buildShareIntent() {
        String nowPlayingText = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();

            if (trackTitle != null && trackTitle.length() > 0
                && !trackTitle.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.isLinkShared()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            nowPlayingText = buildNowPlayingText(item);
        }

        if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to, ActivityUtil.getAppTitle(this, themeId));
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

        return intent;
    }

    /**
     * Shows the progress in the refresh action, or defers it until the
     * action exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // onCreateOptionsMenu calls this again once the refresh item exists.
            progressPending = true;
        }
    }

    /**
     * Called for activity results.
     *
     * @param requestCode Code used to start the activity
     * @param resultCode Code returned from the activity result.
     * @param data Additional data from the activity result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called to close the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Called when a button is clicked.
     *
     * @param view View that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Transport buttons send intents built from the service's own action names; previous and
        // next move only the local selection when the service isn't on this playlist.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and requests its selected index, or
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(3);
                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Radio64556.this,
                        audioService.getClass()
                    );

                    playIntent.putExtra(
                        "com.mivorio.dev137436.app239381.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    playIntent.putExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        Radio64556.this,
                        audioService.getClass()
                    );

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio64556.this,
                            audioService.getClass()
                        );

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying also guarantees that audioService is non-null here.
                if (isPlaylistPlaying()) {
                    Intent backIntent =
                        new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Radio64556.this,
                            audioService.getClass()
                        );

                    startService(backIntent);
                } else {
                    // Only the highlighted row moves; no playback starts.
                    if (playlist != null) {
                        playlist.selectPrevious();

                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            Radio64556.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent forwardIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        Radio64556.this,
                        audioService.getClass()
                    );
                    startService(forwardIntent);
                } else {
                    if (playlist != null) {
                        playlist.selectNext(TrackAdvance.MANUAL);

                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            Radio64556.this,
                           R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggle the play order between sequential and shuffle
                if (getPlaybackOrder() == PlaybackOrder.SEQUENTIAL) {
                    // Only SEQUENTIAL switches to SHUFFLE; any other order goes back to
                    // SEQUENTIAL.
                    setPlaybackOrder(
                        PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setPlaybackOrder(
                        PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycle the repeat mode between none, one, and all
                RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                // Without a playlist the cycle starts from OFF, so the first tap sets ONE_TRACK.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                        RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)
                    );
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                        RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs)
                    );
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                        RepeatMode.OFF,
                        getString(R.string.repeat_is_off)
                    );
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Called when a context menu item is selected.
     *
     * @param item Item that was selected.
     *
     * @return Returns true if the event was handled; false otherwise
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The menu item id carries the list position set by onCreateContextMenu, and the group id
        // picks the action; an id of -1 or an unknown group goes to the superclass.
        boolean retval = false;
        int position = item.getItemId();
        if (position != -1) {
            // The stored position is unadjusted, so listOffset is added here to reach the playlist
            // index.
            position += listOffset;

            retval = true;
            switch (item.getGroupId()) {
            case 1:
                // Each sound entry is checked against its flag again before acting.
                if (ringtoneEnabled) {
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (notificationEnabled) {
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (alarmEnabled) {
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                }

                break;

            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the info
                        // loader for trackInfoItem.
                        showDialog(3);
                    }
                }

                break;

            case 4:
                // share
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Same text as for the current track in buildShareIntent, but for the
                            // chosen row.
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                    getString(
                                        R.string.listening_to,
                                        ActivityUtil.getAppTitle(this, themeId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(
                                Radio64556.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                            Radio64556.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrack(position);

                break;

            case 12:
                // download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only downloadable items that aren't live streams are fetched. A bound
                        // cache service is called directly; otherwise an intent to
                        // AudioCacheService carries the uri with AUTOPLAY false.
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                        audioItem.getUri(),
                                        false,
                                        false
                                    );
                                } else {
                                    Intent intent = new Intent(
                                        "com.mivorio.dev137436.app239381.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                }

                break;

            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Same checks as download only, with autoplay set to true in both paths.
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                        audioItem.getUri(),
                                        false,
                                        true
                                    );
                                } else {
                                    Intent intent = new Intent(
                                        "com.mivorio.dev137436.app239381.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", true);

                                    startService(intent);
                                }
                            }
                        }
                    }
                }

                break;

            case 19:
                // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes through the bound cache service or, without one, through a
                        // DELETE intent with the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.getUri());
                        } else {
                            Intent intent = new Intent(
                                "com.mivorio.dev137436.app239381.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }

                break;

            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }

                break;

            case 16:
                // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is the service's current track on
                    // this playlist; other rows are ignored.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.setPlayerType(3);
                            audioService.setResumePending(false);
                            Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Radio64556.this,
                                audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                }

                break;

            case 17:
                // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.setPlayerType(3);
                            audioService.setResumePending(false);
                            Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Radio64556.this,
                                audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                }

                break;

            case 18:
                // reset the position
                if (audioService != null && playlist != null) {
                    // Resets the row's saved progress to 0 in the cache, and when it is the
                    // service's current track also seeks playback to 0. The list is refreshed only
                    // if something was reset.
                    boolean needsRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                        audioService.setPlayerType(3);
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                playlist.getItemUri(position),
                                0);
                        }

                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                            playlist.getItemUri(position),
                            0);
                        needsRefresh = true;
                    }

                    if (needsRefresh) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            default:
                retval = super.onContextItemSelected(item);
                break;
            }
        } else {
            retval = super.onContextItemSelected(item);
        }

        return retval;
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState Previously saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and theme, restores the saved dialog and title state, then either
        // builds the playlist directly or asks the manager to load it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls stub is inflated with the radio controls layout; NO_ID keeps the inflated
        // view's own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View item;
            item = stub.inflate();
            if (item == null) {
                // hide the stub if it couldn't load
                stub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView)item.findViewById(R.id.track_title);
                if (textView != null) {
                    // A parse failure leaves the default text color in place.
                    try {
                        textView.setTextColor(ColorUtil.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Only play, pause and stop get click listeners here.
        if (playButton == null) {
            playButton =
                (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton =
                (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // -1 means no theme chosen yet, so the theme is read once.
        if (themeId == -1) {
            themeId = ActivityUtil.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityUtil.setupActionBar(actionBar, false, themeHelper.lookup(this, "list"));

            ActivityUtil.applyTheme(this, actionBar, themeId);
        }

        // register the list for context menus
        ListView listView = getListView();
        // Registering the list is what gives onCreateContextMenu an AdapterContextMenuInfo for a
        // long-pressed row.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadBackground(
                backgroundImage,
                getResources(),
                R.drawable.radio64556_background_image
            );
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7f333333);
        }

        boolean restartInfoTask = false;
        // Restores the track info dialog state. A showing dialog or a saved in-progress item marks
        // the info load for restart, and that also sets the load age below to 0.
        if (savedInstanceState != null) {
            restartInfoTask = showingTrackInfo =
                savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restartInfoTask = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);

            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // Restored through setTrackTitle so statusText and the view are updated together.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared here, so no restore is pending right after creation.
        restorePending = false;
        // When the manager isn't already loading or expanding, expandability is recomputed from
        // the resource arrays; otherwise the flags restored from the bundle are kept.
        if (!Radio64556_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio64556_track_types,
                R.array.Radio64556_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                // A stored playlist up to 86400000 ms (24 hours) old is accepted normally; 0 is
                // passed when the info dialog is showing or an info load is being restored.
                loadPlaylist(!showingTrackInfo && !restartInfoTask ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the track resources and
                // attached at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist =
                    expander.setPath("Radio64556/radio_playlist_239381_137436_64556")
                     .setTrackResources(
                         this,
                         R.array.Radio64556_track_files,
                         R.array.Radio64556_track_titles,
                         R.array.Radio64556_track_descriptions,
                         R.array.Radio64556_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaybackOrder(getPlaybackOrder())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwnerClassName(getClass().getName())
                    .build();

                updateListAdapter(listView);
            }
        } else {
            // On a fresh start with a busy manager the flags are still computed, since no bundle
            // supplied them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio64556_track_types,
                    R.array.Radio64556_track_files
                );
            }

            // If an expansion is running, the spinner is shown, or deferred until the menu exists.
            if (Radio64556_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ScreenHelper.init(this);

        // The current rotation is kept in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Called when a context menu is created.
     *
     * @param menu ContextMenu that will be displayed
     * @param v View used to trigger the context menu
     * @param menuInfo Additional menu info to return.
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo) {
        // Expects the menu info of a ListView row, which the registration in onCreate provides.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position;

        // The playlist index includes listOffset, but each entry stores the raw position as its
        // item id, since onContextItemSelected adds the offset again.
        position += listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item gets a generic header and no track info entry; an invalid position adds
            // nothing beyond the superclass's entries.
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(
                    6,
                    info.position,
                    0,
                    R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setItemAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                    1,
                    info.position,
                    0,
                    R.string.audio_context_menu_ringtone
                );
            }

            if (notificationEnabled) {
                menu.add(
                    2,
                    info.position,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            }

            if (alarmEnabled) {
                menu.add(
                    3,
                    info.position,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            }

            if (shareEnabled) {
                menu.add(
                    4,
                    info.position,
                    0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval = null;
        // Ids: 0 comes from DialogFactory, 2 is the track info dialog, 3 the progress dialog shown
        // while info loads.
        switch (id) {
        case 0:
            retval = DialogFactory.create(this);
            break;

        case 2:
            // track info
            trackInfoView = LayoutInflater
                .from(this)
                .inflate(R.layout.audio_track_info, null);

            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its rows and scroll view.
            retval =
                new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new InfoOkListener(this))
                .setOnCancelListener(new InfoCancelListener(this))
                .create();
            break;

        case 3:
            // getting track info
            ProgressDialog progress = new ProgressDialog(this);
            retval = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new ProgressCancelListener(this));
            break;

        default:
            retval = super.onCreateDialog(id);
            break;
        }

        return retval;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share provider's intent is built once, when the menu is created.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActivityUtil.addCommonMenuItems(inflater, menu, false);

        // Show the refresh progress if it was requested before the menu existed.
        if (needRefreshAction) {
            // The refresh item is kept so show and hide can swap its action view; without a
            // refresh action the item is removed and the reference cleared.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);
        super.onDestroy();

        // A running info loader is cancelled with interruption allowed and dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        // Dropping the drawables lets the background image be freed with the activity.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Called when a list item is clicked.
     *
     * @param listView List view associated with the event.
     * @param view View that was clicked.
     * @param position Position within the list that was clicked.
     * @param id Item if of the selected item.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // A negative combined index is ignored.
        int trackIndex = listOffset + position;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch (item.getItemId()) {
        case R.id.stop:
            retval = true;
            if (audioService != null) {
                Intent stopIntent =
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        Radio64556.this,
                        audioService.getClass()
                    );

                startService(stopIntent);
            }
            break;

        case R.id.refresh:
            // Saving the scroll position first lets updateListAdapter restore it when the expanded
            // playlist arrives.
            savePosition();
            expandPlaylist();
            retval = true;
            break;

        case R.id.share:
            startActivity(buildShareIntent());
            retval = true;
            break;

        // Shuffle items leave retval false, so the click still reaches ActivityUtil and the
        // superclass.
        case R.id.shuffle_mode_on:
            setPlaybackOrder(PlaybackOrder.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaybackOrder(PlaybackOrder.SEQUENTIAL, null);
            break;

        // Repeat items count as handled only when a playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                retval = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                retval = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                retval = true;
            }

            break;

        case R.id.goto_current_track:
            // Always reports that there is no current track.
            retval = true;
            Toast.makeText(
                Radio64556.this,
                R.string.no_current_track,
                Toast.LENGTH_LONG
            ).show();

            break;

        default:
            break;
        }

        // Unhandled items go to the shared menu handler, then to the superclass.
        return retval
            || ActivityUtil.handleMenuItem(this, item)
            || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();

        // savePosition runs on every pause so the scroll position survives leaving the screen.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills the info rows. Each optional row's heading, divider and value are shown
        // only for a non-empty value, and the title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading =
                        trackInfoView.findViewById(R.id.album_heading);
                    line =
                        trackInfoView.findViewById(R.id.album_line);
                    valueText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading =
                        trackInfoView.findViewById(R.id.year_heading);
                    line =
                        trackInfoView.findViewById(R.id.year_line);
                    valueText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading =
                        trackInfoView.findViewById(R.id.description_heading);
                    line =
                        trackInfoView.findViewById(R.id.description_line);
                    valueText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after the dialog has been laid out.
                            ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new ScrollToEnd(this, scrollView));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the loader that matches the item: stream metadata for live streams,
            // an asset descriptor for bundled assets, otherwise the item's uri read as a file.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    trackInfoItem = item;
                    MetadataCallback callback = new MetadataCallback(
                        this,
                        item
                    );
                    StreamInfoTask newLoadTask = new StreamInfoTask(callback);
                    infoTask = newLoadTask;

                    newLoadTask.execute(item.getUri());
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(
                        this,
                        item
                    );

                    // The asset path is folder/uri when the playlist folder is non-empty, else the
                    // uri alone; folder radio with uri a.mp3 opens radio/a.mp3.
                    if (item.isAsset()) {
                        AssetTrackInfoTask loadTask = new AssetTrackInfoTask(callback);
                        infoTask = loadTask;

                        try {
                            String fileName = item.getUri();

                            String playlistFolder = playlist.getFolder();
                            AssetFileDescriptor afd =
                                getAssets().openFd(
                                    playlistFolder != null
                                    && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + fileName : fileName
                                );

                            loadTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ErrorPostRunnable(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoTask loadTask = new FileTrackInfoTask(callback);
                        infoTask = loadTask;

                        loadTask.execute(item.getUri());
                    }
                }
            } else {
                // With no item to load, a posted runnable handles the empty case.
                if (handler != null) {
                    handler.post(new NullItemRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: EXPANDED runs the expansion again,
        // SAVED reloads with a 24-hour age, and any other status does nothing.
        if (playlistExpandable) {
            LifecycleHooks.onRestart();
            PlaylistStatus status = Radio64556_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, which restores the list and clears the field.
        listState = savedInstanceState.getParcelable(LIST_STATE);
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHooks.onResume(this);
    }

    /**
     * Record the fact that we're going to pass information about the activity
     * to a new version of it.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The captured list state is also kept in listState.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, listState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll is read from the live view only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // The pending-progress and refresh-action flags are saved so a recreated activity can show
        // the spinner once its menu exists.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHooks.onStart(this);

        ActivityUtil.refreshTheme(getSupportActionBar(), themeId);

        // The play mode is read again on each start.
        playbackSource = PodcastPreferences.readPlayMode(this);

        // Binds with the START action and player type 3 unless already bound or a bind is pending;
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev137436.app239381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when missing; onStop unregisters and nulls
        // all three, so the next start registers them again.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev137436.app239381.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app239381.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio64556$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.mivorio.dev137436.app239381.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app239381.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio64556$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter("com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio64556$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the title and time up to date now that the receivers are in place.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {

        super.onStop();
        // The playlist is saved on stop only when it is expandable and the manager is neither
        // saving nor expanding.
        if (playlistExpandable && !Radio64556_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds when bound or still binding. Both flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes the next updateNowPlaying rewrite the title;
        // resetProgress finds the seek bar again when needed.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
        LifecycleHooks.onStop(this);
    }

    /**
     * Stops the refresh progress in the actionbar.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        // Clearing the pending flag keeps a later onCreateOptionsMenu from starting the spinner
        // again.
        progressPending = false;
    }

    /**
     * Updates the title, time and buttons only when the service is on this playlist. The title is
     * rewritten only while the title view reference is null, after onStop or playTrack cleared it,
     * and a position of -1 shows 0:00.
     */
    final void updateNowPlaying() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(DurationFormatter.formatTime(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    // While playing, the progress updater is posted on the time view to run 1000
                    // ms later.
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Brings the controls in line with the service just bound: play or pause, title and time.
     */
    final void refreshControls() {
        updatePlayPauseButtons(audioService != null && audioService.isPlaying());
        updateNowPlaying();
    }

    /**
     * A paused service resumes its blinking time only on the playlist of this screen.
     */
    final boolean shouldResumePlayback() {
        return isPlaylistPlaying();
    }

    /**
     * Ask the playlist manager to save the current playlist.
     */
    final void savePlaylist() {
        // The manager's static slot gets this activity's playlist, possibly null, before the SAVE
        // intent with the same file name is started.
        Intent saveIntent = new Intent(
            "com.mivorio.dev137436.app239381.Radio64556.PlaylistManager.action.SAVE",
            null,
            this,
            Radio64556_PlaylistManager.class
        );
        saveIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.FILENAME", "Radio64556_playlist.json");

        Radio64556_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
