/*
 * Opens the podcast list screen through Robolectric and uses it the way a user would. Rows are
 * read from AppStart.describe, context-menu entries are picked by label through Screens, and
 * options are chosen by menu id. The playlist manager fetches the feed from the local server on
 * StandInServer.PORT. Each menu action goes through the AudioService player or the
 * AudioCacheService cache, so the tests check the row's last column against those services. Most
 * steps end in host.idle(), so the started services have run before anything is asserted.
 */
package com.mivorio.dev137436.app239381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import stub.StandInServer;

/**
 * The podcast's list screen, started as the launcher starts it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {

    /**
     * Each episode's URI is this prefix plus its number and .wav, and the same string keys the
     * cache's state for that item.
     */
    private static final String EPISODE = "http://localhost:17039/podcast/episode";

    private final Context context = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<Podcast7039> controller;
    private Podcast7039 screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        StandInServer.start(StandInServer.PORT);
        host = new AppHost();
    }

    private void open() {
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // the expansion or load it started finish, so the list has its rows.
        controller = Robolectric.buildActivity(Podcast7039.class).setup();
        host.idle();
        screen = controller.get();
        list = screen.getListView();
    }

    private String row(int position) {
        return AppStart.describe(screen).split("\n")[position + 1].trim();
    }

    private void pick(int position, String entry) {
        // Opens the row's context menu, selects the entry with that label, and idles so the
        // service work it starts completes.
        Screens.select(screen, Screens.contextMenu(screen, list, position), entry);
        host.idle();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void theScreenShowsTheFeedsEpisodesExpandedThenLoaded() {
        open();
        // The first row is Episode 3; its 12 s duration shows as 0:12, and the last column shows
        // the cache state.
        assertEquals("Episode 3: Night Sounds | 0:12 - Field recordings after dark. | Yesterday | Not downloaded", row(0));
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(new File(context.getFilesDir(), "Podcast7039_playlist.json").exists());
        // The activity is destroyed and the server stopped before reopening, so the three rows of
        // the second open must come from the saved file.
        controller.pause().stop().destroy();
        host.idle();

        StandInServer.stop();
        open();

        assertEquals(3, list.getAdapter().getCount());
        assertTrue(row(2).startsWith("Episode 1: Welcome | 0:06 - What this podcast is about."));
    }

    @Test
    public void refreshReexpandsWithTheSpinnerShownThenHidden() {
        open();

        Screens.option(screen, R.id.refresh);
        // The refresh item carries an action view while expansion runs, checked before idling, and
        // has none once the refresh has finished.
        assertNotNull(Screens.optionItem(screen, R.id.refresh).getActionView());
        host.idle();

        assertNull(Screens.optionItem(screen, R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Podcast7039_PlaylistManager.readStatus(screen));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        open();

        shadowOf(list).performItemClick(1);

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast7039_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        // The episode screen is given only TRACK_INDEX; assertSame shows the screen's playlist is
        // the manager's current one.
        assertSame(screen.playlist, Podcast7039_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void playAndStreamStartTheEpisodeFromItsResumePosition() {
        open();
        pick(0, "Download");
        // Sets a 5000 ms resume point for episode 3, and Play should start there, within 100 ms.
        cache().setItemProgress(EPISODE + "3.wav", 5000);

        pick(0, "Play");

        assertTrue(player().isPlaying());
        assertEquals(0, player().getCurrentIndex());
        assertEquals(5000, player().getPosition(), 100);
        // Episode 3 was downloaded just above, so Play uses the local file.
        assertTrue(player().isPlayingLocal());
        assertTrue(row(0), row(0).endsWith("| Playing"));
        pick(0, "Pause");
        // Paused at 5 s of episode 3's 12 s shows 41%, since 5 / 12 is about 0.417.
        assertTrue(row(0), row(0).endsWith("| Paused at 0:05 (41%)"));
        pick(0, "Play");
        assertTrue(player().isPlaying());
        assertEquals(5000, player().getPosition(), 100);

        // Stream on another row moves the player to index 2, and the playlist's current index
        // follows it.
        pick(2, "Stream");

        assertEquals(2, player().getCurrentIndex());
        assertTrue(player().isStreaming());
        assertEquals(2, screen.playlist.getCurrentIndex());
    }

    @Test
    public void pauseRewindAndStopActOnThePlayingEpisode() {
        open();
        pick(1, "Stream");
        assertTrue(row(1), row(1).endsWith("| Streaming"));
        // While a row is streaming, its menu has no Stream entry.
        assertFalse(Screens.entries(Screens.contextMenu(screen, list, 1)).contains("Stream"));
        // Advancing the main looper by 4 s moves the stream to about 4000 ms before Pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        pick(1, "Pause");
        assertTrue(player().isPaused());
        assertEquals(4000, player().getPosition(), 100);
        assertTrue(row(1), row(1).endsWith("| Paused at 0:04 (44%)"));
        pick(1, "Stream");
        assertTrue(player().isPlaying());
        assertEquals(4000, player().getPosition(), 100);

        // After Stop, Stream resumes from 4000 ms, so stopping keeps the position. Rewind resets
        // it in the player and also resets the cache's progress for episode 2.
        pick(1, "Stop");
        assertTrue(player().isStopped());
        assertFalse(Screens.entries(Screens.contextMenu(screen, list, 1)).contains("Stop"));
        pick(1, "Stream");
        assertEquals(4000, player().getPosition(), 100);

        pick(1, "Rewind");
        assertEquals(0, player().getPosition());
        assertEquals(0, cache().getItemProgress(EPISODE + "2.wav"));
        pick(1, "Stop");
        pick(1, "Stream");
        assertTrue(player().isPlaying());
        assertEquals(0, player().getPosition(), 100);
    }

    @Test
    public void aRefreshWhileAnEpisodePlaysKeepsThatEpisodeCurrent() throws Exception {
        open();
        pick(1, "Stream");
        // Reads the served feed before stopping the server, then builds a copy with Episode 4
        // placed before the first item, so the refresh puts a new episode ahead of the playing
        // one.
        String feed = new String(new URL("http://localhost:17039/podcast/feed.xml").openStream().readAllBytes(), StandardCharsets.UTF_8);
        StandInServer.stop();
        byte[] grown = feed.replaceFirst("<item>", "<item>\n<title>Episode 4: Market</title>\n<enclosure url=\"" + EPISODE
                + "4.wav\" length=\"100\" type=\"audio/x-wav\"/>\n</item>\n<item>").getBytes(StandardCharsets.UTF_8);
        // A JDK HttpServer on the same port serves only feed.xml; the finally block stops it with
        // stop(0), which does not wait.
        HttpServer feedServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInServer.PORT), 4);
        feedServer.createContext("/podcast/feed.xml", exchange -> {
            exchange.sendResponseHeaders(200, grown.length);
            exchange.getResponseBody().write(grown);
            exchange.close();
        });
        feedServer.start();
        try {
            Screens.option(screen, R.id.refresh);
            host.idle();
        } finally {
            feedServer.stop(0);
        }

        // Episode 2 moved from row 1 to row 2, and the player's current index moved with it, so
        // the refresh keeps the same episode current.
        assertTrue(row(2).startsWith("Episode 2: Harbour"));
        assertEquals(2, player().getCurrentIndex());
        // The row now holding the playing episode shows the play marker, and its old row does not.
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.play_marker).getVisibility());
        assertTrue(Screens.entries(Screens.contextMenu(screen, list, 2)).containsAll(List.of("Pause", "Stop")));
        pick(2, "Pause");
        assertTrue(player().isPaused());
        pick(2, "Stream");
        assertTrue(player().isPlaying());

        shadowOf(list).performItemClick(2);
        Podcast7039_Episode episode = Robolectric.buildActivity(Podcast7039_Episode.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        host.idle();
        // The episode screen opened from the new row shows Pause, so it knows its episode is the
        // one playing.
        assertTrue(Screens.shown(episode, R.id.pause));
    }

    @Test
    public void downloadsGoThroughTheCacheAndTheRowFollows() {
        open();

        pick(0, "Download");
        assertTrue(row(0).endsWith("| Downloaded"));
        assertTrue(cache().isItemDownloaded(EPISODE + "3.wav"));

        pick(0, "Delete");
        assertFalse(cache().isItemDownloaded(EPISODE + "3.wav"));
        assertFalse(row(0).contains("Downloaded"));

        // Selected without pick(), so the download is still in progress; idleUntil returns as soon
        // as the cache reports DOWNLOADING.
        Screens.select(screen, Screens.contextMenu(screen, list, 0), "Download");
        host.idleUntil(() -> cache().getItemStatus(EPISODE + "3.wav") == CacheState.DOWNLOADING);
        assertTrue(row(0).endsWith("| Downloading"));
        pick(0, "Cancel download");
        assertEquals(CacheState.CANCELLED, cache().getItemStatus(EPISODE + "3.wav"));
        assertFalse(cache().isItemDownloaded(EPISODE + "3.wav"));

        pick(0, "Download and play");
        // The cached file's length matches the WAV built by StandInServer.wav(12, 523), which the
        // server sends for episode 3.
        assertEquals(StandInServer.wav(12, 523).length, new File(cache().getItemPath(EPISODE + "3.wav")).length());
        assertTrue(player().isPlaying());
        assertEquals(0, player().getCurrentIndex());
        // Download and play plays from the cache, not as a stream.
        assertFalse(player().isStreaming());
    }

    @Test
    public void shareSendsTheListeningToText() {
        open();

        pick(1, "Share");

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text is "Listening to", the title, the podcast and author in parentheses, then the
        // episode URI; the part of the parentheses after the author is not checked.
        assertTrue(text, text.startsWith("Listening to Episode 2: Harbour (Mivorio Sound Walks, Mivorio Studio, "));
        assertTrue(text, text.endsWith(") " + EPISODE + "2.wav"));
    }

    @Test
    public void stopAndRepeatModesFromTheOptionsMenu() {
        open();
        pick(0, "Stream");

        Screens.option(screen, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, player().getPlaylist().getRepeatMode());
        // The repeat mode is also stored by enum name under REPEAT_MODE in the SoundBoardActivity
        // preferences file.
        assertEquals("ALL_TRACKS", context.getSharedPreferences("com.mivorio.dev137436.app239381.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        Screens.option(screen, R.id.stop);
        host.idle();
        assertTrue(player().isStopped());
    }

    @Test
    public void gotoCurrentTrackOpensThePlayingEpisodeElseSaysThereIsNone() {
        open();
        Screens.option(screen, R.id.goto_current_track);
        // With nothing playing, the option shows a toast and starts no activity.
        assertEquals(context.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        pick(2, "Stream");
        Screens.option(screen, R.id.goto_current_track);

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast7039_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void preferencesSetThePlayModeAndAboutShowsTheVersion() {
        open();

        Screens.option(screen, R.id.preferences);
        Intent started = shadowOf(screen).getNextStartedActivity();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        ListPreference playMode = (ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE");
        playMode.setValue("DOWNLOAD");
        // Setting the ListPreference value is enough for readPlayMode to return DOWNLOAD.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.readPlayMode(screen));

        Screens.option(screen, R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0", shadowOf(about).getMessage().toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void thePlaylistIsSavedOnStopAndTheListPositionComesBack() {
        open();
        // The saved file is deleted first, so its presence after stop shows that stopping writes
        // it.
        new File(context.getFilesDir(), "Podcast7039_playlist.json").delete();
        list.setSelectionFromTop(1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        controller.pause().stop();
        host.idle();

        assertTrue(new File(context.getFilesDir(), "Podcast7039_playlist.json").exists());
        controller.destroy();
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The new activity comes back with row 1 first, so the scroll position survives destroy
        // and recreate.
        assertEquals(1, list.getFirstVisiblePosition());
    }

    @Test
    public void anUnreachableFeedEndsTheExpansionAndTheScreenStaysUsable() {
        StandInServer.stop();

        open();

        // After the failed fetch the status is ERROR_EXPANDING, the refresh spinner is gone, and
        // the About dialog still opens.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast7039_PlaylistManager.readStatus(screen));
        assertNull(Screens.optionItem(screen, R.id.refresh).getActionView());
        Screens.option(screen, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
