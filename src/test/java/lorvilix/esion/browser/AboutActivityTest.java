package lorvilix.esion.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@SuppressWarnings("deprecation")
	private Preference update(AboutActivity activity) {
		return activity.getPreferenceScreen().findPreference("info_update");
	}

	@SuppressWarnings("deprecation")
	@Test
	public void showsVersionAndSaysLatestWithoutStoredState() {
		AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("版本号：2.5.2", activity.getPreferenceScreen().findPreference("info_version").getSummary().toString());
		update(activity).getOnPreferenceClickListener().onPreferenceClick(update(activity));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("当前版本是最新的版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offersTheStoredUpdateLink() {
		AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("version_state", 1)
				.putString("update_url", "http://3g.vendor.example/files/esion.apk").commit();
		update(activity).getOnPreferenceClickListener().onPreferenceClick(update(activity));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://3g.vendor.example/files/esion.apk", started.getDataString());
	}
}
