package com.normetia.plexfit.UIHelper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.normetia.plexfit.dialogs.InactivityAlertTimeDialog;
import com.normetia.plexfit.dialogs.InactivityIntervalDialog;
import com.normetia.plexfit.dialogs.SleepTimeDialog;

/**
 * Settings screen in which the activity only hosts SettingsFragment, which loads the preference
 * layout and attaches click handlers. Two checkboxes push their new state to the watch as
 * one-entry PebbleDictionary messages through PebbleHelper. The time and interval items open
 * dialog fragments through showDialog. Both the activity's onStop and the fragment's onDestroy
 * write "pref_switching_app" as false.
 */
public class PrefActivity extends PreferenceActivity {
	
    private SharedPreferences preferences;
    private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragment replaces the activity's content; the transaction runs after onCreate
		// returns, not at once.
		super.onCreate(savedInstanceState);   
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
		
		context = getApplicationContext();
		// onStop relies on this field, so it has to be set here in onCreate.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void onStop(){
		super.onStop();
		// commit writes synchronously, so the flag is stored before the activity finishes
		// stopping.
		preferences.edit().putBoolean("pref_switching_app", false).commit();
	}


	/**
	 * Keeps one editor for its lifetime; its PebbleHelper is created in onCreate and shut down in
	 * onDestroy.
	 */
	public static class SettingsFragment extends PreferenceFragment {
		private PebbleHelper sender;
		private Context context;
		private SharedPreferences preferences;
		private SharedPreferences.Editor editor;
		
		@SuppressLint("ResourceType")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.layout.preference_fragment);
			
			// Uses the activity as context, which the AlertDialog.Builder below needs.
			context = getActivity();
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			editor = preferences.edit();
			sender = new PebbleHelper(context);
			
			CheckBoxPreference syncPref = (CheckBoxPreference) getPreferenceScreen().findPreference("mst");	
			syncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Android toggles and saves the checkbox before this listener runs, so "mst"
					// holds the new state; key 32 gets 1 when it is checked and -1 (0xFFFFFFFF cut
					// to a byte) when it is not.
					PebbleDictionary m = new PebbleDictionary();
					if (preferences.getBoolean("mst", false)){
						m.addInt8(32, (byte) 0x01);
					} else {
						m.addInt8(32, (byte) 0xFFFFFFFF);
					}
					sender.sendMessage(m);
					// Returning false leaves the default click handling in place.
					return false;
				}
			});
			
			Preference sleepPref = getPreferenceScreen().findPreference(getResources().getString(R.string.pref_sleep_time_key));	
			sleepPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Shows an explanation first; only OK opens the sleep time picker and records
					// "sltimeexpl" as true, while CANCEL just closes the dialog.
					AlertDialog explanation = new AlertDialog.Builder(context)
					.setTitle(R.string.sleep_time_explanation_title)
					.setMessage(R.string.sleep_time_explanation)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showDialog(new SleepTimeDialog(), "setSleepTimeDialog");
							editor.putBoolean("sltimeexpl", true).commit();						}
					})
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();     	 
						}	 
					})
					.create();
					explanation.show();

					return false;
				}
			});
			
	
			CheckBoxPreference inactivityAlertPref = (CheckBoxPreference) getPreferenceScreen().findPreference("prefia");	
			inactivityAlertPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					PebbleDictionary m = new PebbleDictionary();
					// Same scheme as "mst", on key 33.
					if (preferences.getBoolean("prefia", false)){
						m.addInt8(33, (byte) 0x01);
					} else {
						m.addInt8(33, (byte) 0xFFFFFFFF);
					}
					sender.sendMessage(m);
					return false;
				}
			});
			
			Preference inactivityTimePref = getPreferenceScreen().findPreference(getResources().getString(R.string.pref_inactivity_time));	
			inactivityTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDialog(new InactivityAlertTimeDialog(), "setInactivityTimeDialog");
					return false;
				}
			});
			
			final Preference inactivityIntervalPref = getPreferenceManager().findPreference(getResources().getString(R.string.pref_inactivity_interval));
			// The summary shows the stored interval only once one has been saved; otherwise the
			// layout's own summary stays.
			if (preferences.contains("prefia_interval")){
				inactivityIntervalPref.setSummary(String.format("Alert will sound if inactive for %d minutes", preferences.getInt("prefia_interval", 60)));
			}
			inactivityIntervalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					InactivityIntervalDialog intervalDialog = new InactivityIntervalDialog();
					intervalDialog.setSummaryPreference(inactivityIntervalPref);
					showDialog(intervalDialog, "setInactivityIntervalDialog");
					// Unlike the other handlers, this one returns true, marking the click as
					// handled.
					return true;
				}
			});
			
			Preference versionPref = getPreferenceScreen().findPreference(getResources().getString(R.string.pref_version_key));	
			// The version summary is a fixed string, not read from the package.
			versionPref.setSummary("3.5.0");
		}
		
		
		/**
		 * Removes any dialog already shown under the same tag, so it is not stacked twice, and
		 * adds the transaction to the back stack; dialog.show commits it.
		 */
		public void showDialog(DialogFragment dialog, String tag) {
		    FragmentTransaction transaction = getFragmentManager().beginTransaction();
		    Fragment prev = getFragmentManager().findFragmentByTag(tag);
		    if (prev != null) {
		    	transaction.remove(prev);
		    }
		    transaction.addToBackStack(null);
		    dialog.show(transaction, tag);
		}
		
		@Override
		public void onDestroy(){
			super.onDestroy();
			// Ends the PebbleHelper created in onCreate and clears the switching flag, as the
			// activity's onStop does.
			sender.shutdown();	
			editor.putBoolean("pref_switching_app", false).commit();
		}
	}
}
