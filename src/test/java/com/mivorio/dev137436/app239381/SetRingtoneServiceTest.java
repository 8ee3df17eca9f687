package com.mivorio.dev137436.app239381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

import stub.StandInServer;

/**
 * SetRingtoneService, started with the intent the screens send when their sound entries are on.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The service's action and extra names share this prefix, and the intent and the broadcast
     * filter must spell them the same way.
     */
    private static final String BASE = "com.mivorio.dev137436.app239381.SetRingtoneService.";

    @Test
    public void anEpisodeBecomesTheNotificationSound() throws Exception {
        StandInServer.start(StandInServer.PORT);
        Context context = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        // Both the success and the error action are collected, so an ERROR answer shows up as the
        // wrong first action rather than as an empty list.
        List<Intent> answers = host.broadcasts(BASE + "RINGTONE_SET", BASE + "ERROR");
        AudioItem episode = new PlaylistExpander("Podcast7039/test", null)
                .tracks(new String[] {"http://localhost:17039/podcast/episode1.wav"}, new String[] {"Welcome"},
                        new String[] {""}, new String[] {"REMOTE_AUDIO"}).build().getItem(0);

        context.startService(new Intent(context, SetRingtoneService.class).putExtra(BASE + "AUDIO_ITEM", episode)
                .putExtra(BASE + "AUDIO_FOLDER", "Podcast7039").putExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        host.idle();

        assertEquals(BASE + "RINGTONE_SET", answers.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        InputStream copy = context.getContentResolver().openInputStream(sound);
        // wav(6, 330) is 44 header bytes plus 6 × 8000 one-byte samples, 48,044 bytes; only the
        // length of the copy is compared, not its content.
        assertEquals(StandInServer.wav(6, 330).length, copy.readAllBytes().length);
        copy.close();
        // Checked after the success so that any later ERROR or repeated answer still fails the
        // test.
        assertEquals(1, answers.size());
    }
}
