/*
 * Takes the track, its asset folder and the sound type from the intent extras, opens the right
 * source stream, and records the copy in the MediaStore. From Android Q on, the MediaStore row is
 * created first and the bytes are written through it; before Q, the file is written first and then
 * registered by its path. Either way the new row's uri becomes the default sound. One local
 * broadcast always ends the work, and which one depends on whether every step got through.
 */
package com.lorrerel.rashed_almajid2;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track (an asset of the playlist's folder, a file or a web address) as the ringtone,
 * notification or alarm sound: copies it to external storage, adds it to the MediaStore with the
 * matching flag, makes it the default sound of that type and broadcasts RINGTONE_SET, or ERROR when it fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix of the extra keys and of both broadcast actions.
     */
    private static final String PREFIX = "com.lorrerel.rashed_almajid2.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Replaced only after every step has succeeded, so any exception along the way leaves
        // ERROR to be broadcast.
        String result = PREFIX + "ERROR";
        try {
            // Alarm and notification sounds go to their own public folders; every other type goes
            // to ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The last path segment of the uri, for example "a/b/song.mp3" gives "song.mp3"; it
            // becomes the display and file name.
            String name = new File(item.uri).getName();
            // An asset is looked up as folder/uri, a web address is fetched, and anything else is
            // read as a local file.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : item.hasUrl() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // Exactly one of the three flags is true for the three known types; any other type
            // sets none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore places the file in the shared folder and hands out its stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The copy follows the insert because the output stream belongs to the new row.
                copy(in, resolver.openOutputStream(uri));
            } else {
                // Before Q the public folder is created if needed and the file is written there
                // directly, then the row points at it through DATA.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Fails, and so leaves ERROR, when the app may not write system settings.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // With this category added, a receiver's filter must list the default category to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Closes both streams even when reading or writing fails. The loop stops at end of stream,
     * where read returns -1.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
