/*
 * Robolectric tests for three album-screen pieces, each built directly and driven by advancing the
 * main looper by hand with ShadowLooper. The first test binds a PlaylistAdapter to a RecyclerView
 * and checks the row text, the activated state and that taps and long presses reach the two
 * callbacks with the row position. The second checks how TimeFormatter turns milliseconds into
 * minutes and seconds. The third checks that BlinkTimer ticks only between start and stop.
 */
package com.lorrerel.rashed_almajid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenPartsTest {
    @Test
    public void listShowsThePlaylistAndRoutesTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicked = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        Playlist playlist = new Playlist.PlaylistExpander("Test/playlist", "Test").expand(
                new String[] {"one.mp3", "two.mp3", "three.mp3"}, new String[] {"One", "Two", "Three"},
                new String[] {"First", "Second", "Third"}, new String[] {"asset", "asset", "asset"}).build();
        // Making the third row current means the loop below checks both activated and
        // non-activated rows.
        playlist.setCurrentIndex(2);
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicked.add(position);
            }
        }, new PlaylistAdapter.ContextMenuCreator() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                menus.add(position);
                menu.add("info");
            }
        }, playlist, R.layout.audio_list_row_audio567786);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView lay out and bind its rows, so getChildCount
        // counts all three.
        ShadowLooper.idleMainLooper();

        assertEquals(playlist.size(), list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals(playlist.getItem(1).title, ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(playlist.getItem(1).description, ((TextView) second.findViewById(android.R.id.text2)).getText().toString());
        for (int i = 0; i < playlist.size(); i++) {
            assertEquals(playlist.isCurrentIndex(i), list.getChildAt(i).isActivated());
        }
        second.performClick();
        // A long press returns true only when it was handled, so this shows the context menu
        // creator ran for position 1.
        assertTrue(second.performLongClick());
        assertEquals(List.of(1), clicked);
        assertEquals(List.of(1), menus);
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms shows as 0:59, so partial seconds are dropped rather than rounded up to 1:00.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // 4500000 ms is 75 minutes, and it stays in the minutes field rather than rolling over
        // into hours.
        assertEquals("75:00", TimeFormatter.format(4500000));
    }

    @Test
    public void blinkTimerTicksWhileStartedOnly() {
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        timer.start();
        // The repeated start checks that a second call keeps the tick count within the 2 to 4
        // range asserted for two seconds.
        timer.start();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        int started = ticks[0];
        assertTrue(started >= 2 && started <= 4);
        timer.stop();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After stop, advancing the clock another two seconds must add no ticks.
        assertEquals(started, ticks[0]);
    }
}
