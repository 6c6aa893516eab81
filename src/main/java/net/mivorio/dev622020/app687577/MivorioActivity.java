/*
 * Base activity for the app's screens, defining the lifecycle order and overridable hooks.
 * onCreate calls the subclass's setContentView, installs R.id.toolbar as the action bar and shows
 * Up only when isParentReachable says so. onPostCreate reads the theme's colorPrimary and passes
 * it to onToolbarSwatchReady. onOptionsItemSelected sends Home to navigateUp and the preferences
 * item to PodcastPreferences. The hook methods return defaults (no parents, not a detail screen,
 * toolbar on) that subclasses override. ActivityHelper checks the same parent list against the
 * manifest rather than the class loader.
 */
package net.mivorio.dev622020.app687577;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass's layout holds a toolbar (R.id.toolbar) that becomes the action bar,
 * with Up to the first parent class that getParentClassNamesArray() names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Sets the layout; called from onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, otherwise the toolbar lookup returns null.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// Without a toolbar in the layout, the theme's action bar, if any, stays, which is why
			// the action bar is null-checked below.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			ActionBar actionBar = getSupportActionBar();
			// isParentReachable defaults to false, so the Up arrow appears only on screens that
			// override it.
			if (actionBar != null && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/** Hands the toolbar's colour to the subclass once its views exist; -1 text colour means the theme's. */
	/**
	 * The screens' receivers take this app's own broadcasts only: from API 33 they are registered
	 * with RECEIVER_NOT_EXPORTED, as AudioCacheService registers its receivers.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Only the two-argument overload is redirected; code calling the flagged overload directly
		// passes its own flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		return super.registerReceiver(receiver, filter);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// If the theme has no colorPrimary, getColor returns the -1 default, which
		// onToolbarSwatchReady reads as no colour; the text colour passed is always -1 here.
		TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		int color = a.getColor(0, -1);
		a.recycle();
		onToolbarSwatchReady(color, -1);
	}

	protected void setToolbarTitle(int stringRes) {
		ActionBar actionBar = getSupportActionBar();
		// Before a toolbar or theme action bar exists, the title falls back to the activity's own.
		if (actionBar != null) {
			actionBar.setTitle(stringRes);
		} else {
			setTitle(stringRes);
		}
	}

	/** Adds the items every screen shares (the preferences); the subclass calls it last from onCreateOptionsMenu(Menu). */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean allowPlaylistAccess) {
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			navigateUp();
			return true;
		case R.id.preferences:
			// Every screen opens the same preferences activity, whatever screen it is.
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Goes to the first parent class that exists, reusing it if it is on the back stack; a detail screen just closes. */
	private void navigateUp() {
		String[] parents = getParentClassNamesArray();
		// A detail screen skips the search and only finishes. Otherwise the first name that loads
		// as a class is started with CLEAR_TOP and SINGLE_TOP, so an instance already on the back
		// stack is brought forward instead of stacking a new one.
		if (!isDetailActivity() && parents != null) {
			for (String name : parents) {
				try {
					Intent intent = new Intent(this, Class.forName(name));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					break;
				} catch (ClassNotFoundException e) {
					// try the next one
				}
			}
		}
		// finish runs in every case, so when no parent class loads, Up behaves like Back.
		finish();
	}

	/** color is the toolbar colour, or -1 for none; textColor -1 means the theme's. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/** True when the subclass colours the window itself. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Class names of the screens Up may go to, first found first; null for none. */
	public String[] getParentClassNamesArray() {
		return null;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Tells whether a screen has a parent to go Up to. */
	public static class ActivityHelper {

		/**
		 * True when the activity names a parent that the manifest registers. theme names the look of the Up
		 * arrow; "material" is the only one used and every supported SDK has it.
		 */
		public boolean isReachable(Context context, String theme) {
			// Only MivorioActivity instances carry a parent list; any other context is reported as
			// having no parent.
			if (!(context instanceof MivorioActivity)) {
				return false;
			}
			String[] parents = ((MivorioActivity) context).getParentClassNamesArray();
			if (parents != null) {
				for (String name : parents) {
					try {
						// Unlike navigateUp, this asks the package manager, so a class that exists
						// but is missing from the manifest does not count. ComponentName needs the
						// fully qualified name, as getParentClassNamesArray supplies.
						context.getPackageManager().getActivityInfo(new ComponentName(context, name), 0);
						return true;
					} catch (PackageManager.NameNotFoundException e) {
						// try the next one
					}
				}
			}
			return false;
		}
	}
}
