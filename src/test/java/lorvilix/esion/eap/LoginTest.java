/*
 * Exercises the Login activity through its views: fields are filled, the login button is clicked,
 * and the main looper is polled until a dialog other than the progress dialog answers, or until
 * the activity finishes with RESULT_OK and a url extra. Global keeps sign-in state and service
 * addresses in static fields, so signedOut resets them around each test, and tests that change
 * addresses put them back in finally. Remembered passwords, the tag spinner, cancel, the
 * five-failure exit and the Des and Global helpers are checked too.
 */
package lorvilix.esion.eap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.widget.CheckBox;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixretro.esionhd.R;

import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.core.Des;
import lorvilix.esion.core.Global;

/** Sign-in (job 10) against the stand-in in stubs/ (users from stubs/users.properties). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** Global's sign-in state outlives a test: start and leave it signed out. */
	@Before
	@After
	public void signedOut() {
		Global.loginError = 0;
		Global.ThreePWDError = 0;
		Global.bolIsMailLogin = false;
		Global.bolLogout = false;
		Global.strUserID = "";
	}

	/**
	 * Checks the condition first; each round then fails after 30 s, idles the main looper so
	 * posted UI work runs, and sleeps 20 ms so background threads can progress.
	 */
	private static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static Login open(Intent intent) {
		return Robolectric.buildActivity(Login.class, intent).setup().get();
	}

	private static void click(Login login, String user, String pwd) {
		((EditText) login.findViewById(R.id.EditTextUserName)).setText(user);
		((EditText) login.findViewById(R.id.EditTextPassword)).setText(pwd);
		// Clearing the recorded dialogs makes answer wait for this click's dialog; without the
		// reset, an answer from an earlier click would be returned at once.
		ShadowAlertDialog.reset();
		login.findViewById(R.id.ImageButtonLogin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog that answers a sign-in click (the progress dialog shows first). */
	private static AlertDialog answer() {
		// ProgressDialog extends AlertDialog, so the progress dialog shown first would pass a
		// plain null check.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static Intent signedIn(Login login) {
		await(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		return shadowOf(login).getResultIntent();
	}

	@Test
	public void signsInFromHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.homeToWebView(0);
		// homeToWebView(0) is expected to start Login for result with request code 1, which
		// receiveResult answers later.
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		Login login = open(started.intent);
		// Empty fields are refused with a toast before any dialog: no user gives 请输入工号, and a user
		// without a password gives 请输入密码.
		click(login, "", "");
		assertEquals("请输入工号", ShadowToast.getTextOfLatestToast());
		click(login, "test", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

		// the message is the server's text between value=' and '></info>
		click(login, "test", "wrong");
		assertEquals("用户名或密码错误", message(answer()));

		click(login, "test", "test123");
		Intent result = signedIn(login);
		String url = result.getStringExtra("url");
		assertTrue(url, url.matches("https://sso\\.vendor\\.example/ssoAuth/loginValidate\\?service=http%3A%2F%2Feap\\.vendor\\.example%2F&ticket=PT-\\d+"));
		assertTrue(Global.bolLogout);
		// Handing the result back is what makes home's web view load the ticket URL.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals(url, home.getCurrentWebView().getUrl());
		home.stopLockAppTimer();
	}

	@Test
	public void restrictedUserPassesWithTheThirdPassword() {
		Login login = open(new Intent());
		click(login, "three", "pass3");
		AlertDialog dialog = answer();
		// The restricted account's dialog has an EditText as its view; the third password typed
		// there and then OK complete the sign-in.
		assertEquals("该账户已设置限制电脑登录", shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText("third3");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(signedIn(login).getStringExtra("url").contains("&ticket=PT-"));
	}

	@Test
	public void remembersUserAndPasswordEncrypted() {
		Login login = open(new Intent());
		((CheckBox) login.findViewById(R.id.cBRememberPWD)).setChecked(true);
		click(login, "plain", "plain123");
		signedIn(login);
		SharedPreferences sp = login.getSharedPreferences("EsionHD_M", 0);
		assertTrue(sp.getBoolean("ISENCRYPT", false));
		// The default equals the plain text, so a missing key fails the check just as a plain
		// stored value would.
		assertNotEquals("plain", sp.getString("USERNAME", "plain"));
		assertNotEquals("plain123", sp.getString("PWD", "plain123"));

		Login next = open(new Intent());
		assertEquals("plain", ((EditText) next.findViewById(R.id.EditTextUserName)).getText().toString());
		assertEquals("plain123", ((EditText) next.findViewById(R.id.EditTextPassword)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.cBRememberPWD)).isChecked());
	}

	@Test
	public void registersTheUsersTag() {
		Login login = open(new Intent());
		((EditText) login.findViewById(R.id.EditTextUserName)).setText("test");
		login.findViewById(R.id.TextTag).performClick();
		Spinner tags = login.findViewById(R.id.spinnerTag);
		assertEquals(View.VISIBLE, tags.getVisibility());
		// the platform hands the chosen row to the listener
		tags.getOnItemSelectedListener().onItemSelected(tags, tags.getAdapter().getView(2, null, tags), 2, 2);
		assertEquals("testC", ((TextView) login.findViewById(R.id.TextTag)).getText().toString());
		assertEquals(View.GONE, tags.getVisibility());
		assertEquals("testC", login.getSharedPreferences("EsionHD_M", 0).getString("TAG", ""));
	}

	@Test
	public void cancelReturnsCanceled() {
		Login login = open(new Intent());
		login.findViewById(R.id.ImageButtonCancel).performClick();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}

	@Test
	public void spacedPasswordIsEapPasswordThenMailPassword() {
		Login login = open(new Intent());
		// The first word is the EAP password and the second the mail one: mail123 test123 fails,
		// while the reverse succeeds with the encoded mail login address as service.
		click(login, "test", "mail123 test123");
		assertEquals("用户名或密码错误", message(answer()));
		click(login, "test", "test123 mail123");
		String url = signedIn(login).getStringExtra("url");
		assertTrue(url, url.contains("service=http%3A%2F%2Fmail.vendor.example%3A8002%2Fwebmail%2Flogin.do%3Fkey%3D"));
		assertTrue(Global.bolIsMailLogin);
	}

	@Test
	public void fiveFailuresEndTheApp() {
		Login login = open(new Intent());
		// Four failures give the usual message; the fifth gives the limit message, and its OK
		// button kills the process.
		for (int i = 0; i < 4; i++) {
			click(login, "test", "wrong");
			assertEquals("用户名或密码错误", message(answer()));
		}
		click(login, "test", "wrong");
		AlertDialog dialog = answer();
		assertEquals("您连续输入错误超过三次!", message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** A sign-in request that gets no answer (ticket, mail status, mail ticket) is told or tried on, not a crash. */
	@Test
	public void unansweredRequestsAreNoCrash() {
		// The original addresses are saved first and restored in finally; each step also restores
		// the address it changed, so only one address is unreachable at a time.
		String ticket = Global.HOSTADDRESSTICKETOUT, mail = Global.MailAddress, mailTicket = Global.MailGetTicket;
		Login login = open(new Intent());
		try {
			// An unreachable ticket address is expected to give 用户未登录, and an unreachable mail
			// address or mail ticket address 用户名或密码错误, each in a dialog.
			Global.HOSTADDRESSTICKETOUT = "http://down.vendor.example/";
			click(login, "test", "test123");
			assertEquals("用户未登录", message(answer()));
			Global.HOSTADDRESSTICKETOUT = ticket;
			Global.MailAddress = "http://down.vendor.example/";
			click(login, "test", "test123 mail123");
			assertEquals("用户名或密码错误", message(answer()));
			Global.MailAddress = mail;
			Global.MailGetTicket = "http://down.vendor.example/";
			click(login, "test", "test123 mail123");
			assertEquals("用户名或密码错误", message(answer()));
		} finally {
			Global.HOSTADDRESSTICKETOUT = ticket;
			Global.MailAddress = mail;
			Global.MailGetTicket = mailTicket;
		}
	}

	/** Des gives back what it was given, and "" (an empty field) for what no longer decrypts; Base and Global helpers. */
	@Test
	public void storedValuesReadBackAndHelpersHold() {
		assertEquals("plain", Des.decrypt(Des.encrypt("plain", Global.DESKey), Global.DESKey));
		// Dropping the first two characters leaves text that no longer decrypts, and Login is
		// expected to show an empty user name instead.
		RuntimeEnvironment.getApplication().getSharedPreferences("EsionHD_M", 0).edit().putBoolean("ISENCRYPT", true)
				.putString("USERNAME", Des.encrypt("plain", Global.DESKey).substring(2)).commit();
		Login login = open(new Intent());
		assertEquals("", ((EditText) login.findViewById(R.id.EditTextUserName)).getText().toString());
		// "a, b, c" split on ", " is expected to give a, b and c.
		assertArrayEquals(new String[] { "a", "b", "c" }, login.stringSplit("a, b, c", ", "));
		Global.isTestService = true;
		// setService recomputes the addresses from isTestService, so it runs after each change;
		// the final assert confirms the production logout address is back.
		Global.setService();
		try {
			assertTrue(Global.LogoutAddress.startsWith("http://test8.vendor.example:7778/"));
			assertTrue(Global.FEEDBACKSUBMITURL.startsWith("http://test8.vendor.example:7778/"));
		} finally {
			Global.isTestService = false;
			Global.setService();
		}
		assertEquals("http://eap.vendor.example/bws/resource/page/logout.jsp", Global.LogoutAddress);
	}
}
