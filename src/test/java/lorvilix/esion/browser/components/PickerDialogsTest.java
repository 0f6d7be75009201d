/*
 * Calls the dateTimePicker method that HomeActivity's web view exposes as esionPTA, by reflection,
 * then turns the newest dialog's wheels with synthetic drags and clicks its buttons. The web
 * view's URL tells the result: null means no callback was made, otherwise it holds the
 * dateTimePickerCallBack call with the chosen value.
 */
package lorvilix.esion.browser.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixretro.esionhd.R;

import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.browser.views.CustomWebView;
import lorvilix.esion.core.Global;

/** 任务 15：网页经 esionPTA.dateTimePicker 选日期时间，选好后网页收到回调 */
@RunWith(RobolectricTestRunner.class)
public class PickerDialogsTest {
	private CustomWebView page;

	@Before
	public void start() {
		RuntimeEnvironment.getApplication().getSharedPreferences(Global.SPFILENAME, 0).edit().putBoolean(Global.SP_ISSHOWGUIDEPAGE0, false).commit();
		page = Robolectric.buildActivity(HomeActivity.class).setup().get().getCurrentWebView();
	}

	/** 网页调用 dateTimePicker，返回打开的选择框 */
	private Dialog pick(String type, String value) throws Exception {
		Object pta = shadowOf(page).getJavascriptInterface("esionPTA");
		Method m = pta.getClass().getMethod("dateTimePicker", String.class);
		m.setAccessible(true);
		// The argument uses single quotes, e.g. {'type':'date','value':'2023-12-31'};
		// getLatestDialog gives the last dialog shown by anything, so a call that opens none
		// returns an earlier one.
		m.invoke(pta, "{'type':'" + type + "','value':'" + value + "'}");
		return ShadowDialog.getLatestDialog();
	}

	private void called(String value) {
		// Robolectric's web view reports the last URL given to loadUrl, which is where the
		// picker's javascript: callback lands.
		assertEquals("javascript:dateTimePickerCallBack('" + value + "')", page.getUrl());
	}

	/** 手指把滚轮拖过整数个项：正数向上，下一项到中间 */
	private void drag(Dialog dialog, int wheelId, int items) {
		// One item counts as 2 × (int)(18 × density) px and a positive count moves the finger up:
		// density 1 and items 1 give dy −36, so the finger goes from y 200 to 164.
		float dy = -items * 2 * (int) (18 * page.getResources().getDisplayMetrics().density);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			dialog.findViewById(wheelId).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? 200 : 200 + dy, 0));
	}

	private void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Runs what the click posted to the main looper, so toasts, dismissals and callbacks exist
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dateRangeRefusesStartAfterEndEmptyIsTodayToTomorrow() throws Exception {
		Dialog dialog = pick("datetodate", "2024-03-09到2024-03-08");
		click(dialog, R.id.btn_datetime_sure);
		assertEquals("开始时间不能晚于结束时间", ShadowToast.getTextOfLatestToast());
		assertNull(page.getUrl());
		click(dialog, R.id.switchEndDate);
		// End month 03 + 1 makes 2024-04-08, which is no longer before the start.
		drag(dialog, R.id.end_month, 1);
		click(dialog, R.id.btn_datetime_sure);
		called("2024-03-09到2024-04-08");
		click(pick("datetodate", "2024-03-09"), R.id.btn_datetime_sure);
		called("2024-03-09到");
		click(pick("datetodate", ""), R.id.btn_datetime_sure);
		LocalDate today = LocalDate.now();
		called(today + "到" + today.plusDays(1));
	}

	@Test
	public void dateTimeReachesPage() throws Exception {
		Dialog dialog = pick("datetime", "2024-02-28 23:59:58");
		drag(dialog, R.id.day, 1);
		click(dialog, R.id.switchTime);
		drag(dialog, R.id.second, 1);
		click(dialog, R.id.btn_datetime_sure);
		called("2024-02-29 23:59:59");
	}

	@Test
	public void aValueThePickerCannotReadOpensNothing() throws Exception {
		pick("datetime", "2024-03-09");
		pick("time", "9点");
		click(pick("date", "2024-03-09"), R.id.btn_datetime_sure);
		called("2024-03-09");
	}

	@Test
	public void dateCancelOnlyCloses() throws Exception {
		click(pick("date", "2023-12-31"), R.id.btn_datetime_cancel);
		assertNull(page.getUrl());
		Dialog dialog = pick("date", "2023-12-31");
		drag(dialog, R.id.year, 1);
		click(dialog, R.id.btn_datetime_sure);
		called("2024-12-31");
	}

	@Test
	public void timeWheelsWrap() throws Exception {
		Dialog dialog = pick("time", "09:59");
		// Minute 59 + 1 wraps to 00 without carrying into the hour, and hour 9 − 10 wraps to 23.
		drag(dialog, R.id.mins, 1);
		drag(dialog, R.id.hour, -10);
		click(dialog, R.id.btn_datetime_sure);
		called("23:00:00");
	}

	@Test
	public void dayCountFollowsMonthAndLeapYear() throws Exception {
		Dialog dialog = pick("date", "2000-01-31");
		// From 2000-01-31: February clamps the day to 29 (2000 is a leap year), 1900 gives 28,
		// 2023 keeps 28, April keeps 28, +2 gives 30, and +1 wraps to 01 because April has 30
		// days.
		String[] expected = { "2000-02-29", "1900-02-28", "2023-02-28", "2023-04-28", "2023-04-30", "2023-04-01" };
		int[][] moves = { { R.id.month, 1 }, { R.id.year, -100 }, { R.id.year, 123 }, { R.id.month, 2 }, { R.id.day, 2 }, { R.id.day, 1 } };
		for (int i = 0; i < moves.length; i++) {
			drag(dialog, moves[i][0], moves[i][1]);
			assertEquals(expected[i], ((TextView) dialog.findViewById(R.id.txtDate)).getText().toString());
		}
	}
}
