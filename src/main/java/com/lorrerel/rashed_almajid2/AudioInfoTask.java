package com.lorrerel.rashed_almajid2;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (Downloads, AssetMetadataTask, FileMetadataTask): each reads in the
 * background and reports to its callback on the UI thread. The activities keep the running one in a
 * field and cancel it; a cancelled lookup reports nothing.
 */
public abstract class AudioInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
