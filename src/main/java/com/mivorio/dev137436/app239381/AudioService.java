package com.mivorio.dev137436.app239381;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the playlist the screens hand it, through android.media.MediaPlayer, as the
 * ...audio.action.* intents say, and announces its state with the ...broadcast.* intents. An
 * episode that the cache holds plays from its file; other remote items stream. The current index
 * and player state are kept in the playlist too, where the screens read them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "AudioService";
    private static final String PKG = "com.mivorio.dev137436.app239381";
    static final String ACTION_START = PKG + ".audio.action.START";
    static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
    static final String ACTION_STOP = PKG + ".audio.action.STOP";
    static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";
    private static final String EXTRA = PKG + ".extra.";
    private static final String BROADCAST = PKG + ".broadcast.";

    PlayerState playerState = PlayerState.Stopped;
    private Playlist playlist;
    private int playerType;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private int currentIndex = -1;
    /**
     * Where playback starts once the player is prepared; 0 for the start.
     */
    private int pendingSeek;
    private boolean autoAdvance = true;
    private boolean cacheAvailable = true;
    private boolean userInitiated;
    private boolean resumePending;
    private boolean debug;
    private AudioCacheService cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = (AudioCacheService) ((ServiceBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(PKG + ".AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", currentIndex);
            int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
            if (playerState == PlayerState.Paused && index == currentIndex && isCurrentInPlaylist()) {
                resume(seekTo);
            } else if ((!isPlaying() && playerState != PlayerState.Preparing) || index != currentIndex || !isCurrentInPlaylist()) {
                play(index, Math.max(seekTo, 0));
            } else if (seekTo >= 0) {
                seekTo(seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (playerState == PlayerState.Playing) {
                player.pause();
                cacheState(CacheState.PAUSED, getPosition());
                setState(PlayerState.Paused);
                broadcastPosition(getPosition());
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.selectNext(TrackAdvance.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.selectPrevious()) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    private boolean isCurrentInPlaylist() {
        return playlist != null && AudioItem.isSameTrack(playlist.getItem(currentIndex), currentItem);
    }

    private void play(int index, int seekTo) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (player != null) {
            cacheState(CacheState.STOPPED, getPosition());
        }
        release();
        currentIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
        } catch (IOException e) {
            e.printStackTrace();
            fail(e.getMessage());
            return;
        }
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    /**
     * The cached file when the cache holds the item, else assets, resources and local files from
     * the app, and everything else streamed from its URI.
     */
    private void setDataSource(AudioItem item) throws IOException {
        String uri = item.getUri();
        streaming = false;
        if (cacheAvailable && cache != null && cache.isItemDownloaded(uri)) {
            player.setDataSource(cache.getItemPath(uri));
        } else if (item.isAsset() || item.isResource()) {
            AssetFileDescriptor afd = item.isAsset()
                    ? getAssets().openFd(playlist.getFolder().length() > 0 ? playlist.getFolder() + "/" + uri : uri)
                    : getResources().openRawResourceFd(getResources().getIdentifier(uri, "raw", getPackageName()));
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } else {
            streaming = !item.isLocal();
            player.setDataSource(uri);
        }
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        mediaPlayer.start();
        cacheState(streaming ? CacheState.STREAMING : CacheState.PLAYING, -1);
        setState(PlayerState.Playing);
        if (pendingSeek > 0) {
            broadcastPosition(pendingSeek);
        }
    }

    /**
     * Moves on by the repeat mode and playback order, or stops after the last track. The track
     * that ended starts from the beginning next time.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        cacheState(CacheState.STOPPED, 0);
        release();
        if (autoAdvance && playlist != null && playlist.selectNext(TrackAdvance.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        return true;
    }

    private void fail(String message) {
        release();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void resume(int seekTo) {
        if (seekTo >= 0) {
            player.seekTo(seekTo);
        }
        player.start();
        cacheState(streaming ? CacheState.STREAMING : CacheState.PLAYING, -1);
        setState(PlayerState.Playing);
    }

    private void stop() {
        if (player != null) {
            cacheState(CacheState.STOPPED, getPosition());
            player.stop();
            release();
        }
        setState(PlayerState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Keeps the cache entry of the episode it plays in line with the player, so that the screens
     * show its state and the next Play starts where it paused or stopped; a negative position
     * keeps the stored one. Live streams and local items stay out of the cache.
     */
    private void cacheState(CacheState state, int position) {
        if (cache == null || currentItem == null || !currentItem.isDownloadable()) {
            return;
        }
        if (position >= 0) {
            cache.setItemProgressStatus(currentItem.getUri(), position, state);
        } else {
            cache.setItemStatus(currentItem.getUri(), state);
        }
    }

    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        if (debug) {
            Log.d(TAG, state + " " + getNowPlayingText());
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcast(intent);
    }

    /**
     * A seek completes later, so the position is the one asked for.
     */
    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position)
                .putExtra(EXTRA + "FILE", getCurrentItem().getUri()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist's current index becomes the service's: the screens set it to the playing
     * item's place in the playlist they hand over.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            currentIndex = playlist.getCurrentIndex();
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * Which screen's player drives the service; it travels with STATE_CHANGED.
     */
    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public PlaybackOrder getPlaybackOrder() {
        return (playlist != null) ? playlist.getPlaybackOrder() : PlaybackOrder.SEQUENTIAL;
    }

    /**
     * With false, a track that ends stops the player instead of moving on.
     */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    /**
     * With false, cached episodes stream like the others.
     */
    public void setCacheAvailable(boolean cacheAvailable) {
        this.cacheAvailable = cacheAvailable;
    }

    /**
     * Whether the last command came from the user. Recorded for the screens; nothing reads it yet.
     */
    public void setUserInitiated(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }

    /**
     * Whether playback waits to resume. Recorded for the screens; nothing reads it yet.
     */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    /**
     * With true, state changes are logged.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /**
     * AudioItem.empty() before anything played.
     */
    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The item's title, or no_track.
     */
    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.getTitle() : getString(R.string.no_track);
    }

    /**
     * In milliseconds; -1 without a prepared player.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; 0 without a prepared player.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            pendingSeek = position;
        }
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * Nothing has played yet.
     */
    public boolean isIdle() {
        return currentItem == null;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The current item comes from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean isPlayingLocal() {
        return isPlaying() && !streaming;
    }
}
