/*
 * Shows the preference screen from R.xml.podcast_prefs, keeps each list preference's summary set
 * to its chosen entry, and offers a static reader for the default play mode that other code can
 * call without opening the screen. The change listener is registered in onResume and removed in
 * onPause, so summaries update only while the screen is in front; onResume also refreshes the
 * play-mode summary to cover changes made while paused.
 */
package com.mivorio.dev137436.app239381;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Falls back to STREAM when no value is stored; a stored string is mapped with valueOf, so it
	 * must equal a PlayMode constant name or IllegalArgumentException is thrown.
	 */
	public static PlayMode readPlayMode(Context context) {
		PlayMode result = PlayMode.STREAM;
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			String modeName = prefs.getString(
					"DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			result = PlayMode.valueOf(modeName);
		}
		return result;
	}
	
	private ListPreference playModePreference;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);
		ActionBar ab = getSupportActionBar();
		if (null != ab) {
			ActivityUtil.setupActionBar(ab, true, false);
			ActivityUtil.setTitle(ab, getString(R.string.app_name));
			ab.setHomeButtonEnabled(false);
		}
		// Same key that readPlayMode reads, so this list edits the value the rest of the app uses.
		playModePreference = (ListPreference)getPreferenceScreen().findPreference(
				"DEFAULT_PLAY_MODE");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {		
		super.onResume();
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(this);
		if (null != prefs) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = findPreference(key);
		// Only list preferences get their summary updated; other keys and types are ignored.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference)pref;
			pref.setSummary(listPref.getEntry());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHooks.onStop(this);
	}
	
}
