/*
 * Preference screen for podcast settings that keeps the play-mode list's summary showing its
 * chosen entry. onCreatePreferences inflates the XML screen and caches the DEFAULT_PLAY_MODE list
 * preference. onResume sets its summary and registers for change callbacks, and onPause
 * unregisters, so summaries update only while the fragment is resumed.
 */
package net.mivorio.dev622020.app687577;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// Inflation needs the manager's context, so this must run after the fragment's own
		// creation.
		if (getPreferenceManager() == null) {
	            throw new RuntimeException(
	                    "This should be called after super.onCreate.");
		}

		// Inflate the preference screen and attach it, replacing any previous one
		PreferenceScreen preferenceScreen = getPreferenceManager().inflateFromResource(getPreferenceManager().getContext(),
				R.xml.podcast_preferences, getPreferenceScreen());
		setPreferenceScreen(preferenceScreen);
		// The cast assumes the XML declares this key as a ListPreference; a missing key would make
		// the onResume summary call fail.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
	    if (sharedPreferences != null) {
	        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener covers only later edits, so the current entry is shown here. getEntry must
		// be non-null, meaning the stored value matches one entry.
		playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
	    if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	    }
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference returns null for keys not on this screen, and instanceof then rejects it
		// along with non-list preferences.
		Preference preference = findPreference(key);

		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}

	}

}
