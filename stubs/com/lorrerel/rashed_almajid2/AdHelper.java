// Stand-in for the ad service, which is not part of this build: it loads and shows no ads.
package com.lorrerel.rashed_almajid2;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
	/** Would load an ad into layout; the stand-in leaves layout empty. */
	public static void loadAd(Activity activity, LinearLayout layout) {
	}

	/** Would reload the ads shown; the stand-in has none. */
	public static void refresh() {
	}
}
