/*
 * Runnable that removes the activity's dialog 3, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class AudioItemErrorTask implements java.lang.Runnable
{
    final Audio567784 activity;

    AudioItemErrorTask(final Audio567784 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
