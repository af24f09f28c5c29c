/*
 * Drives the app end to end in one Robolectric test. Services are registered with ServiceHost
 * before MainActivity is built, and the launcher is then rendered and dumped. Only when the open
 * property is set does it go on: it finds the entry by its list text and clicks it. The Intent
 * that click started is read from the shadow activity and used to build the next screen by hand,
 * since Robolectric does not launch it.
 */
package com.lorrerel.rashed_almajid2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host that starts the app: runs the launcher under Robolectric, prints what its screen shows and
 * saves it as target/launcher.png; with -Dopen="title" it taps that entry and does the same for the
 * screen it opens (target/screen.png). As the system would, it binds and runs the services that a
 * screen asks for, and plays any data source. Run: mvn -B test -Dtest=Start [-Dopen="..."]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final ServiceHost services = new ServiceHost();

    @Test
    public void start() throws Exception {
        // Every data source reports a 60000 ms duration and no preparation delay, so players can
        // be prepared and started without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        services.bindable(AudioService.class, "audio.action.START");
        services.bindable(AudioCacheService.class, "AudioCache.action.START");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "launcher");
        String open = System.getProperty("open");
        if (open == null) {
            return;
        }
        // Assumes the launcher's content view has a ListView as its first child; any other layout
        // fails here with a ClassCastException.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        // Items are matched by String.valueOf, so their toString must equal the property exactly;
        // with duplicate titles the first one wins.
        while (position < list.getCount() && !open.equals(String.valueOf(list.getItemAtPosition(position)))) {
            position++;
        }
        if (position == list.getCount()) {
            throw new AssertionError("no entry \"" + open + "\" on the launcher");
        }
        // No item view is passed, and the position doubles as the row id.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        // Services run only after the screen's setup, so binds made during its lifecycle callbacks
        // are already in place.
        services.run();
        show(opened, "screen");
    }

    private static void show(Activity activity, String name) throws Exception {
        // Idling first lets work posted during setup finish before the views are read and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root);
        // createBitmap rejects a zero width or height, so this relies on setup having laid out the
        // decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: target/" + name + ".png)");
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
