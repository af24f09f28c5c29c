/*
 * Checks that the main screen lists one entry per activity declared in the manifest other than
 * itself, in declaration order. Each entry's text comes from the string resource named after the
 * activity's simple class name plus "_activity_title", and clicking the entry starts that
 * activity.
 */
package com.lorrerel.rashed_almajid2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsEveryAlbumByTitleAndOpensIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ActivityInfo[] declared = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // One fewer than declared, because MainActivity itself is not listed.
        assertEquals(declared.length - 1, list.getCount());
        // Counts list positions, advancing only for listed activities, so the skipped MainActivity
        // leaves no gap.
        int i = 0;
        for (ActivityInfo info : declared) {
            if (info.name.equals(MainActivity.class.getName())) {
                continue;
            }
            String album = info.name.substring(info.name.lastIndexOf('.') + 1);
            assertEquals(activity.getString(activity.getResources().getIdentifier(
                    album + "_activity_title", "string", activity.getPackageName())), list.getItemAtPosition(i));
            list.performItemClick(null, i++, 0);
            assertEquals(info.name, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
