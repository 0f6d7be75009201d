/*
 * Shows an About screen from a preference layout that displays the app version and offers an
 * update check. Clicking the update entry reads a saved "version_state" flag from the default
 * shared preferences and either shows a toast saying the current version is the latest, or asks
 * whether to update now. Confirming opens the saved update URL in an external viewer.
 */
package lorvilix.esion.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import lorvilix.esion.core.Global;

import com.ixretro.esionhd.R;

public class AboutActivity extends PreferenceActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The about layout must define preferences with the keys "info_version" and "info_update",
		// because both are looked up by key just below.
		addPreferencesFromResource(R.layout.about);
		
		Preference info_version = getPreferenceScreen().findPreference("info_version");
		info_version.setSummary("版本号：" + Global.version);
		
		Preference info_update = getPreferenceScreen().findPreference("info_update");
		info_update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this.getApplicationContext());
				// A missing "version_state" reads as 0, which means up to date; any nonzero value,
				// such as 1, opens the update dialog.
				int version_state = sp.getInt("version_state", 0);
				if(version_state == 0){
					Toast.makeText(getApplicationContext(), "当前版本是最新的版本", Toast.LENGTH_SHORT).show();
				}else{
					AlertDialog.Builder updateBuilder = new AlertDialog.Builder(AboutActivity.this);
					updateBuilder.setMessage("有新版本可以更新，是否现在更新？");
					updateBuilder.setPositiveButton("立刻更新", new android.content.DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this);
							// If no "update_url" has been saved, Global.UPDATAADDRESSOUT is used
							// instead.
							String update_url = preferences.getString("update_url", Global.UPDATAADDRESSOUT);
							Uri uri = Uri.parse(update_url);
							// ACTION_VIEW with this URI passes the address to whichever installed
							// app handles it, typically a browser.
							Intent update = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(update);
						}
					});
					updateBuilder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					updateBuilder.create().show();
				}
				// Returning true marks the click as handled on both branches.
				return true;
			}
		});
	}
	
	/**
	 * Calls only the superclass handler and adds nothing of its own.
	 */
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
}
