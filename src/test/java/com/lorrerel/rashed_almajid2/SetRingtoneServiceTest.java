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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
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

    private void set(String file, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(AudioItem.ItemType.FILE, file, "Tone", ""))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio567791")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFileBecomesTheNotificationSound() throws Exception {
        File file = File.createTempFile("tone", ".mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        resolver.registerOutputStream(uri, copy);
        set(file.getPath(), RingtoneManager.TYPE_NOTIFICATION);
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(true, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(new byte[] {1, 2, 3}, copy.toByteArray());
        assertEquals(uri.toString(), Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
    }

    @Test
    public void aMissingFileIsReportedAsAnError() {
        set("/no/such/tone.mp3", RingtoneManager.TYPE_RINGTONE);
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
    }
}
