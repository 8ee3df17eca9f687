/*
 * Tests AudioService by sending start intents to it, with each ShadowMediaPlayer it creates
 * recorded in players. setUp records five player broadcasts in arrival order and binds the
 * service. It then gives the service a three-track playlist and sets player type 2. send adds the
 * optional TRACK_INDEX and SEEK_TO extras, starts the service and idles the host. events turns the
 * broadcasts into short names so that whole sequences can be compared. Tests that need the cache
 * reach AudioCacheService through host.service.
 */
package com.mivorio.dev137436.app239381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stub.StandInServer;

/**
 * AudioService bound and driven through its intents, with Robolectric's media player as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.mivorio.dev137436.app239381.";
    /**
     * A prefix only: each track appends its number and ".wav".
     */
    private static final String EPISODE = "http://localhost:17039/podcast/episode";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private List<Intent> broadcasts;
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        broadcasts = host.broadcasts(PKG + "broadcast.STATE_CHANGED", PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                PKG + "broadcast.POSITION_CHANGED", PKG + "broadcast.TRACK_CHANGED", PKG + "broadcast.ERROR");
        // The listener is set before the bind, so every player the service creates is counted.
        // pauseThenPlayResumesWhereItPaused relies on this when it checks that a resume reuses one
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        context.bindService(new Intent(AudioService.ACTION_START, null, context, AudioService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.idle();
        // The uris are listed in reverse, so index 0 is episode3 "Three", index 1 is episode2
        // "Two", and index 2 is episode1 "One".
        playlist = new PlaylistExpander("Podcast7039/test", null)
                .tracks(new String[] {EPISODE + "3.wav", EPISODE + "2.wav", EPISODE + "1.wav"},
                        new String[] {"Three", "Two", "One"}, new String[] {"", "", ""},
                        new String[] {"REMOTE_AUDIO", "REMOTE_AUDIO", "REMOTE_AUDIO"}).build();
        service.setPlaylist(playlist);
        // The value 2 comes back as the PLAYER_TYPE extra of the STATE_CHANGED broadcast.
        service.setPlayerType(2);
    }

    private void send(String action, Integer index, Integer seekTo) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index != null) {
            intent.putExtra(PKG + "extra.TRACK_INDEX", index);
        }
        if (seekTo != null) {
            intent.putExtra(PKG + "extra.SEEK_TO", seekTo);
        }
        context.startService(intent);
        host.idle();
    }

    private List<String> events() {
        List<String> events = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Strips the package and "broadcast." prefix; for example, the full TRACK_CHANGED
            // action becomes "TRACK_CHANGED".
            String name = intent.getAction().substring((PKG + "broadcast.").length());
            // A state change is named by its STATE value, such as "Playing". A track change gets
            // its index appended, such as "TRACK_CHANGED 1". A text change is named by the text
            // itself. POSITION_CHANGED and ERROR keep their names.
            if (name.equals("STATE_CHANGED")) {
                name = intent.getStringExtra(PKG + "extra.STATE");
            } else if (name.equals("TRACK_CHANGED")) {
                name += " " + intent.getIntExtra(PKG + "extra.TRACK_INDEX", -1);
            } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                name = intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT");
            }
            events.add(name);
        }
        return events;
    }

    @Test
    public void playOfAnIndexPreparesThenPlaysIt() {
        send(AudioService.ACTION_PLAY, 1, null);

        // Playing index 1 must broadcast in exactly this order.
        assertEquals(List.of("Preparing", "TRACK_CHANGED 1", "Two", "Playing"), events());
        assertEquals(1, service.getCurrentIndex());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlayerState.Playing, playlist.getState());
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertEquals(AppHost.MEDIA_DURATION, service.getDuration());
        // Index 3 is the fourth event, the "Playing" state change, which carries the player type
        // and the current item.
        Intent stateChanged = broadcasts.get(3);
        assertEquals(2, stateChanged.getIntExtra(PKG + "extra.PLAYER_TYPE", 0));
        assertEquals(EPISODE + "2.wav", ((AudioItem) stateChanged.getParcelableExtra(PKG + "extra.CURRENT_ITEM")).getUri());
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        send(AudioService.ACTION_PLAY, 0, null);
        // Position counts only playing time: 5000 ms before the pause stays 5000 through the 3000
        // ms paused. Playing again adds 2000, giving 7000.
        host.elapse(5000);
        send(AudioService.ACTION_PAUSE, null, null);
        host.elapse(3000);

        assertTrue(service.isPaused());
        assertEquals(5000, service.getPosition());

        send(AudioService.ACTION_PLAY, 0, null);
        host.elapse(2000);

        assertTrue(service.isPlaying());
        assertEquals(7000, service.getPosition());
        // A single player shows that the resume reused the paused player rather than creating
        // another.
        assertEquals(1, players.size());
    }

    @Test
    public void stopStopsThePlayer() {
        send(AudioService.ACTION_PLAY, 0, null);
        send(AudioService.ACTION_STOP, null, null);

        assertTrue(service.isStopped());
        assertEquals(PlayerState.Stopped, playlist.getState());
        // Once stopped, the service reports position -1, and the shadow player has reached END.
        assertEquals(-1, service.getPosition());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void seekToMovesThePosition() {
        // The SEEK_TO extra makes index 2 start at 20000 ms.
        send(AudioService.ACTION_PLAY, 2, 20000);
        assertEquals(20000, service.getPosition());

        service.seekTo(30000);
        host.idle();

        assertEquals(30000, service.getPosition());
        // The last broadcast is the position change. It names the new position and the file at
        // index 2, which is episode1.
        Intent moved = broadcasts.get(broadcasts.size() - 1);
        assertEquals(30000, moved.getIntExtra(PKG + "extra.SEEK_POSITION", 0));
        assertEquals(EPISODE + "1.wav", moved.getStringExtra(PKG + "extra.FILE"));
    }

    @Test
    public void nextAndPreviousMoveEvenInRepeatOne() {
        // Even in ONE_TRACK mode, next and previous move the index, from 0 to 1 and back to 0.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(AudioService.ACTION_PLAY, 0, null);

        send(service.getNextAction(), null, null);
        assertEquals(1, service.getCurrentIndex());
        send(service.getPreviousAction(), null, null);
        assertEquals(0, service.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionAdvancesByTheRepeatMode() {
        send(AudioService.ACTION_PLAY, 1, null);
        // 60 s of playing carries index 1 past its end, and the default mode moves on to index 2.
        // The cache then marks the finished uri STOPPED with progress 0 and the next uri
        // STREAMING.
        host.elapse(60000);
        assertEquals(2, service.getCurrentIndex());
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheState.STOPPED, cache.getItemStatus(EPISODE + "2.wav"));
        assertEquals(0, cache.getItemProgress(EPISODE + "2.wav"));
        assertEquals(CacheState.STREAMING, cache.getItemStatus(EPISODE + "1.wav"));
        // The last track ending in the default mode stops the service instead of wrapping.
        host.elapse(60000);
        assertTrue(service.isStopped());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(AudioService.ACTION_PLAY, 2, null);
        // ONE_TRACK replays index 2 when it ends; ALL_TRACKS then wraps from 2 to 0.
        host.elapse(60000);
        assertEquals(2, service.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        host.elapse(60000);
        assertEquals(0, service.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aCachedEpisodePlaysFromItsFile() throws Exception {
        // Only this test downloads a file, so only it starts StandInServer.
        StandInServer.start(StandInServer.PORT);
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.startDownload(EPISODE + "2.wav", false, false);
        host.idle();

        send(AudioService.ACTION_PLAY, 1, null);

        // Once the uri is downloaded, the player is given the cached file path instead of the URL.
        assertEquals(DataSource.toDataSource(cache.getItemPath(EPISODE + "2.wav")), players.get(0).getDataSource());
        assertFalse(service.isStreaming());
        assertTrue(service.isPlayingLocal());
    }

    @Test
    public void aFailingDataSourceEndsInError() {
        // Setting this data source on a player now throws. It is index 0's uri, which the next
        // send plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE + "3.wav"), new IOException("Unsupported format"));

        send(AudioService.ACTION_PLAY, 0, null);

        // The failure yields only a Stopped state and then ERROR. The ERROR broadcast, second in
        // the list, carries the exception's message.
        assertEquals(List.of("Stopped", "ERROR"), events());
        assertEquals("Unsupported format", broadcasts.get(1).getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertFalse(service.isPlaying());
    }
}
