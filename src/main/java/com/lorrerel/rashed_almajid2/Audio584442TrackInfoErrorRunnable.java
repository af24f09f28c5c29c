package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio584442TrackInfoErrorRunnable implements java.lang.Runnable {
    final Audio584442 this$0;
    
    Audio584442TrackInfoErrorRunnable(Audio584442 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
    
}
