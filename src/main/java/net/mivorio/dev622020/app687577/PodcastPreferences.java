/*
 * An activity that shows PodcastPreferencesFragment in its content area and sets up a
 * toolbar-backed action bar whose Up button finishes the activity. The static getDefaultPlayMode
 * reads the DEFAULT_PLAY_MODE string, the key the fragment's list preference uses, from default
 * shared preferences. It maps that string to a PlayerType constant, falling back to STREAM when
 * nothing is stored.
 */
package net.mivorio.dev622020.app687577;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	public static PlayerType getDefaultPlayMode(Context context) {
		PlayerType playMode = PlayerType.STREAM;
		SharedPreferences sharedPreferences;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			// valueOf throws if the stored string is not an exact PlayerType constant name, so the
			// list's values must be enum names.
			playMode = PlayerType.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
		}
		return playMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		// replace rather than add, so recreating the activity does not stack a second fragment in
		// the container.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		// The layout may have no toolbar; the action bar setup below is then skipped or applied to
		// the theme's bar.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up simply finishes, returning to whatever screen started this activity.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdManager.onActivityStopped(this);
	}

}
