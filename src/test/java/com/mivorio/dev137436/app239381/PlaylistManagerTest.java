/*
 * Drives the podcast and radio playlist managers the way the screens do. Each test starts a
 * manager service with an Intent whose action is the manager's name plus .action.LOAD, EXPAND or
 * SAVE, and whose extras carry the EXTRA prefix. It then calls host.idle() and checks the
 * broadcasts sent, the current playlist and the stored status. setUp starts the local feed server
 * on StandInServer.PORT and registers for five broadcast actions, so broadcasts gathers them in
 * arrival order. The current playlist is held statically on the manager classes, so tests set or
 * clear it before starting the service.
 */
package com.mivorio.dev137436.app239381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stub.StandInServer;

/**
 * The playlist managers, started with the LOAD, EXPAND and SAVE intents as the screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are this prefix plus .action.X or .broadcast.X, and actions() cuts the .broadcast.
     * form back to the bare X.
     */
    private static final String PODCAST = "com.mivorio.dev137436.app239381.Podcast7039.PlaylistManager";
    /**
     * Every extra key, both on the intents sent and on the STATUS extra read back, starts with
     * this prefix; it names PlaylistManager rather than the podcast, so the radio test uses it
     * too.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app239381.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Filled through host.broadcasts for the actions registered in setUp; tests clear it after
     * expand() when only the broadcasts that follow matter.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        StandInServer.start(StandInServer.PORT);
        // Registered before any service starts, so the broadcasts sent during expand() are caught
        // as well.
        broadcasts = host.broadcasts(PODCAST + ".broadcast.PLAYLIST_LOADED", PODCAST + ".broadcast.PLAYLIST_NOT_LOADED",
                PODCAST + ".broadcast.PLAYLIST_SAVED", PODCAST + ".broadcast.PLAYLIST_EXPANDED", PODCAST + ".broadcast.ERROR");
    }

    /**
     * Installs a built but unexpanded playlist as the current one, then asks the manager to fill
     * it from the four resource arrays. SAVE_AFTER_EXPANDING also writes
     * Podcast7039_playlist.json, the file the load tests read back.
     */
    private void expand() {
        // The expand tests read the result through getCurrentPlaylist, so the playlist is
        // installed here before the intent is sent.
        Podcast7039_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(context)
                .setPath("Podcast7039/podcast_playlist_239381_137436_7039").setExpandMode(ExpandMode.MANUAL)
                .setPlaybackOrder(PlaybackOrder.SEQUENTIAL).setRepeatMode(RepeatMode.OFF)
                .setOwnerClassName("com.mivorio.dev137436.app239381.Podcast7039_Episode").build());
        Intent intent = new Intent(PODCAST + ".action.EXPAND", null, context, Podcast7039_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast7039_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast7039_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast7039_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast7039_track_types);
        intent.putExtra(EXTRA + "FILENAME", "Podcast7039_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        context.startService(intent);
        host.idle();
    }

    /**
     * maxAge goes in MAX_AGE_MILLISECS: 86400000L is one day (24 × 60 × 60 × 1000 ms), while 1
     * makes a file written at least 5 ms earlier too old.
     */
    private void load(String filename, long maxAge) {
        Intent intent = new Intent(PODCAST + ".action.LOAD", null, context, Podcast7039_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        context.startService(intent);
        host.idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Removes the PODCAST prefix and .broadcast. from each action, so PODCAST +
            // .broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED; this assumes the podcast manager
            // sent every broadcast collected.
            actions.add(intent.getAction().substring(PODCAST.length() + ".broadcast.".length()));
        }
        return actions;
    }

    @Test
    public void expandFetchesTheFeedsEpisodesAndSavesThem() {
        expand();

        // Expanded comes before saved, because SAVE_AFTER_EXPANDING was true.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        Playlist playlist = Podcast7039_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("Episode 3: Night Sounds", first.getTitle());
        assertEquals("http://localhost:17039/podcast/episode3.wav", first.getUri());
        assertEquals(12, first.getDuration());
        assertNotNull(DateParser.parse(first.getDate()));
        assertTrue(first.isDownloadable());
        assertEquals("Short walks through the sounds of a town.", playlist.getDescription());
        assertEquals("Mivorio Studio", playlist.getAuthor());
        assertEquals(List.of("Arts"), playlist.getCategory());
        // The status ends at SAVED because the save ran last; the radio test does not save and
        // reads EXPANDED.
        assertEquals(PlaylistStatus.SAVED, Podcast7039_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadReadsTheSavedPlaylistBack() {
        expand();
        Playlist saved = Podcast7039_PlaylistManager.getCurrentPlaylist();
        // With the static playlist cleared, whatever is current after the load must have come from
        // the file.
        Podcast7039_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();

        load("Podcast7039_playlist.json", 86400000L);

        assertEquals(List.of("PLAYLIST_LOADED"), actions());
        Playlist loaded = Podcast7039_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEquivalentTo(saved));
        // The date of item 2 is compared on top of isEquivalentTo, to check that dates come back
        // from the JSON unchanged.
        assertEquals(saved.getItem(2).getDate(), loaded.getItem(2).getDate());
        assertEquals("Podcast7039", loaded.getFolder());
    }

    @Test
    public void loadAnswersStaleNotFoundOrUnreadable() throws Exception {
        expand();
        broadcasts.clear();
        // The 5 ms sleep makes the saved file older than the 1 ms limit of the first load, the
        // STALE case.
        Thread.sleep(5);

        load("Podcast7039_playlist.json", 1);
        load("missing.json", 86400000L);
        // The JSON array here is never closed, so the file exists but cannot be parsed, the
        // ERROR_LOADING case.
        FileOutputStream garbage = context.openFileOutput("garbage.json", Context.MODE_PRIVATE);
        garbage.write("{\"items\": [".getBytes());
        garbage.close();
        load("garbage.json", 86400000L);

        // All three failures arrive as PLAYLIST_NOT_LOADED, and the STATUS extra of each one, in
        // call order, tells them apart.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutAPlaylistEndsInErrorSaving() {
        Podcast7039_PlaylistManager.setCurrentPlaylist(null);
        context.startService(new Intent(PODCAST + ".action.SAVE", null, context, Podcast7039_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Podcast7039_playlist.json"));
        host.idle();

        // A save with no current playlist is reported on the ERROR broadcast with ERROR_SAVING.
        assertEquals(List.of("ERROR"), actions());
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anUnreachableFeedEndsInErrorExpanding() {
        // With the server stopped before expand(), the feed fetch cannot connect.
        StandInServer.stop();

        expand();

        assertEquals(List.of("ERROR"), actions());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // After the failed expansion the current playlist is still set but has no item at index 0.
        assertNull(Podcast7039_PlaylistManager.getCurrentPlaylist().getItem(0));
    }

    @Test
    public void theRadioManagerExpandsItsStationsAsLiveStreams() {
        String radio = "com.mivorio.dev137436.app239381.Radio64556.PlaylistManager";
        // AUTOMATIC mode with no order, repeat mode or owner class set. The intent also has no
        // SAVE_AFTER_EXPANDING, and the status is read as EXPANDED rather than SAVED.
        Radio64556_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(context)
                .setPath("Radio64556/radio_playlist_239381_137436_64556").setExpandMode(ExpandMode.AUTOMATIC).build());
        Intent intent = new Intent(radio + ".action.EXPAND", null, context, Radio64556_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio64556_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio64556_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio64556_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio64556_track_types);
        intent.putExtra(EXTRA + "FILENAME", "Radio64556_playlist.json");
        context.startService(intent);
        host.idle();

        Playlist playlist = Radio64556_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("Jazz Radio", playlist.getItem(0).getTitle());
        // Of the stations, only the third is checked to be a live stream.
        assertTrue(playlist.getItem(2).getTrackType().isLiveStream());
        assertEquals(PlaylistStatus.EXPANDED, Radio64556_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
