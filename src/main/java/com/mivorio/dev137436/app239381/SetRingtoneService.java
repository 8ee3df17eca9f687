/*
 * Handles one intent per call on the IntentService worker. It reads the item, asset folder and
 * sound type from the extras, registers a new audio entry in the media store flagged for that
 * type, and copies the item's bytes into the entry. It then makes the entry the system default for
 * the type and broadcasts the outcome. Before API 29 the entry is given its file path in the
 * public folder; from 29 on it is given only a relative folder.
 */
package com.mivorio.dev137436.app239381;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an item's audio into the shared storage folder of the sound type asked for (ringtone,
 * notification or alarm), registers it with the media store and makes it that type's default.
 * Answers with the RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for the extra names and for the RINGTONE_SET and ERROR broadcast actions.
     */
    private static final String BASE = "com.mivorio.dev137436.app239381.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(BASE + "AUDIO_ITEM");
        String folder = intent.getStringExtra(BASE + "AUDIO_FOLDER");
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the insert, the copy and the default change all finish; an
        // IOException or a null insert result skips the change.
        String result = "ERROR";
        try {
            // Any type other than notification or alarm goes to the ringtones folder.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.getUri()).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri collection;
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store places the file itself in the shared folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder when it is missing, so the file at that path can be
                // written.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                collection = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(collection, values);
            if (uri != null) {
                // copy closes both streams, also when it fails.
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BASE + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Assets are found in the playlist's folder, resources among the raw ones.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        String uri = item.getUri();
        if (item.isAsset()) {
            // With folder music and URI bell.mp3 the asset opened is music/bell.mp3; a null or
            // empty folder opens the URI as given.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        } else if (item.isResource()) {
            // The URI is the raw resource's name, looked up in this package.
            return getResources().openRawResource(getResources().getIdentifier(uri, "raw", getPackageName()));
        } else if (item.isLocalFile()) {
            return new FileInputStream(uri);
        }
        // Any other item is read from its URL.
        return new URL(uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
