package com.lorrerel.rashed_almajid2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsEveryAlbumByTitleAndOpensIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(MainActivity.ALBUMS.length, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            String name = MainActivity.ALBUMS[i].getSimpleName();
            assertEquals(activity.getString(activity.getResources().getIdentifier(
                    name + "_activity_title", "string", activity.getPackageName())), list.getItemAtPosition(i));
            list.performItemClick(null, i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.ALBUMS[i].getName(), started.getComponent().getClassName());
        }
    }
}
