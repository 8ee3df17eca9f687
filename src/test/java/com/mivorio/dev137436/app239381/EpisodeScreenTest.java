/*
 * Drives Podcast7039_Episode as a user does. open builds the podcast list, clicks a row, and
 * starts the episode screen with the intent that click produced. The helpers read texts and
 * visibility through Screens, click a view and then idle the host, and reach the running
 * AudioService and AudioCacheService through host.service. setUp starts StandInServer and records
 * each ShadowMediaPlayer created. Each test then checks labels, buttons, menus, player state and
 * cache state.
 */
package com.mivorio.dev137436.app239381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.StandInServer;

/**
 * The episode screen, opened from the podcast's list at an index as a user opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    /**
     * The uri at list index 1, shown as "Episode 2: Harbour". Its downloaded length must equal
     * StandInServer.wav(9, 440).length.
     */
    private static final String HARBOUR = "http://localhost:17039/podcast/episode2.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private AppHost host;
    private Podcast7039_Episode screen;

    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() throws Exception {
        StandInServer.start(StandInServer.PORT);
        host = new AppHost();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Opens the list, then the episode at the index, as a tap on its row does.
     */
    private void open(int index) {
        // A new list activity is built on each call.
        Podcast7039 list = Robolectric.buildActivity(Podcast7039.class).setup().get();
        host.idle();
        shadowOf(list.getListView()).performItemClick(index);
        // The click starts no real activity. The recorded intent is handed to the episode screen,
        // so it gets the same extras a tap would give.
        Intent tapped = shadowOf(list).getNextStartedActivity();
        screen = Robolectric.buildActivity(Podcast7039_Episode.class, tapped).setup().get();
        host.idle();
    }

    private String text(int id) {
        return Screens.text(screen, id);
    }

    private boolean shown(int id) {
        return Screens.shown(screen, id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void theScreenShowsTheEpisodeAndItsResumePosition() {
        // A list is set up and idled once before cache() is used. The stored 4000 ms then shows as
        // "0:04" and as seek bar progress 4000.
        Robolectric.buildActivity(Podcast7039.class).setup();
        host.idle();
        cache().setItemProgress(HARBOUR, 4000);

        open(1);

        assertEquals("Episode 2: Harbour", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(shown(R.id.date_text));
        assertFalse(text(R.id.date_text).isEmpty());
        assertEquals("Ships, gulls and ropes.", text(R.id.description_text));
        assertEquals("0:09", text(R.id.time_total));
        assertEquals("Not downloaded", text(R.id.status_text));
        assertEquals("0:04", text(R.id.time_current));
        assertEquals(4000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void thePlayButtonStreamsAndThenPauses() {
        open(1);

        click(R.id.play);

        assertTrue(player().isPlaying());
        assertTrue(player().isStreaming());
        assertEquals(1, player().getCurrentIndex());
        assertEquals("Streaming", text(R.id.status_text));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // After 3.5 s of playing, the label reads "0:03", so the time is shown in whole seconds
        // with the fraction dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);

        assertTrue(player().isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertTrue(shown(R.id.play));

        click(R.id.play);
        assertEquals("Streaming", text(R.id.status_text));
    }

    @Test
    public void inDownloadModeThePlayButtonDownloadsFirstThenPlaysTheFile() {
        // With DEFAULT_PLAY_MODE set to "DOWNLOAD", the play button downloads the episode first
        // and plays the file afterwards.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(0);

        // The click is not followed by idle, so idleUntil can stop while the download is still
        // running and its progress bar is shown.
        screen.findViewById(R.id.play).performClick();
        host.idleUntil(() -> text(R.id.status_text).startsWith("Downloading"));
        assertTrue(shown(R.id.download_progress));
        host.idle();

        assertFalse(shown(R.id.download_progress));
        assertTrue(player().isPlaying());
        assertTrue(player().isPlayingLocal());
        assertEquals(0, player().getCurrentIndex());

        // Stop clears the status text. The next play starts a second player on the cached file, so
        // two players are counted.
        Screens.option(screen, R.id.stop);
        host.idle();
        assertEquals("", text(R.id.status_text));
        click(R.id.play);
        assertTrue(player().isPlayingLocal());
        assertEquals(2, players.size());
    }

    @Test
    public void theSeekBarSeeksThePlayingEpisodeAndStoresThePosition() {
        open(1);
        click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);

        seekBar.setProgress(30000);
        // setProgress alone is not enough here, so the listener is called directly with fromUser
        // true, as a drag would call it. The position is allowed 100 ms of slack, and the stored
        // progress 1000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.idle();

        assertEquals(30000, player().getPosition(), 100);
        assertEquals(30000, cache().getItemProgress(HARBOUR), 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void theMenusOfferWhatTheEpisodesStateAllows() {
        open(1);
        assertTrue(Screens.optionItem(screen, R.id.download).isVisible());
        assertFalse(Screens.optionItem(screen, R.id.delete).isVisible());
        assertEquals(List.of("Download and play", "Download", "Stream"),
                Screens.entries(Screens.contextMenu(screen, screen.findViewById(R.id.play))));

        Screens.option(screen, R.id.download);
        // The test waits for DOWNLOADING so that the cancel option is offered and the cancel lands
        // mid-transfer.
        host.idleUntil(() -> cache().getItemStatus(HARBOUR) == CacheState.DOWNLOADING);
        assertTrue(Screens.optionItem(screen, R.id.cancel_download).isVisible());
        Screens.option(screen, R.id.cancel_download);
        host.idle();
        assertEquals(CacheState.CANCELLED, cache().getItemStatus(HARBOUR));

        Screens.option(screen, R.id.download);
        host.idle();
        assertEquals(StandInServer.wav(9, 440).length, new File(cache().getItemPath(HARBOUR)).length());
        // The options menu is rebuilt after the download, so that Download is hidden and Delete
        // shown.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(Screens.optionItem(screen, R.id.download).isVisible());
        assertTrue(Screens.optionItem(screen, R.id.delete).isVisible());
        assertEquals(List.of("Play", "Delete"), Screens.entries(Screens.contextMenu(screen, screen.findViewById(R.id.play))));

        Screens.select(screen, Screens.contextMenu(screen, screen.findViewById(R.id.play)), "Play");
        host.idle();
        // After 5 s of playing the file, rewind brings the position back to 0 and the label back
        // to "0:00".
        host.elapse(5000);
        Screens.option(screen, R.id.rewind);
        host.idle();
        assertEquals(0, player().getPosition(), 100);
        assertEquals("0:00", text(R.id.time_current));

        Screens.option(screen, R.id.stop);
        host.idle();
        assertTrue(player().isStopped());

        // Another episode plays while this one is deleted; this one then shows its own state.
        screen.playTrack(0);
        // Index 0 plays while the screen moves back to index 1 and deletes it. After 4.5 s of
        // playing, index 1 still shows an empty status and not the status of the other episode.
        click(R.id.play);
        screen.playTrack(1);
        Screens.option(screen, R.id.delete);
        host.idle();
        assertFalse(cache().isItemDownloaded(HARBOUR));
        host.elapse(4500);
        assertEquals("", text(R.id.status_text));

        Screens.option(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() {
        open(2);
        click(R.id.play);
        // The screen moves to index 0 while index 2 keeps playing. goto_current_track brings back
        // "Episode 1: Welcome", "3 of 3".
        screen.playTrack(0);
        assertEquals("Episode 3: Night Sounds", text(R.id.title_text));

        Screens.option(screen, R.id.goto_current_track);

        assertEquals("Episode 1: Welcome", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
    }

    @Test
    public void aDownloadErrorShowsItsMessage() {
        open(1);
        // The server is stopped after the screen is open, so the download fails to connect. The
        // assertion message shows the actual status text if the check fails.
        StandInServer.stop();

        Screens.option(screen, R.id.download);
        host.idle();

        assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith("Error: Connection refused"));
        assertEquals(CacheState.ERROR, cache().getItemStatus(HARBOUR));
    }

    @Test
    public void remoteAudioWithoutTheCacheSaysItCannotReachIt() {
        // The cache service is made unbindable, so playing a remote episode shows the
        // error_unable_to_access_cache toast and nothing plays.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(context, AudioCacheService.class));
        open(1);

        click(R.id.play);

        assertEquals(context.getString(R.string.error_unable_to_access_cache), ShadowToast.getTextOfLatestToast());
        assertFalse(player().isPlaying());
    }
}
