/*
 * Opens the radio station list and checks its rows, its play, pause and stop buttons, its context
 * menu and its options menu against the AudioService player. setUp starts the local server, builds
 * the Radio64556 activity and idles so the stations are listed. The helpers read text and
 * visibility by view id. click() idles after each button press, so the player has changed state
 * before anything is asserted.
 */
package com.mivorio.dev137436.app239381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import stub.StandInServer;

/**
 * The radio's station list, started as the launcher starts it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AppHost host;
    private Radio64556 screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        StandInServer.start(StandInServer.PORT);
        host = new AppHost();
        screen = Robolectric.buildActivity(Radio64556.class).setup().get();
        host.idle();
        list = screen.getListView();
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

    @Test
    public void theScreenOpensWithItsStations() {
        // The description is a heading line, then one indented "title | description" line per
        // station.
        assertEquals("== Radio\n  Jazz Radio | Jazz around the clock\n  News Radio | News on the hour\n"
                + "  Relay Radio | A relayed stream", AppStart.describe(screen));
    }

    @Test
    public void tappingAStationPlaysItAndTheControlsFollow() {
        shadowOf(list).performItemClick(1);
        host.idle();
        // Lets 2500 ms pass, which the time display shows as 0:02, in whole seconds.
        host.elapse(2500);

        assertTrue(player().isPlaying());
        assertEquals(1, player().getCurrentIndex());
        assertTrue(player().getCurrentItem().getTrackType().isLiveStream());
        assertEquals("News Radio", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void theButtonsActOnTheStationAndTheTimeBlinksWhilePaused() {
        shadowOf(list).performItemClick(0);
        host.idle();

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        // The time view blinks while paused: its visibility flips after 500 ms and is back after
        // another 500 ms. The starting state is read rather than assumed.
        boolean visible = shown(R.id.time_current);
        host.elapse(500);
        assertNotEquals(visible, shown(R.id.time_current));
        host.elapse(500);
        assertEquals(visible, shown(R.id.time_current));

        click(R.id.play);
        assertTrue(player().isPlaying());
        // Once playing again, the time stays shown.
        assertTrue(shown(R.id.time_current));

        click(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
        // Stop resets the time to 0:00 and brings back the Play button.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheStationsStatistics() {
        Screens.select(screen, Screens.contextMenu(screen, list, 0), "Track info");
        // A ProgressDialog shows while the statistics are fetched; after idling, the latest dialog
        // is the AlertDialog with the result.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog);
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith("Jazz Radio\n\n"));
        String statistics = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // Only the first and last lines of the statistics are checked, not the lines between them.
        assertTrue(statistics, statistics.startsWith("The stream is online\nListeners: 0 (0 unique)\n"));
        assertTrue(statistics, statistics.endsWith("Maximum listeners: 32\nBitrate: 64 kbps"));

        // Robolectric prepares a dialog only when it creates it, so a second screen shows the next one.
        screen = Robolectric.buildActivity(Radio64556.class).setup().get();
        host.idle();
        Screens.select(screen, Screens.contextMenu(screen, screen.getListView(), 2), "Track info");
        host.idle();

        info = ShadowDialog.getLatestDialog();
        assertEquals("Relay Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // The third station's dialog has its statistics view GONE and shows only its title and
        // description.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A relayed stream", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void shareSendsTheStation() {
        Screens.select(screen, Screens.contextMenu(screen, list, 1), "Share");

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The radio share text is "Listening to", the station title and its stream URI, with no
        // parentheses.
        assertEquals("Listening to News Radio http://localhost:17039/radio/news/", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOptionsMenuStopsShufflesRepeatsAndShowsAbout() {
        shadowOf(list).performItemClick(0);
        host.idle();

        Screens.option(screen, R.id.shuffle_mode_on);
        Screens.option(screen, R.id.repeat_mode_single);
        assertEquals(PlaybackOrder.SHUFFLE, player().getPlaybackOrder());
        assertEquals(RepeatMode.ONE_TRACK, player().getPlaylist().getRepeatMode());
        // Shuffle and repeat choices are stored by enum name under PLAYLIST_MODE and REPEAT_MODE
        // in Radio64556.AUDIO_ACTIVITY_PREFERENCES.
        android.content.SharedPreferences stored = context.getSharedPreferences(Radio64556.AUDIO_ACTIVITY_PREFERENCES,
                Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", stored.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", stored.getString("REPEAT_MODE", null));
        Screens.option(screen, R.id.shuffle_mode_off);
        // Turning shuffle off stores SEQUENTIAL.
        assertEquals("SEQUENTIAL", stored.getString("PLAYLIST_MODE", null));

        Screens.option(screen, R.id.stop);
        host.idle();
        assertTrue(player().isStopped());

        Screens.option(screen, R.id.goto_current_track);
        // After Stop there is no current track, so the option shows the no_current_track toast.
        assertEquals(context.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        Screens.option(screen, R.id.about);
        assertEquals("Version 1.0", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
