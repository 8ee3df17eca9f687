/*
 * Runs the podcast episode list screen. It shows a Playlist through a PlaylistAdapter, binds to
 * AudioService for playback and to AudioCacheService for downloads and bookmarks, and asks the
 * playlist manager service to load, expand or save the playlist under a JSON file name. onCreate
 * decides whether to load a saved playlist or build one from track resources; onStart binds both
 * services and registers four receivers, and onStop releases them. Results come back as broadcasts
 * that the receiver classes apply to this activity's package-visible fields, so those fields are
 * shared state. Menus, clicks and dialogs send intents to the services or show track details
 * fetched by a background task.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import java.util.Date;

public class Podcast7039 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Shared by all instances; when false, onCreateContextMenu never offers the download entries.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * -1 means not resolved yet; onCreate reads the theme only then, and the value also picks the
     * app title used in share texts.
     */
    int themeId = -1;
    /**
     * Refreshed from the preferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Reused by setRepeatMode, so repeated taps replace the text of one toast instead of queuing
     * several.
     */
    private Toast toast = null;
    /**
     * Together with bindRequested it decides whether a new bind is needed and whether onStop must
     * unbind; onStop clears it.
     */
    boolean audioBound;
    /**
     * True from the moment bindService is called until onStop, so a second bind is not issued
     * while the first is pending.
     */
    private boolean bindRequested = false;
    /**
     * cacheServiceBound and cacheServiceBinding play the same roles for the cache service that
     * audioBound and bindRequested play for the player.
     */
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * The three sound flags gate the ringtone, notification-sound and alarm-sound actions in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the Share context entry and its action; shareMenuEnabled decides whether
     * the options menu keeps its share action provider.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    boolean downloadEnabled = false;
    /**
     * Created on the main thread, so runnables posted to it run on the UI thread after the current
     * callback returns, as the track info failure paths need.
     */
    private final Handler handler = new Handler( );
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();

    /**
     * Both connections live as long as the activity, so the object passed to bindService is the
     * same one onStop passes to unbindService.
     */
    private ServiceConnection playerConnection = new PodcastServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    
    /**
     * Drives the blinking of the current time; blinkTimeWhilePaused starts it only while the
     * service is paused.
     */
    private StatusBlinker statusBlinker = new StatusBlinker(new PodcastBlinkRunnable(this));
    Runnable positionUpdater = new PlaybackProgressRunnable(this);

    /**
     * Added to every list position (context menu and item click) to get the playlist index; with
     * its default of 0 the two are equal.
     */
    private int listOffset;
    /**
     * Fields without private access are read and written by the receivers and helper classes in
     * this package, so they are shared state across those classes.
     */
    AudioService audioService;
    Playlist playlist;
    AudioCacheService audioCacheService;
    AudioTrackInfo statusProvider;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * Last status message; saved in onSaveInstanceState and shown again after recreation.
     */
    private String statusText;

    private Podcast7039$PlaylistManagerReceiver playlistReceiver;
    private Podcast7039$AudioServiceReceiver audioReceiver;
    private Podcast7039$AudioCacheServiceReceiver cacheReceiver;
    private Podcast7039$SetRingtoneReceiver ringtoneReceiver;

    /**
     * The refresh menu item, or null when the menu was built without it; the spinner can be shown
     * only while it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can apply
     * it later; it also survives recreation through the bundle.
     */
    private boolean showRefreshProgress;
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from expandable track resources; only then does the screen
     * refresh it and save it through the manager on restart and stop.
     */
    private boolean playlistExpandable;

    /**
     * Started by the cache receiver when the cache file loads; onStop cancels it.
     */
    CacheRefreshTask cacheLoadTask;

    private static final int DIALOG_ABOUT = 0;

    // ListView position/scroll state
    private Parcelable listState;
    /**
     * Set while a configuration change retains the instance and reset on the next pause.
     */
    private boolean retainingInstance;

    /**
     * Whether the track info dialog is open; kept across recreation.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next updateListAdapter call that has both a playlist and a service may start
     * track 0 and then clears the flag; onCreate resets it.
     */
    boolean pendingSelectionRestore;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved so the dialog reopens at the same place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; a non-null value after recreation tells onCreate that
     * a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch for trackInfoItem; onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Builds the "listening to" text for a track: its title, followed by album, artist and date when known, and its path.
     */
    private String buildTrackDescription(AudioItem audioItem) {

        StringBuilder buffer = new StringBuilder();

        String description;
        if (audioItem != null) {
            String title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String date = audioItem.getDate();
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                // The parenthesis is added only when at least one detail exists; for example,
                // title T with album A and artist R gives "T (A, R)", while a title with no
                // details stays as it is.
                if (hasAlbum || hasArtist || hasDate) {
                    buffer.append(title);
                    buffer.append(" (");
        
                    if (hasAlbum) {
                        buffer.append(album);
                        if (hasArtist) {
                            buffer.append(", ");
                            buffer.append(artist);
                        }
                        if (hasDate) {
                            buffer.append(", ");
                            Date d = DateParser.parse(date);
        
                            // The stored date text is parsed, then formatted for the current
                            // locale as a date with an abbreviated month.
                            String dateFormatted = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            buffer.append(dateFormatted);
       
                        }
        
                    } else if (hasArtist) {
                        // Without an album, the artist leads and any date follows after a comma.
                        buffer.append(artist);
                        if (hasDate) {
                            buffer.append(", ");
                            Date d = DateParser.parse(date);
        
                            String dateFormatted = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            buffer.append(dateFormatted);
       
                        }
        
                    } else if (hasDate) {
                        // With only a date known, the parenthesis holds just the formatted date.
                        Date d = DateParser.parse(date);
                        String dateFormatted = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        buffer.append(dateFormatted);
                    }
                    buffer.append(")");
                    title = buffer.toString();
                }

                // The title is never empty here, so the path always follows after one space, e.g.
                // "T (A)" with path p gives "T (A) p".
                if (title.length() > 0) {
                    description = title + " ";
                } else {
                    description = title;
                }
                description += audioItem.getUri();
            } else {
                // Without a title, the path alone is used, or an empty description if there is no
                // path either.
                String fileName = audioItem.getUri();
                if (fileName != null && fileName.length() > 0) {
                    description = audioItem.getUri();
                } else {
                    description = "";
                }

            }
        } else {
            description = "";
        }

        // Every branch, including the empty description, goes through the listening_to format
        // string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks SetRingtoneService to make the track at position a sound of the given RingtoneManager
     * type. It first checks that external storage is mounted, that a playlist exists, that the
     * index is valid and that the track is not a live stream; for the ringtone type it also
     * requires phone hardware. Every failed check ends with a long toast instead.
     */
    private void setAsRingtoneOfType(final int position, final int type) {
        String state = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {

                AudioItem audioItem;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.getTrackType().isLiveStream()) {
                        // getRingtoneTypeLabel throws for any type other than the three
                        // RingtoneManager types, so callers must pass one of those.
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // If the telephony service is unavailable the device counts as having a
                        // phone, so only a device reporting PHONE_TYPE_NONE is refused.
                        boolean hasPhone = telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

                        // Notification and alarm sounds are still allowed on devices without a
                        // phone.
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {

                            // Let the service set the ringtone
                            Intent svcIntent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist's folder and the type as
                            // extras and does the work outside this screen.
                            svcIntent.putExtra("com.mivorio.dev137436.app239381.SetRingtoneService.AUDIO_ITEM", audioItem);
                            svcIntent.putExtra("com.mivorio.dev137436.app239381.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            svcIntent.putExtra("com.mivorio.dev137436.app239381.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(svcIntent);

                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
     * callers pass one day or 0. PlaylistManagerReceiver reacts to the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED results.
     */
    private void loadPlaylistIfStale(final long maxAge) {

        Intent svcIntent = new Intent(
                "com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager.action.LOAD", null, this, Podcast7039_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.FILENAME", "Podcast7039_playlist.json");
        svcIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcIntent);

    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and may start the
     * first track; it does nothing when list is null.
     */
    void updateListAdapter(ListView list) {

        if (list != null) {
            PlaylistAdapter adapter;

            // The adapter is created once; later calls reuse it and only swap in the playlist and,
            // if bound by then, the cache service as status provider.
            if (this.getListAdapter() == null) {
                adapter = new PlaylistAdapter(this, playlist, audioCacheService);
                setListAdapter(adapter);

            } else {
                adapter = (PlaylistAdapter) this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setStatusProvider(audioCacheService);
                    }
                }
            }

            // Restores the first visible row and its pixel offset stored by savePlaybackState,
            // e.g. listIndex 5 with listTop -12 puts row 5 twelve pixels above the top edge; both
            // default to 0, the top of the list.
            SharedPreferences stickyPrefs = getPreferences(MODE_PRIVATE);
            if (stickyPrefs != null) {
                int listIndex = stickyPrefs.getInt("listIndex", 0);
                int listTop = stickyPrefs.getInt("listTop", 0);
                ListView view = getListView();
                view.setSelectionFromTop(listIndex, listTop);
            }

            // Track 0 starts only if the service is idle, or paused on another playlist, so a
            // running or paused session of this playlist is left alone. The flag stays set until
            // both the playlist and the service exist.
            if (pendingSelectionRestore == true) {
                if (playlist != null && audioService != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isIdle() || (audioService.isPaused() && !isThisPlaylist)) {
                        playTrack(0);
                    }
                    pendingSelectionRestore = false;
                }
            }
        }
    }

    /**
     * Applies the mode to both the service and the playlist so they agree, persists it, and shows
     * message as a short toast when it is non-empty.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Save the value
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app239381.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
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
    }

    /**
     * Keeps the text for the saved state and shows it in the track title view, which is looked up
     * lazily because playTrack and onStop reset the cached view to null.
     */
    void setStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        TextView textView = trackTitleView;
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Tells whether the cache holds a downloaded file for the given path.
     */
    boolean hasCachedFile(String path) {
        // False when the cache service is unbound or the path is empty; otherwise the cache
        // service maps the path to a local file and its existence decides the result.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Makes position the playlist's current index and asks the bound audio service to play it,
     * starting at the cache's bookmark when one is stored; without a service only the index
     * changes.
     */
    final void playTrack(int position) {

        // Play the selected track
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the list adapter, so an adapter must already be set before this
        // is called.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
            	// Handing the service this playlist first makes TRACK_INDEX refer to it.
            	audioService.setPlaylist(playlist);
            	audioService.setPlayerType(PLAYER_TYPE);
				audioService.setUserInitiated(true);
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svcIntent.putExtra("com.mivorio.dev137436.app239381.extra.TRACK_INDEX", position);
                
                // Start at bookmarked location, if available.
                if (audioCacheService != null) {
                    // A negative progress means no bookmark, so playback starts from the
                    // beginning; 0 or more is sent as SEEK_TO.
                    int pos = audioCacheService.getItemProgress(item.getUri());
                    if (pos >= 0) {
                        svcIntent.putExtra("com.mivorio.dev137436.app239381.extra.SEEK_TO", pos);
                    }
                }
                
                startService(svcIntent);

                // Cleared so setStatusText looks the title view up again.
                trackTitleView = null;

                // The play intent doubles as the bind intent; setting bindRequested keeps
                // bindAudioService from binding a second time.
                if (audioBound == false) {

                    // bind to the service
                    bindRequested = true;
                    bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);

                } 
            }
        }

    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track and player state.
     */
    void syncWithAudioService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.beginComparison();
                // When the service already holds this screen's playlist, the index search is
                // skipped; otherwise the new list must be the same playlist, or the method returns
                // without touching the service.
                if (!otherPlaylist.isSameAs(this.playlist)) {
                    if (!otherPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only if the new list has the same
                    // track there; otherwise the playing item is searched by identity and then by
                    // path, e.g. after a refresh that inserts an episode at the top, index 3
                    // becomes 4.
                    int pos = otherPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(pos), audioService.getCurrentItem())) {

                        // Try to locate the currently playing track
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            pos = newPlaylist.indexOf(audioItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfPath(audioItem.getUri());
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                // The new list takes over the service's player state so its rows show the same
                // playing or paused state.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }

            // Also reached when the service had no playlist at all, so the new list is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(PLAYER_TYPE);
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Builds a fresh playlist in MANUAL expand mode with repeat off and the current shuffle order,
     * and asks the manager service to expand it from the four track resource arrays and save the
     * result. PlaylistManagerReceiver handles PLAYLIST_EXPANDED and hides the spinner shown here.
     */
    final void expandPlaylist() {
        Intent svcIntent = new Intent("com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast7039_PlaylistManager.class);

        Playlist playlist = new PlaylistExpander(this).setPath("Podcast7039/podcast_playlist_239381_137436_7039")
                .setExpandMode(ExpandMode.MANUAL).setPlaybackOrder(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
                .setOwnerClassName("com.mivorio.dev137436.app239381.Podcast7039_Episode").build();

        // If the builder returns null, a toast explains and the list is redrawn with the playlist
        // already held.
        if (playlist != null) {

            // Published before the intent is sent; the receiver later reads the current playlist
            // back through getCurrentPlaylist.
            Podcast7039_PlaylistManager.setCurrentPlaylist(playlist);

            svcIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7039_track_files);
            svcIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7039_track_titles);
            svcIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7039_track_descriptions);
            svcIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7039_track_types);

            svcIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.FILENAME", "Podcast7039_playlist.json");
            svcIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(svcIntent);

            // Show progress indicator
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            // Revert to the current playlist
            updateListAdapter(getListView());
        }
    }

   /**
    * Uses the playlist's order first, then the service's, and SEQUENTIAL when neither exists.
    */
   final PlaybackOrder getShuffleMode() {
        PlaybackOrder mode;
        if (playlist != null) {
            mode = playlist.getPlaybackOrder();
        } else if (audioService != null) {
            mode = audioService.getPlaybackOrder();
        } else {
            mode = PlaybackOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Persists the list position and playback state so they can be restored in subsequent runs of
     * the program.
     */
    private void savePlaybackState() {

        // Save off playlist position
        int currentPos = getListView().getFirstVisiblePosition();
        // The first visible row's top edge is negative when the row is partly scrolled off, e.g.
        // -12; with no child views 0 is stored.
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        SharedPreferences stickyPrefs = getPreferences(MODE_PRIVATE);
        if (stickyPrefs != null) {
            SharedPreferences.Editor editor = stickyPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentPos);
                editor.putInt("listTop", top);
                // Player state and current track are stored only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the caller
                // continues.
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; receivers
     * and controls use it to decide whether to act on the service.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
  
    /**
     * Creates an Intent to share with someone what the user is listening to.
     */
    private Intent createShareIntent() {

    	String title = "";
        if (audioService != null && audioService.hasTrack()) { // Prefer what the audio service is playing

            String trackTitle = audioService.getNowPlayingText();
            // The service's now-playing text is used unless it is empty or the no_track
            // placeholder.
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                title = getString(R.string.listening_to, trackTitle);
            }
            
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                // The track path is appended after a space, or stands alone if no title text was
                // made.
                if (title != null && title.length() > 0) {
                    title += " ";
                }
                title += audioItem.getUri();
            }
        } else {
            // Otherwise use the playlist's current item, if any
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = buildTrackDescription(playlist.getCurrentItem());
            }
        }

        // With nothing known about a track, the share text names the app instead.
        if (title.length() == 0) {
            title = getString(R.string.listening_to, ActivityUtil.getAppTitle(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        return intent;
    }

    /**
     * Puts an indeterminate spinner in the refresh item; if the menu is not built yet, the request
     * is remembered so onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * Removes the spinner and clears any pending request, so a later menu build will not show it.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        showRefreshProgress = false;
    }

    /**
     * Publishes this screen's playlist as the manager's current one and asks the manager to write
     * it under the JSON file name.
     */
    final void savePlaylist() {
        Intent svcIntent = new Intent(
                "com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager.action.SAVE", null,
                this, Podcast7039_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev137436.app239381.PlaylistManager.extra.FILENAME", "Podcast7039_playlist.json");
        Podcast7039_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Binds to AudioService with the START action at most once per start; the two flags block a
     * second bind while bound or while a request is pending, and onStop resets them.
     */
    final void bindAudioService() {
        if (audioBound == false && bindRequested == false) {

            bindRequested = true;

            Intent svcIntent = new Intent(
                    "com.mivorio.dev137436.app239381.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // LifecycleHooks sees the back press before the default handling runs.
        LifecycleHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and starts its current index, or index 0
            // without a playlist; without a bound service the tap does nothing.
            if (id == R.id.play) {
                
            	// Start playback
                
                if (audioService != null) {
                	
                	audioService.setPlaylist(playlist);
                	audioService.setPlayerType(PLAYER_TYPE);
                	
                	Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svcIntent.putExtra("com.mivorio.dev137436.app239381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.mivorio.dev137436.app239381.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(svcIntent);
                    
                } 
                
            } else if (id == R.id.pause) {

                // Pause playback
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);

                } 

            } else if (id == R.id.stop) {

                // Stop playback
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);

                } 

            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the selection in this playlist moves and the list is redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    // Go to the previous track
                    Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svcIntent);

                } else {

                    if (playlist != null) {
                        // Move back in this playlist
                        playlist.selectPrevious();

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Go to the next track
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);

                } else {

                    if (playlist != null) {
                        // Advance the view in this playlist
                        playlist.selectNext(TrackAdvance.MANUAL);

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat_box) {
                // Each tap moves repeat one step around OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, e.g. from ONE_TRACK it goes to ALL_TRACKS with the repeating-all toast.
                RepeatMode currentMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                    	break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean consumed;
        // Entries carry the list position as item id, as onCreateContextMenu adds them, and the
        // group id selects the action; an id of -1 goes to the superclass.
        int pos = item.getItemId();
        if (pos != -1) {

            // Offset the menu item position by the list offset to get the
            // track position
            pos += listOffset;

            // Every case handled here counts as consumed even when its enable flag or a null check
            // skipped the action.
            switch (item.getGroupId()) {

                case ContextMenuGroup.RINGTONE:
                    if (ringtoneEnabled) {
                        setAsRingtoneOfType(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case ContextMenuGroup.NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setAsRingtoneOfType(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case ContextMenuGroup.ALARM_SOUND:
                    if (alarmEnabled) {
                        setAsRingtoneOfType(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case ContextMenuGroup.SHARE:
                    // Share this track
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String shareText = buildTrackDescription(audioItem);
                                // A track with no description text still gets a share text naming
                                // the app.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityUtil.getAppTitle(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case ContextMenuGroup.ABOUT_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // showDialog leads to onPrepareDialog, which starts the fetch for
                            // trackInfoItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case ContextMenuGroup.STOP:
                    // Stop playback
                    if (this.audioService != null) {
                        // Stop acts only on the row that is the current track of the playlist the
                        // service is playing; for other rows the entry does nothing.
                        boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isThisPlaylist && playlist.isCurrentIndex(pos) == true) {
                            audioService.setPlayerType(PLAYER_TYPE);
                            audioService.setUserInitiated(true);
                            Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;

                case ContextMenuGroup.PLAY:
                    playTrack(pos);
                    break;

                // Streaming goes through the same playTrack path as Play.
                case ContextMenuGroup.STREAM:
                    playTrack(pos);
                    break;

                case ContextMenuGroup.PAUSE:
                    if (this.audioService != null) {
                        boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause uses the same current-track test as Stop.
                        if (isThisPlaylist && playlist.isCurrentIndex(pos) == true) {
                            audioService.setPlayerType(PLAYER_TYPE);
                            audioService.setUserInitiated(true);
                            Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;

                case ContextMenuGroup.REWIND:
                    if (this.audioService != null && playlist != null) {
                        boolean updateList;
                        boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Rewinding the playing track seeks the service to 0 and clears its
                        // bookmark; for any other row only the bookmark is reset, which needs the
                        // cache service.
                        if (isThisPlaylist && playlist.isCurrentIndex(pos) == true) {
                            audioService.setPlayerType(PLAYER_TYPE);
                            audioService.setUserInitiated(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String trackPath = playlist.getItemUri(pos);
                                audioCacheService.setItemProgress(trackPath, 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            String trackPath = playlist.getItemUri(pos);
                            audioCacheService.setItemProgress(trackPath, 0);
                            updateList = true;
                        } else {
                            updateList = false;
                        }

                        // Rows are redrawn so the reset bookmark shows.
                        if (updateList) {
                            // Bookmark has been reset, so the adapter's state needs to be updated
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case ContextMenuGroup.MUST_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        // Live streams and items that are not downloadable are never downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {

                            // With the cache service bound the download starts directly; otherwise
                            // the service is started with a DOWNLOAD intent for the same path.
                            if (audioCacheService != null) {
                                // Download and play
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                // Start service
                                Intent svcIntent = new Intent(
                                        "com.mivorio.dev137436.app239381.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", audioItem.getUri());
                                // AudioCacheServiceReceiver starts playback when a DOWNLOADED or
                                // ALREADY_IN_CACHE broadcast carries AUTOPLAY set to true.
                                svcIntent.putExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", true);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                }

                case ContextMenuGroup.DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                // Start service
                                Intent svcIntent = new Intent(
                                        "com.mivorio.dev137436.app239381.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", audioItem.getUri());
                                // A plain download sets AUTOPLAY to false, so the cache receiver
                                // will not start playback.
                                svcIntent.putExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                }

                case ContextMenuGroup.CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound service; there is no intent path.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }

                case ContextMenuGroup.DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Deleting goes to the bound service, or to a started service through
                            // a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                // Start service
                                Intent svcIntent = new Intent(
                                        "com.mivorio.dev137436.app239381.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", audioItem.getUri());
                                startService(svcIntent);
                            }
                        }
                    }
                }
                    break;

                default:
                    // Unknown groups go to the superclass, whose answer is returned as is.
                    return super.onContextItemSelected(item);
            }
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ListView list;
        setContentView(R.layout.audio_list);

        // The theme is resolved only once, before the action bar is styled with it.
        if (themeId == -1) {
            themeId = ActivityUtil.getThemeId(this);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActivityUtil.setupActionBar(ab, false, actionBarHelper.lookup(this, "list"));
            ActivityUtil.applyTheme(this, ab, themeId);
        }

        list = this.getListView();
        // Registering the list makes long presses call onCreateContextMenu.
        registerForContextMenu(list);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.podcast7039_background_image);
        }
        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            // The color is ARGB, so the 0x7F alpha byte leaves the frosting about half transparent
            // over the background image.
            view.setBackgroundColor(0x7F333333);
        }

        boolean needTrackInfo = false;

        // Restores track info and refresh state written by onSaveInstanceState; a non-null
        // trackInfoItem means a fetch was in progress and is noted in needTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACKINFO_SCROLL, 0);

            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean(BUNDLE_KEY_LOAD_IN_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_IS_EXPANDABLE);
        }

        // Autostart of the first track is off unless set later.
        pendingSelectionRestore = false;

        // If the manager is idle, the playlist is either loaded from its saved file (expandable
        // resources) or built right here; if the manager is busy, its result will arrive by
        // broadcast, so only the flags and the spinner are set.
        if (Podcast7039_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // See if the playlist is loadable - otherwise expand it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7039_track_types, R.array.Podcast7039_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist is only accepted when no track info is being shown or fetched
                boolean useCache = !showingTrackInfo && !needTrackInfo;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; otherwise 0 is passed as the
                // maximum age.
                loadPlaylistIfStale(useCache ? 1000 * 60 * 60 * 24 : 0);

            } else {
                // Non-expandable resources are turned into the playlist directly, so the list
                // shows without waiting for any broadcast.
                Playlist playlist = new PlaylistExpander(this).setPath("Podcast7039/podcast_playlist_239381_137436_7039")
                        .setTrackResources(this, R.array.Podcast7039_track_files, R.array.Podcast7039_track_titles,
                                R.array.Podcast7039_track_descriptions, R.array.Podcast7039_track_types)
                        .setExpandMode(ExpandMode.MANUAL).setPlaybackOrder(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
                        .setOwnerClassName("com.mivorio.dev137436.app239381.Podcast7039_Episode").build();
                this.playlist = playlist;

                updateListAdapter(list);
            }
        } else {

            // After recreation the flags came from the bundle; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                // See if the playlist is loadable - otherwise expand it.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7039_track_types, R.array.Podcast7039_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion in progress shows the spinner, not a load.
            if (Podcast7039_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ScreenHelper.init(this);
        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo _menuInfo) {
        super.onCreateContextMenu(menu, view, _menuInfo);
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) _menuInfo;

        AudioItem audioItem;
        // Entries store menuInfo.position as item id and onContextItemSelected adds listOffset
        // itself, so the offset is applied once on each side.
        int pos = menuInfo.position;
        // Adjust the position by the list offset
        pos += listOffset;

        // Without a playlist or for an invalid index the menu gets no entries.
        if (playlist != null && playlist.isValidIndex(pos)) {
            audioItem = playlist.getItem(pos);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Play, download and delete entries all need the bound cache service; without it only
            // Share can appear.
            if (audioCacheService != null) {

                // Branch for remote downloadable tracks not yet downloaded; the else branch covers
                // local, non-downloadable or already downloaded tracks.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal()
                        && audioCacheService.isItemDownloaded(audioItem.getUri()) == false) {

                    if (downloadMenuEnabled) {
                        boolean enabled = false;

                        String path = audioItem.getUri();
                        if (audioCacheService != null) {
                            CacheState state = audioCacheService.getItemStatus(path);
                            // Download entries appear only when the item is not queued,
                            // downloading, downloaded or playing; download-and-play is also hidden
                            // while it streams.
                            if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
                                    && state != CacheState.PLAYING) {
                                enabled = true;
                            }
                        }

                        if (enabled) {
                            if (audioCacheService.getItemStatus(audioItem.getUri()) != CacheState.STREAMING) {
                                menu.add(ContextMenuGroup.MUST_DOWNLOAD, menuInfo.position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ContextMenuGroup.DOWNLOAD, menuInfo.position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean enabled = false;

                    String path = audioItem.getUri();
                    if (audioCacheService != null) {
                        CacheState state = audioCacheService.getItemStatus(path);
                        // Cancel is offered only during an active download.
                        if (state == CacheState.DOWNLOADING) {
                            enabled = true;
                        }
                    }

                    if (enabled) {
                        // Add a cancel option
                        menu.add(ContextMenuGroup.CANCEL_DOWNLOAD, menuInfo.position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    enabled = false;

                    path = audioItem.getUri();
                    if (audioCacheService != null) {
                        CacheState state = audioCacheService.getItemStatus(path);
                        // Stream is offered only when the item is neither streaming, downloading,
                        // downloaded nor playing.
                        if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
                                && state != CacheState.PLAYING) {
                            enabled = true;
                        }
                    }

                    if (enabled) {
                        // Add a stream option
                        menu.add(ContextMenuGroup.STREAM, menuInfo.position, 0, R.string.audio_context_menu_stream);
                    }

                    // canControl uses the same test as onContextItemSelected, so an entry shown
                    // here is acted on there.
                    boolean isThisPlaylist = this.audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canControl = isThisPlaylist && playlist.isCurrentIndex(pos) == true; // Only the current track of the
                                                                                               // active playlist can be controlled.

                    if (canControl && audioService.isPlaying()) {
                        menu.add(ContextMenuGroup.PAUSE, menuInfo.position, 0, R.string.audio_context_menu_pause);
                    }
                    if (canControl && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(ContextMenuGroup.STOP, menuInfo.position, 0, R.string.audio_context_menu_stop);
                        // For the controlled track, rewind depends on the service's live position;
                        // for other rows it depends on a stored bookmark above 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(ContextMenuGroup.REWIND, menuInfo.position, 0, R.string.audio_context_menu_rewind);
                        }

                    } else {
                        if (audioCacheService.getItemProgress(audioItem.getUri()) > 0) {
                            menu.add(ContextMenuGroup.REWIND, menuInfo.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                } else {

                    boolean isThisPlaylist = this.audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canControl = isThisPlaylist && playlist.isCurrentIndex(pos) == true; // Only the current track of the
                                                                                               // active playlist can be controlled.

                    PlayerState state = playlist.getState();
                    // Play is offered unless this row is the controlled track and already Playing;
                    // e.g. a paused current track shows Play, Stop and, past position 0, Rewind.
                    if (canControl == false || state != PlayerState.Playing) {
                        menu.add(ContextMenuGroup.PLAY, menuInfo.position, 0, R.string.audio_context_menu_play);
                    }

                    if (canControl) {
                        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                            menu.add(ContextMenuGroup.PAUSE, menuInfo.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != PlayerState.Stopped) {
                            menu.add(ContextMenuGroup.STOP, menuInfo.position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(ContextMenuGroup.REWIND, menuInfo.position, 0, R.string.audio_context_menu_rewind);
                        }

                    } else {
                        if (audioCacheService.getItemProgress(audioItem.getUri()) > 0) {
                            menu.add(ContextMenuGroup.REWIND, menuInfo.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when a downloaded copy exists.
                    if (audioItem != null && audioCacheService.isItemDownloaded(audioItem.getUri()) == true) {
                        menu.add(ContextMenuGroup.DELETE, menuInfo.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(ContextMenuGroup.SHARE, menuInfo.position, 0, R.string.audio_context_menu_share);
            }

        }

    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        // Three dialogs: about, the track info view, and a progress dialog shown while details are
        // fetched; their listeners receive this activity.
        switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ClickFlagListener(this))
                        .setOnCancelListener(new CancelFlagListener(this)).create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog gettingTrackInfoDlg = new ProgressDialog(this);
                dialog = gettingTrackInfoDlg;
                gettingTrackInfoDlg.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDlg.setIndeterminate(true);
                gettingTrackInfoDlg.setOnCancelListener(new CancelTaskListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share provider gets an intent built by createShareIntent when the menu is built;
        // when menu sharing is off, the item is removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) menuItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActivityUtil.addCommonMenuItems(inflater, menu, true);

        // The refresh item exists only when a refresh action is needed; keeping its reference lets
        // a pending spinner request be applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        LifecycleHooks.onDestroy(this);
        super.onDestroy();

        AudioService audioService = this.audioService;

        // A running track info task is cancelled, since its callback holds this activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;

        // Release resources
        if (backgroundImage != null) {
            // Clearing both drawables releases the background image along with the view reference.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }

    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id) {

        // A tap opens the episode screen for that track; the playlist is published first so the
        // episode screen can read it, and CLEAR_TOP brings an existing episode screen forward
        // instead of stacking another.
        int pos = position + listOffset;

        if (pos >= 0) {

            Intent intent = new Intent(this, Podcast7039_Episode.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", pos);
            Podcast7039_PlaylistManager.setCurrentPlaylist(this.playlist);
            Runnable runnable = new IntentLaunchRunnable(this, intent);
            // LifecycleHooks decides when the launch runnable runs.
            LifecycleHooks.runAction(this, runnable);
        }

        super.onListItemClick(list, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                consumed = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(Podcast7039.this, PodcastPreferences.class));
                consumed = true;
                break;

            // Scroll position and player state are saved before expanding, so the rebuilt list can
            // restore them through updateListAdapter.
            case R.id.refresh:
                // Refresh the playlist
                savePlaybackState();
                expandPlaylist();
                consumed = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                consumed = true;
                break;

            // The shuffle items are not consumed here, so they fall through to
            // ActivityUtil.handleMenuItem and then the superclass.
            case R.id.shuffle_mode_on:
                break;

            case R.id.shuffle_mode_off:
                break;

            // Repeat items change nothing without a playlist and then fall through unconsumed.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                {
                    // Repeats the visibility test of onPrepareOptionsMenu; if it fails anyway, a
                    // toast is shown instead of opening the episode screen.
                    boolean isThisPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (!isThisPlaylist || trackIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, Podcast7039_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast7039_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                    }
                }
                consumed = true;
                break;
        }

        // Items not handled above go to the shared handler, then to the superclass.
        if (consumed == false) {

            consumed = ActivityUtil.handleMenuItem(this, item);

            if (consumed == false) {
                consumed = super.onOptionsItemSelected(item);
            }
        }

        return consumed;
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();

        // The list position is saved on every pause, so a later updateListAdapter can restore it
        // even after the process ends.
        savePlaybackState();

        retainingInstance = false;

    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before each showing: the info dialog takes its texts from the trackInfo fields, and
        // the progress dialog starts the fetch.
        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo) {
                if (this.trackInfoView != null) {

                    TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional field's heading, divider and text are shown together when it
                    // has text, and all set to GONE, taking no space, otherwise.
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }

                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, once the description
                            // has its height; ScrollToRunnable gets this activity, which holds
                            // trackInfoScrollY.
                            ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollToRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }

                    }

                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The task type depends on the track: live streams are queried remotely, asset files
            // through an asset file descriptor, and other files by path; all report to the same
            // TrackInfoLoadedCallback.
            if (trackInfoItem != null) {
                final AudioItem gettingTrackInfo = trackInfoItem;

                if (gettingTrackInfo.getTrackType().isLiveStream()) {
                    trackInfoItem = gettingTrackInfo;

                    TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(Podcast7039.this, gettingTrackInfo);
                    RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
                    trackInfoTask = remoteTrackInfoTask;
                    remoteTrackInfoTask.execute(gettingTrackInfo.getUri());

                } else { // It's a file
                    trackInfoItem = gettingTrackInfo;
                    TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(Podcast7039.this, gettingTrackInfo);

                    if (gettingTrackInfo.isAsset()) {
                        // It's an asset file
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTrackInfoTask;
                        try {

                            String name = gettingTrackInfo.getUri();

                            // Asset names are relative to the playlist's folder when it has one,
                            // e.g. folder f and name a.mp3 open f/a.mp3.
                            String folder = playlist.getFolder();
                            if (folder != null && !"".equals(folder)) {
                                // Has a sync folder
                                name = folder + "/" + name;
                            }

                            assetTrackInfoTask.execute(getAssets().openFd(name));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // TrackInfoRunnable is posted rather than run, so it runs after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoRunnable(this, gettingTrackInfo));
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(callback);
                        trackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(gettingTrackInfo.getUri());
                    }
                }
            } else {
                // Without an item to fetch, the error runnable is posted in the same way.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
        // The go-to-current-track item is visible only while the service plays this playlist and
        // it has a current index.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean isThisPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            boolean can = isThisPlaylist && trackIndex != -1;
            menuItem.setVisible(can);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Continue with the playlist according to the manager's last status
        if (playlistExpandable) {
            LifecycleHooks.onRestart();
            // After EXPANDED the playlist is expanded again, and after SAVED it is loaded if no
            // more than a day old; other statuses leave it unchanged.
            PlaylistStatus status = Podcast7039_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, when it is applied to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            ListView list = getListView();
            // Applied once and then cleared, so a later resume does not jump back.
            list.onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; the next pause clears it
        // again.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is kept in the field as well as in the bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the open dialog's scroll view; otherwise no scroll value
        // is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACKINFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_KEY_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
        // A visible or pending spinner is stored so it reappears after recreation.
        outState.putBoolean(BUNDLE_KEY_LOAD_IN_PROGRESS, showRefreshProgress);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHooks.onStart(this);

        ActivityUtil.refreshTheme(this.getSupportActionBar(), themeId);

        playMode = PodcastPreferences.readPlayMode(this);

        // Both services are bound here and released in onStop; the flags guard against binding
        // twice.
        bindAudioService();

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            // bind to the cache service
            bindService(new Intent("com.mivorio.dev137436.app239381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already, with all its actions on one
        // filter; onStop unregisters and nulls them, so each start and stop pair stays balanced.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239381.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast7039$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Podcast7039$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app239381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Podcast7039$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Podcast7039$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved only for expandable playlists and only if the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Podcast7039_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // Unbinding also happens when a bind is only pending, since bindService was called either
        // way.
        if (audioBound || bindRequested) {
            unbindService(playerConnection);
            audioBound = false;
            bindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            // The adapter drops the cache service, which is unbound next; the cast picks the
            // AudioTrackInfo overload.
            adapter.setStatusProvider((AudioTrackInfo) null);
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        // setStatusText looks the title view up again, and a null seek bar makes position
        // broadcasts skip their update.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is removed, since the manager's result will not reach this stopped screen.
        hideRefreshProgress();

        LifecycleHooks.onStop(this);

    }

    /**
     * Blink phase of the current-time view: true shows it, false hides it.
     */
    boolean blinkVisible;

    // Accessors used by the receiver, connection and callback classes.

    static void setCurrentTime(Podcast7039 podcast, String time) {
        // Sets the current-time label for helper classes, looking it up lazily in the same way the
        // position receiver does.
        if (podcast.timeCurrentView == null) {
            podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
        }
        if (podcast.timeCurrentView != null) {
            podcast.timeCurrentView.setText(time);
        }
    }

    /**
     * The current time blinks while the service is paused.
     */
    static void blinkTimeWhilePaused(Podcast7039 podcast) {
        // Otherwise the call does nothing.
        if (podcast.audioService != null && podcast.audioService.isPaused()) {
            podcast.statusBlinker.start();
        }
    }

    /**
     * Dialog ids for showDialog; DIALOG_ABOUT is 0, so all three must stay distinct.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Player type sent with play requests and set on the service whenever it receives this
     * screen's playlist.
     */
    static final int PLAYER_TYPE = 2;

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACKINFO_SCROLL = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_LOAD_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Context menu group ids.
     */
    static final class ContextMenuGroup {

        /**
         * The group id tells onContextItemSelected which action an entry stands for, while the
         * item id carries the list position, so each value must differ from the others.
         */
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int ABOUT_TRACK = 6;
        static final int MUST_DOWNLOAD = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int STREAM = 14;
        static final int PLAY = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int REWIND = 18;
        static final int DELETE = 19;

        /**
         * Private constructor: only the constants are used.
         */
        private ContextMenuGroup() {
        }
    }

}
