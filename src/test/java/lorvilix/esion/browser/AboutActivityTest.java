/*
 * Checks the update item on the About screen against the version file the start-up check reads. A
 * higher version leads to a dialog whose positive button opens the package download, while the
 * file's kept content leads to an up-to-date toast and the current version in the summary. The
 * file is rewritten for the first case and restored in a finally block, so a failing assertion
 * cannot leave it changed.
 */
package lorvilix.esion.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import lorvilix.esion.core.Global;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@SuppressWarnings("deprecation")
	private Preference update(AboutActivity activity) {
		return activity.getPreferenceScreen().findPreference("info_update");
	}

	/** Starts the browser, whose check at start asks the stand-in; then opens About and taps the update item. */
	private AboutActivity startThenAskForUpdate() throws InterruptedException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Removing the key first makes its reappearance the sign that this start's check has
		// ended, not an earlier one.
		sp.edit().remove("version_state").commit();
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Polls at most 200 times 50 ms, about ten seconds, before the assertion below fails.
		for (int i = 0; i < 200 && !sp.contains("version_state"); i++)
			Thread.sleep(50);
		assertTrue("the check at start ended", sp.contains("version_state"));
		AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
		// Calls the click listener directly, then idles the main looper so the dialog or toast it
		// posts exists before the caller inspects it.
		update(activity).getOnPreferenceClickListener().onPreferenceClick(update(activity));
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// job 8
	@SuppressWarnings("deprecation")
	@Test
	public void theCheckAtStartOffersANewerVersionElseSaysLatest() throws Exception {
		// Sets the guide flag false before the browser starts.
		RuntimeEnvironment.getApplication().getSharedPreferences(Global.SPFILENAME, 0).edit()
				.putBoolean(Global.SP_ISSHOWGUIDEPAGE0, false).commit();
		Path version = Paths.get("stubs/version.properties");
		byte[] kept = Files.readAllBytes(version);
		try {
			// FVer 253, with the shown version being 2.5.2, makes the check offer the package
			// named by apk.
			Files.write(version, "FVer=253\napk=esion253.apk\n".getBytes());
			AboutActivity activity = startThenAskForUpdate();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals("http://3g.vendor.example/files/esion253.apk", started.getDataString());

			Files.write(version, kept);
			activity = startThenAskForUpdate();
			assertEquals("当前版本是最新的版本", ShadowToast.getTextOfLatestToast());
			assertEquals("版本号：2.5.2", activity.getPreferenceScreen().findPreference("info_version").getSummary().toString());
		} finally {
			Files.write(version, kept);
		}
	}
}
