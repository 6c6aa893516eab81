package net.mivorio.dev622020.app687577;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary in line with its value, and listens only between onResume
 * and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void a() {

		// The preference manager has to exist before the screen can be inflated.
		if (a_4 == null) {
	            throw new RuntimeException(
	                    "This should be called after super.onCreate.");
		}

		// Inflate the preference screen and attach it, replacing any previous one
		PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.c);
		boolean result = false;
		Object obj = a_4;
        // The new screen is installed and result set only when it differs from the current one.
        if (preferenceScreen != ((PreferenceManager) obj).c) {
            if (((PreferenceManager) obj).c != null) {
                ((PreferenceManager) obj).c.l();
            }
            ((PreferenceManager) obj).c = preferenceScreen;
            result = true;
        }
		if (result && preferenceScreen != null) {
			b = true;

	        // The hasMessages check stops a second message 1 from being queued while one is
	        // pending.
	        if (c_3 && !e.hasMessages(1)) {
	            e.obtainMessage(1).sendToTarget();
	        }
		}
		// onResume dereferences this, so the preference screen must contain the DEFAULT_PLAY_MODE
		// key.
		playModePreference = (ListPreference) a_4.c.findPreference("DEFAULT_PLAY_MODE");
    }

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
	    if (sharedPreferences != null) {
	        // Pairs with the registration in onResume so that no change callbacks arrive while
	        // paused.
	        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();

		playModePreference.a((CharSequence) playModePreference.f().toString());

	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
	    if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	    }
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys not on this screen give null, which fails the instanceof check and is ignored.
		Preference preference = findPreference(key);

		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}

	}

}
