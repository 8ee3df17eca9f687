/*
 * A preference screen built on PreferenceFragmentCompat that keeps a ListPreference for the key
 * "DEFAULT_PLAY_MODE" and reacts to shared-preference changes while it is resumed. a() sets up the
 * screen and finds that preference, onResume refreshes it and registers this fragment as a
 * listener, and onPause unregisters it. The listener passes each changed ListPreference's f()
 * value to its a method.
 */
package com.mivorio.dev137436.app239381;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
		extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void a() {
		// Fails fast when a_4 is still null, which the message ties to running before
		// super.onCreate.
		if (this.a_4 == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		} else {
			PreferenceScreen nextPreferenceScreen = this.a_4.a(d_3, this.a_4.c_3);
			android.support.v7.preference.d preferenceManager = this.a_4;
			boolean needInflate = false;
			// The old c_3 has l() called and is replaced only when the newly built screen differs;
			// an identical screen leaves needInflate false.
			if (nextPreferenceScreen != preferenceManager.c_3) {
				if (preferenceManager.c_3 != null) {
					preferenceManager.c_3.l();
				}
				preferenceManager.c_3 = nextPreferenceScreen;
				needInflate = true;
			}

			if (needInflate && nextPreferenceScreen != null) {
				b = true;
				// A message is posted only when c_3 is set and no message 1 is already queued, so
				// repeated calls do not stack messages.
				if (c_3 && !e.hasMessages(1)) {
					e.obtainMessage(1).sendToTarget();
				}
			}

		}

		// Assumes a_4.c_3 is non-null here, since b is called on it directly.
		playModePreference = (ListPreference) a_4.c_3.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
		if (prefs != null) {
			// Paired with the registration in onResume, so changes made while paused are not seen.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Relies on a() having set playModePreference; toString throws if f() returns null.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Preference preference = a(key);
		// Only ListPreference results are handled; other preferences and unknown keys are ignored.
		if (preference instanceof ListPreference) {
			final ListPreference listPref = (ListPreference) preference;
			preference.a(listPref.f());
		}
	}
}
