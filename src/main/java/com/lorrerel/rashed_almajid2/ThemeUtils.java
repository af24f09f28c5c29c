/*
 * Resolves theme attributes into resource ids and colours, and wraps a context in another theme so
 * that later lookups use that theme.
 */
package com.lorrerel.rashed_almajid2;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours of a theme: the album screens colour their controls like the toolbar theme.
 */
public class ThemeUtils {
	/** The resource that a theme attribute points at, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value=new TypedValue();
		// With resolveRefs true, an attribute that points at another attribute is followed to the
		// final resource.
		return context.getTheme().resolveAttribute(attr, value, true)?value.resourceId:0;
	}

	public static Context getThemedContext(Context context, int themeRes) {
		// Lookups made through the wrapper resolve against themeRes, layered over the context's
		// own theme.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context) {
		return color(context, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, the dimmed one; primary when the theme has none. */
	public static int getSecondaryTextColor(Context context, int primary) {
		return color(context, android.R.attr.textColorSecondary, primary);
	}

	public static int resolveColor(Context context, int attrColor) {
		return color(context, attrColor, 0);
	}

	private static int color(Context context, int attr, int fallback) {
		// Reads the attribute from the context's current theme; when the theme does not set it,
		// getColor returns the fallback.
		TypedArray values=context.obtainStyledAttributes(new int[]{attr});
		try {
			return values.getColor(0, fallback);
		} finally {
			// Recycled in finally, so the array is handed back even when getColor throws.
			values.recycle();
		}
	}
}
