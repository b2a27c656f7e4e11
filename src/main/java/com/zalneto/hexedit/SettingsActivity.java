/*
 * Shows the settings screen. It loads two preference XML resources and fills each checkbox and
 * list from the private "settings" SharedPreferences. It writes every value back there in onPause,
 * so changes only take effect once the screen is left. Each list stores its choice as a numeric
 * string that is also the index into its entry array, used for the summary and for the int that is
 * saved. Root-mode handling is guarded by null checks on its checkbox, which onCreate clears after
 * removing the root-mode screen. Consent for data use is read and saved through DialogConsent.
 */
package com.zalneto.hexedit;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalneto.hexedit.dialogs.DialogConsent;

import java.io.File;

public class SettingsActivity extends PreferenceActivity 
{
    private Context context;
    private PreferenceScreen screenMain;
	private CheckBoxPreference checkRootMode;
	private CheckBoxPreference checkHideNonAccessableStorages;
	private CheckBoxPreference checkShowFullName;
	private CheckBoxPreference checkShowHiddenFiles;
	private CheckBoxPreference checkRememberPath;
	private CheckBoxPreference checkSyntaxHigh;
	private CheckBoxPreference checkAutoSpaces;
	private CheckBoxPreference checkDontLockScreen;
	private ListPreference listWhenCopy;
	private ListPreference listTheme;
	private ListPreference listHelpLang;
	private ListPreference listSortingType;
	private ListPreference listSortingMode;
	private ListPreference listFilesTextSize;
	private SwitchPreference switchDataUsage = null;
	
	/**
	 * The same keys are read in onCreate and written in onPause, so renaming a key in one place
	 * means renaming it in the other.
	 */
	private SharedPreferences mSettings;
	private PreferenceCategory categoryDonate; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		context = this;
		mSettings = getSharedPreferences("settings", MODE_PRIVATE);		
		Resources resources = getResources();
		
		// Set before super.onCreate and before any view is inflated so it applies; a value other
		// than 0 or 1 keeps the theme the manifest gives.
		switch (HexStaticVals.theme)
		{
			case 0: setTheme(R.style.AppTheme); break; //default
			case 1: setTheme(R.style.AppThemeDark); break; 
		}
		
		super.onCreate(savedInstanceState);	
		ActionBar actionBar = getActionBar();	
		if(actionBar != null) actionBar.setTitle(getResources().getString(R.string.label_settings));
		addPreferencesFromResource(R.xml.settings);
		
		categoryDonate = (PreferenceCategory) findPreference("categoryDonate");
		screenMain = (PreferenceScreen) findPreference("screenMain");		
		checkHideNonAccessableStorages = (CheckBoxPreference) findPreference("checkHideNonAccessableStorages");
		checkShowFullName = (CheckBoxPreference) findPreference("checkShowFullName");
		checkShowHiddenFiles = (CheckBoxPreference) findPreference("checkShowHiddenFiles");
		checkRememberPath = (CheckBoxPreference) findPreference("checkRememberPath");
		checkSyntaxHigh = (CheckBoxPreference) findPreference("checkSyntaxHigh");
		checkAutoSpaces = (CheckBoxPreference) findPreference("checkAutoSpaces");
		checkRootMode = (CheckBoxPreference) findPreference("checkRootMode");		
		checkDontLockScreen = (CheckBoxPreference) findPreference("checkDontLockScreen");		
		listWhenCopy = (ListPreference) findPreference("listWhenCopy");	
        listHelpLang = (ListPreference) findPreference("listHelpLang");
		listTheme = (ListPreference) findPreference("listTheme");
		listSortingType = (ListPreference) findPreference("listSortingType");
		listSortingMode = (ListPreference) findPreference("listSortingMode");		
		listFilesTextSize = (ListPreference) findPreference("listFilesTextSize");
		
		// Drops the root-mode sub-screen; clearing checkRootMode afterwards makes each null check
		// on it below skip root handling, including the su search in check_root.
		final PreferenceScreen main_screen = (PreferenceScreen)findPreference("screenMain");
		main_screen.removePreference(findPreference("rootModeScreen"));
		checkRootMode = null;
		
		// Added after settings.xml, so the privacy items appear below it; the switch shows the
		// consent DialogConsent holds, not a value from mSettings.
		addPreferencesFromResource(R.xml.privacy);
		switchDataUsage = (SwitchPreference) findPreference("switchDataUsage");
		switchDataUsage.setChecked(DialogConsent.getConsent(context));
		
		findPreference("preferenceOurPrivacy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{	
			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				// Builds the privacy dialog by hand: the HTML text lists the ad networks
				// HexActivity reports, and LinkMovementMethod makes its links tappable.
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				TextView textView = new TextView(context, null, android.R.attr.textAppearanceSmall);
				textView.setGravity(Gravity.CENTER);
				textView.setClickable(true);
				textView.setFocusable(true);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText(Html.fromHtml(DialogConsent.AdNetworksFragment.getPrivacyText(HexActivity.getAdNetworks(), "https://privacy-policy.example/")));
				layout.addView(textView);
				// getLayoutParams is non-null here only because addView gave the TextView default
				// LinearLayout params, so these margins must stay after addView.
				LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
				lParams.topMargin = Utils.dp_to_px(context, 10); 
				lParams.bottomMargin = Utils.dp_to_px(context, 10); 
				lParams.leftMargin = Utils.dp_to_px(context, 10); 
				lParams.rightMargin = Utils.dp_to_px(context, 10); 
				AlertDialog dlg = new AlertDialog.Builder(context).setView(layout).create();
				dlg.show();
				// Returning false leaves the click unconsumed, so the framework's own handling of
				// the preference still runs.
				return false;
			}
		});
		
		// Returning false keeps the framework from applying the value itself; the listener sets it
		// and picks the summary by index, so a value of "2" shows entry 2 of
		// entry_files_text_size. Each value must parse as an int inside the array. The listeners
		// below follow the same pattern with their own arrays.
		listFilesTextSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) 
			{		
				String str = (String)value;
				listFilesTextSize.setValue(str);
				CharSequence entries[] = resources.getStringArray(R.array.entry_files_text_size);
				listFilesTextSize.setSummary(entries[Integer.parseInt(str)]);
				return false;
			}
		});
		
		listWhenCopy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) 
			{		
				String str = (String)value;
				listWhenCopy.setValue(str);
				CharSequence entries[] = resources.getStringArray(R.array.entry_when_copy);
				listWhenCopy.setSummary(entries[Integer.parseInt(str)]);
				return false;
			}
		});	
        
		listHelpLang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) 
			{		
				String str = (String)value;
				listHelpLang.setValue(str);
				CharSequence entries[] = resources.getStringArray(R.array.entry_help_lang);
				listHelpLang.setSummary(entries[Integer.parseInt(str)]);				
				return false;
			}
		});		
		
		listTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) 
			{		
				String str = (String)value;
				listTheme.setValue(str);
				CharSequence entries[] = resources.getStringArray(R.array.entry_themes);
				listTheme.setSummary(entries[Integer.parseInt(str)]);
				return false;
			}
		});
		
		listSortingType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) 
			{		
				String str = (String)value;
				listSortingType.setValue(str);
				CharSequence entries[] = resources.getStringArray(R.array.entry_sorting_type);
				listSortingType.setSummary(entries[Integer.parseInt(str)]);
				return false;
			}
		});
		
		listSortingMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) 
			{		
				String str = (String)value;
				listSortingMode.setValue(str);
				CharSequence entries[] = resources.getStringArray(R.array.entry_sorting_mode);
				listSortingMode.setSummary(entries[Integer.parseInt(str)]);
				return false;
			}
		});
		// Seeds su_mode only when absent, so an existing value is never overwritten; API 24 and up
		// gets 1, lower versions get 0.
		if(!mSettings.contains("su_mode")) //правильный SU для Android 7+
		{
			if (Build.VERSION.SDK_INT >= 24) mSettings.edit().putInt("su_mode", 1).apply();				
			else mSettings.edit().putInt("su_mode", 0).apply();
		}		
		if(checkRootMode != null) checkRootMode.setChecked(mSettings.getBoolean("root", false));
		checkHideNonAccessableStorages.setChecked(mSettings.getBoolean("hide_non_accessable", true));
		checkShowHiddenFiles.setChecked(mSettings.getBoolean("hidden_files", false));
		checkSyntaxHigh.setChecked(mSettings.getBoolean("syntaxcolor", true));
		checkAutoSpaces.setChecked(mSettings.getBoolean("autospace", true));
		checkDontLockScreen.setChecked(mSettings.getBoolean("lockscreen", true));
		checkRememberPath.setChecked(mSettings.getBoolean("remember_path", true));
		checkShowFullName.setChecked(mSettings.getBoolean("show_full_name", false));
		// The stored int is passed to setValueIndex and must lie within the list's entry values; a
		// missing theme key selects index 1.
		listFilesTextSize.setValueIndex(mSettings.getInt("files_text_size", 1));
		listTheme.setValueIndex(mSettings.getInt("theme", 1));
		listHelpLang.setValueIndex(get_lang());
		listSortingType.setValueIndex(mSettings.getInt("sort1", 0));
		listSortingMode.setValueIndex(mSettings.getInt("sort2", 0));	
		listWhenCopy.setValueIndex(mSettings.getInt("when_copy", 0));
		if(checkRootMode != null)
		{
			// Turning the box on only opens the confirmation dialog, and turning it off unchecks
			// it; returning false stops the framework from applying either change itself.
			checkRootMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) 
				{		
					Boolean check = (Boolean)value;				
					if(check) show_root_accept_dialog(); else checkRootMode.setChecked(false);						
					return false;
				}
			});
			check_root();			
		}
	}
	
	/**
	 * Returns the saved help-language index. When none is saved, it returns 1 if test_locale
	 * resolves to "ru" and 0 otherwise; a failed lookup also gives 0.
	 */
	private int get_lang()
	{
		int id = 0;
		if(mSettings.contains("lang")) id = mSettings.getInt("lang", 0);
		else 
		{
			try
			{
				id = getResources().getString(R.string.test_locale).equals("ru") ? 1 : 0;
			}
			catch (Exception e){}
		}
		return id;
	}
	
	/**
	 * Saves every value on each pause, not only changed ones. Each list value is parsed back to
	 * the int that onCreate passes to setValueIndex, which keeps the two in step; apply writes to
	 * disk asynchronously.
	 */
	@Override
    protected void onPause()
    {
        super.onPause();
        SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt("when_copy", Integer.parseInt(listWhenCopy.getValue()));
		editor.putInt("theme", Integer.parseInt(listTheme.getValue()));
		HexStaticVals.theme = Integer.parseInt(listTheme.getValue()); // screens created from now on use it
		editor.putInt("lang", Integer.parseInt(listHelpLang.getValue()));
		editor.putInt("sort1", Integer.parseInt(listSortingType.getValue()));
		editor.putInt("sort2", Integer.parseInt(listSortingMode.getValue()));	
		editor.putInt("files_text_size", Integer.parseInt(listFilesTextSize.getValue()));
		if(checkRootMode != null) editor.putBoolean("root", checkRootMode.isChecked());	
		editor.putBoolean("hide_non_accessable", checkHideNonAccessableStorages.isChecked());
		editor.putBoolean("hidden_files", checkShowHiddenFiles.isChecked());		
		editor.putBoolean("show_full_name", checkShowFullName.isChecked());
		editor.putBoolean("syntaxcolor", checkSyntaxHigh.isChecked());
		editor.putBoolean("autospace", checkAutoSpaces.isChecked());
		editor.putBoolean("lockscreen", checkDontLockScreen.isChecked());
		editor.putBoolean("remember_path", checkRememberPath.isChecked());
		if(switchDataUsage != null) DialogConsent.setConsent(context, switchDataUsage.isChecked());
		editor.apply();	
    }
	
	/**
	 * Unchecks first so the box stays off while the dialog is open and if it is dismissed without
	 * a button; only Accept checks it.
	 */
	private void show_root_accept_dialog()
	{
		checkRootMode.setChecked(false);
		new AlertDialog.Builder(context)
		.setMessage("Warning!\n\nWrong using of program in this mode may damage your device.\n\nAll changes in Root mode you make to your risk!")
		.setPositiveButton("Accept", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				checkRootMode.setChecked(true);				
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				checkRootMode.setChecked(false);				
			}
		})
		.create().show();
	}
	
	/**
	 * Disables the box while a background thread looks for su, first in fixed directories and then
	 * through Shell.searchBin. Results go through runOnUiThread because the checkbox must be
	 * changed on the main thread. If su is found the box is re-enabled; otherwise it is unchecked
	 * and stays disabled.
	 */
	private void check_root()
	{
		checkRootMode.setEnabled(false);
		new Thread(new Runnable() {
		@Override
		public void run() 
		{	
			boolean r = findBinary("su");
			if(!r && !Shell.searchBin("su").isEmpty()) r = true;
			if(r) 
			{
				runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					checkRootMode.setEnabled(true);					
				}});
			}
			else 
			{
				runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					checkRootMode.setChecked(false);					
				}});
			}			
		}}).start();
	}
	
	/**
	 * Returns true at the first listed directory where bin exists; each entry ends in "/" so
	 * concatenation forms the path, for example "/system/xbin/su".
	 */
	private boolean findBinary(String bin) 
	{
    	boolean found = false;
        String[] places = {"/sbin/", "/system/bin/", "/system/xbin/",
						   "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", 
        				   "/system/bin/failsafe/", "/data/local/", "/su/bin/", "/su/xbin/", "/su/sbin/"};							  
        for (String place : places) 
		{
            if (new File(place + bin).exists()) 
			{
                found = true;
                break;
            }
        }
        return found;
    }
}
