/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast whose action is one of the BROADCAST_ constants.
 * onHandleIntent dispatches by action to loadPlaylist, the inline expand step or savePlaylist.
 * Each step records its progress through setStatus, which updates the status field and persists it
 * in private shared preferences, so other components can query it through readStatus and the is...
 * helpers. A successful load or expand is kept in a static field that later EXPAND and SAVE
 * requests read, so those need a current playlist first. CANCEL is acted on in onStartCommand,
 * before the queue reaches it, by setting a flag and cancelling any file or expander task the
 * instance holds.
 */
package com.mivorio.dev137436.app239381;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast7039_PlaylistManager extends IntentService {
	
	/**
	 * Preference file that holds only the persisted status; its name differs from the radio
	 * manager's, so the two statuses are stored apart.
	 */
	private static final String PREF_NAME = "com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";
	private static final String PKG = "com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager";
	private static final String ACTION_BASE = PKG + ".action.";

	public static final String ACTION_LOAD =
		ACTION_BASE + "LOAD";	

	public static final String ACTION_SAVE =
		ACTION_BASE + "SAVE";
	
	public static final String ACTION_EXPAND =
		ACTION_BASE + "EXPAND";
	
	public static final String ACTION_CANCEL =
		ACTION_BASE + "CANCEL";

	private static final String BROADCAST_BASE = PKG + ".broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_BASE + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_BASE + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_BASE + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR =
			BROADCAST_BASE + "ERROR";	
	
	private static final String EXTRA_BASE = "com.mivorio.dev137436.app239381.PlaylistManager.extra.";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_BASE + "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILENAME =
		EXTRA_BASE + "FILENAME";

	public static final String EXTRA_FILES_RES_ID =
		EXTRA_BASE + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_BASE + "TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID =	EXTRA_BASE + "PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";	
	
	/**
	 * Default age limit for LOAD when the intent carries no EXTRA_MAX_AGE_MILLISECS: 86,400,000 ms
	 * = 1000 × 60 × 60 × 24, one day.
	 */
	private static final long CACHE_VALID_MILLISECS = 86400000L;
	
	/**
	 * Static, so it is shared by every instance of this service and by callers in the same
	 * process; successful LOAD and EXPAND set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * touch them while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted value rather than the field, so any component can ask without holding
	 * this service. A missing key yields UNKNOWN; a stored name goes back through valueOf, which
	 * throws IllegalArgumentException for a name that matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, ContextWrapper.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(PREF_STATUS_KEY)) {
			String status = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == readStatus(cw);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return 
				(PlaylistStatus.SAVING == status) || 
				(PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return 
				(PlaylistStatus.LOADING == status) || 
				(PlaylistStatus.EXPANDING == status);
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast7039_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Podcast7039_PlaylistManager() {
		super("Podcast7039_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, the file task is left alone. Otherwise a read or parse still in
		// progress is marked CANCELLED, and an expander still preparing or expanding is cancelled.
		if (PlaylistStatus.SAVING != status) {
			if ((playlistFile != null) && (playlistFile.isReading() || playlistFile.isParsing())) {
				// Data loading/parsing is in progress. Cancel it.
				playlistFile.state = TaskState.CANCELLED;
			}
		}		
		if ((playlistExpander != null) && (playlistExpander.isPreparing() || playlistExpander.isExpanding())) {
			// Expanding is in progress. Cancel it.
			playlistExpander.cancel();					
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxCacheAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, CACHE_VALID_MILLISECS);
				// A null or empty filename skips reading and ends in ERROR_LOADING; with a null
				// name the error broadcast carries no filename extra.
				if ((null != filename) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxCacheAgeMillis);
					// Cancellation outranks the load result. The instance flag, a cancelled file
					// task, or an expander cancelled during an earlier EXPAND in this instance
					// each give CANCELLED_LOADING even when a playlist was read. cancelled is set
					// only in onStartCommand and is not cleared in this class, so every later LOAD
					// in this instance ends here too.
					if (cancelled ||
							((playlistFile != null) && playlistFile.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						final boolean playlistLoaded = (null != playlist);
						if (playlistLoaded) {
							if (null != playlist) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast goes out, so
								// receivers that call getCurrentPlaylist see it.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);							
							}
						} else {
							// EXTRA_STATUS tells receivers why nothing was loaded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				// Captured before expanding so that later error broadcasts can name the playlist;
				// it stays null only when there is no current playlist.
				String playlistId = null;
				if (null != playlist) {
					playlistId = playlist.getId();
					// A missing resource-id extra defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING. Only an empty name or
					// an absent or false boolean extra skips the save.
					boolean saveAfterExpanding = (!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// Checked before any resources are read, so a CANCEL that arrived while
					// earlier intents were running stops the expander from ever being created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						// Reported once; nothing below applies.
						return;
					} else if (null != playlist) {
						Resources res = getResources();
						if (null != res) {
							// Stored in the field before building, so onStartCommand and onDestroy
							// can cancel it while build runs on this thread.
							playlistExpander = 
									new PlaylistExpander(playlist.getId(), playlist.getTitle());
							if (null != playlistExpander) {
								String[] fixedTitles = 
										res.getStringArray(filesResId);
								String[] variableTitles =
										res.getStringArray(titlesResId);						
								String[] descriptions =
										res.getStringArray(descrResId);
								String[] trackTypes =
										res.getStringArray(trackTypesResId);
								// Copies the current playlist's description, author, image and
								// category into the expander, adds tracks from the four resource
								// arrays, and builds the new playlist; a null result falls through
								// to ERROR_EXPANDING below.
								newPlaylist =
										playlistExpander.description(playlist.getDescription()).
												with(playlist.getAuthor()).with(playlist.getImage()).
												with(playlist.getCategory()).tracks(fixedTitles, variableTitles,
													descriptions, trackTypes).build();
							}
						}				
					}
					// The expander's own cancel state is tested before the result, so a playlist
					// built after a CANCEL is dropped and never becomes current.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != newPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != newPlaylist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, the new playlist replaces the current one before
							// receivers are told.
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or ERROR, and status moves
						// EXPANDED → SAVING → SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist, for example when no LOAD has succeeded yet: the error
					// broadcast has neither a filename nor a playlist-id extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever playlist is current; a null playlist or a null or empty
				// filename ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// It will be done in onStartCommand() for immediate processing
				// of cancellation requests. 
			}			
		}
	}	
	
	/**
	 * Runs on the main thread for each incoming intent before it is queued. stopSelf() without a
	 * start id asks the service to stop, which leads to onDestroy. super still queues the CANCEL
	 * intent, and onHandleIntent then ignores it.
	 */
	@Override	
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Setting the flag before the Intent queue is processed 
		// allows one to respond to cancellation requests faster.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * EXTRA_STATUS takes the current status field, so callers set the failure status before
	 * calling; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The field is set first, so broadcasts built right afterwards carry the new value. commit
	 * writes synchronously, so a readStatus call made after this returns sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
				getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS_KEY, status.name());
				editor.commit();
			}			
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxCacheAgeMillis) {
		Playlist result = null;
		playlistFile = new PlaylistFile();
		if (null != playlistFile) {
			try {
				// The clock is read before the file, so time spent reading does not count toward
				// the age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = currentTimeMillis - playlistFile.timestamp;
					// Age is now minus the stored timestamp. Example with a limit of 86,400,000: a
					// file 90,000,000 ms old is STALE and yields null, while one 3,600,000 ms old
					// is FRESH and is converted. A negative age, meaning a timestamp in the
					// future, is also STALE. A limit of 0 or less turns off the age test.
					if ((maxCacheAgeMillis > 0) && ((age < 0) || (age > maxCacheAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}				
				// A failed read never enters the branch above, so without this check status would
				// stay LOADING; a read that was cancelled but not failed keeps LOADING until
				// onHandleIntent sets CANCELLED_LOADING.
				if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file maps to NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// ok becomes true only when write returns without an IOException. A null playlist, a null
		// or empty filename, or a failed write all give ERROR_SAVING and an error broadcast, with
		// the filename attached only if it is non-null.
		boolean ok = false;
		if ((null != playlistToSave) && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means onDestroy and onStartCommand now see this writer rather
			// than the last reader.
			playlistFile = new PlaylistFile(playlistToSave);
			if (null != playlistFile) {
				try {
					playlistFile.write(this, filename);
					ok = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (ok) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
}
