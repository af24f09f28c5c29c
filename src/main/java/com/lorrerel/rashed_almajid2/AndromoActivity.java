package com.lorrerel.rashed_almajid2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the album screens. It lays out the subclass's content, makes the layout's toolbar the
 * action bar with Up to the parent screen, hands the toolbar theme's colours to
 * onToolbarSwatchReady and calls onDelayedAdLoad a while after the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	private static final long AD_LOAD_DELAY_MILLIS = 2000;

	/**
	 * A parent is reachable when the first class that getParentClassNamesArray names is an
	 * activity of this app.
	 */
	public static class ParentReachabilityChecker {
		public boolean isReachable(Context context, String theme) {
			if(!(context instanceof AndromoActivity)){
				return false;
			}
			String[] parents=((AndromoActivity)context).getParentClassNamesArray();
			if(parents==null||parents.length==0){
				return false;
			}
			try {
				context.getPackageManager().getActivityInfo(new ComponentName(context, parents[0]), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	private final Handler handler=new Handler();
	private final Runnable delayedAdLoad=new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout. */
	protected abstract void setContentView();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	public abstract String[] getParentClassNamesArray();
	/** color is the toolbar's background, textColor that of its text; -1 when there is none. */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	/** Runs once, AD_LOAD_DELAY_MILLIS after onCreate. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if(isToolbarEnabled()){
			setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	/** After the subclass's onCreate, so that the views it adds get the toolbar's colours. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(isToolbarEnabled()){
			int theme=ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
					theme!=0?ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme)):-1);
		}
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	/** Called by the subclass's onCreateOptionsMenu once it has inflated its items. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		super.onCreateOptionsMenu(menu);
		return show;
	}

	/** Up returns to the parent screen, the launcher. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home&&isParentReachable()){
			startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}
}
