/*
 * Calls SetRingtoneService.onHandleIntent directly with an audio item, the album folder and a
 * ringtone type. It then checks the MediaStore insert recorded by ShadowContentResolver, the bytes
 * written to that entry, the matching Settings.System value and the local broadcast. Each test
 * registers an output stream for the media URI ending in "1", the URI it expects the first insert
 * to yield. The copied bytes land in that stream, where the test reads them back.
 */
package com.lorrerel.rashed_almajid2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.lorrerel.rashed_almajid2.SetRingtoneService.";

    private final List<String> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Runs the service synchronously, then idles the main looper so its broadcast reaches the
     * receiver.
     */
    private void set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio567791")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAlbumsAssetBecomesTheNotificationSound() throws Exception {
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // The stream registered for this URI captures what the service writes to the inserted
        // entry.
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        resolver.registerOutputStream(uri, copy);
        set(new AudioItem(AudioItem.ItemType.ASSET, "track_1.mp3", "Track 1", ""), RingtoneManager.TYPE_NOTIFICATION);
        // The first recorded insert must flag the entry as a notification sound and not as a
        // ringtone.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(true, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        try (InputStream asset = context.getAssets().open("Audio567791/track_1.mp3")) {
            // The entry's content must equal the album's asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
        }
        assertEquals(uri.toString(), Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
    }

    @Test
    public void aTrackAtAUrlBecomesTheAlarmSound() throws Exception {
        // A short body served as is; only the bytes are compared.
        byte[] song = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            // Closing the exchange ends the response, since the length was sent up front.
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        try {
            ShadowContentResolver resolver = shadowOf(context.getContentResolver());
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            resolver.registerOutputStream(uri, copy);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            set(new AudioItem(AudioItem.ItemType.URL, url, "Song", ""), RingtoneManager.TYPE_ALARM);
            // The downloaded body must be copied unchanged into the media entry.
            assertArrayEquals(song, copy.toByteArray());
            assertEquals(uri.toString(), Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMissingFileIsReportedAsAnError() {
        set(new AudioItem(AudioItem.ItemType.FILE, "/no/such/tone.mp3", "Tone", ""), RingtoneManager.TYPE_RINGTONE);
        // On failure no ringtone setting is written, and the only broadcast is ERROR.
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
    }
}
