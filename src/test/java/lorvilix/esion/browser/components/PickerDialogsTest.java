package lorvilix.esion.browser.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixretro.esionhd.R;

@RunWith(RobolectricTestRunner.class)
public class PickerDialogsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private int[] chosen;

	/** A finger drags the wheel by whole items: up (positive) brings the next item to the middle. */
	private void drag(Dialog dialog, int wheelId, int items) {
		float dy = -items * 2 * (int) (18 * activity.getResources().getDisplayMetrics().density);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			dialog.findViewById(wheelId).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? 200 : 200 + dy, 0));
		}
	}

	private String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dateRangeRefusesStartAfterEndThenReachesListener() {
		WheelDateToDatePickerDialog dialog = new WheelDateToDatePickerDialog(activity, new WheelDateToDatePickerDialog.OnDateToDateSetListener() {
			public void onDateToDateSet(int sy, int sm, int sd, int ey, int em, int ed) { chosen = new int[] { sy, sm, sd, ey, em, ed }; }
		}, 2024, 2, 9, 2024, 2, 8);
		dialog.show();
		click(dialog, R.id.btn_datetime_sure);
		assertEquals("开始时间不能晚于结束时间", ShadowToast.getTextOfLatestToast());
		assertNull(chosen);
		click(dialog, R.id.switchEndDate);
		drag(dialog, R.id.end_month, 1);
		assertEquals("到2024-04-08", text(dialog, R.id.switchEndDate));
		click(dialog, R.id.btn_datetime_sure);
		assertFalse(dialog.isShowing());
		assertArrayEquals(new int[] { 2024, 3, 9, 2024, 4, 8 }, chosen);
	}

	@Test
	public void dateTimeReachesListener() {
		WheelDateTimePickerDialog dialog = new WheelDateTimePickerDialog(activity, new WheelDateTimePickerDialog.OnDateTimeSetListener() {
			public void onDateTimeSet(int y, int m, int d, int h, int mi, int s) { chosen = new int[] { y, m, d, h, mi, s }; }
		}, 2024, 1, 28, 23, 59, 58);
		dialog.show();
		drag(dialog, R.id.day, 1);
		click(dialog, R.id.switchTime);
		drag(dialog, R.id.second, 1);
		assertEquals("2024-02-29", text(dialog, R.id.switchDate));
		assertEquals("23:59:59", text(dialog, R.id.switchTime));
		click(dialog, R.id.btn_datetime_sure);
		assertArrayEquals(new int[] { 2024, 2, 29, 23, 59, 59 }, chosen);
	}

	@Test
	public void dateReachesListenerAndCancelOnlyCloses() {
		WheelDatePickerDialog.OnDateSetListener listener = new WheelDatePickerDialog.OnDateSetListener() {
			public void onDateSet(int y, int m, int d) { chosen = new int[] { y, m, d }; }
		};
		WheelDatePickerDialog dialog = new WheelDatePickerDialog(activity, listener, 2023, 11, 31);
		dialog.show();
		drag(dialog, R.id.year, 1);
		assertEquals("2024-12-31", text(dialog, R.id.txtDate));
		click(dialog, R.id.btn_datetime_cancel);
		assertNull(chosen);
		dialog = new WheelDatePickerDialog(activity, listener, 2023, 11, 31);
		dialog.show();
		drag(dialog, R.id.day, -2);
		click(dialog, R.id.btn_datetime_sure);
		assertArrayEquals(new int[] { 2023, 12, 29 }, chosen);
	}

	@Test
	public void timeReachesListenerAndCyclicWheelsWrap() {
		WheelTimePickerDialog dialog = new WheelTimePickerDialog(activity, new WheelTimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(int h, int m, int s) { chosen = new int[] { h, m, s }; }
		}, 9, 59, 0);
		dialog.show();
		drag(dialog, R.id.mins, 1);
		assertEquals("09:00:00", text(dialog, R.id.txtTime));
		drag(dialog, R.id.hour, -10);
		click(dialog, R.id.btn_datetime_sure);
		assertArrayEquals(new int[] { 23, 0, 0 }, chosen);
	}

	@Test
	public void dayCountFollowsMonthAndLeapYear() {
		WheelDatePickerDialog dialog = new WheelDatePickerDialog(activity, null, 2024, 0, 31);
		String[] expected = { "2024-02-29", "2023-02-28", "2023-03-28", "2023-04-28" };
		int[][] moves = { { R.id.month, 1 }, { R.id.year, -1 }, { R.id.month, 1 }, { R.id.month, 1 } };
		for (int i = 0; i < moves.length; i++) {
			drag(dialog, moves[i][0], moves[i][1]);
			assertEquals(expected[i], text(dialog, R.id.txtDate));
		}
		drag(dialog, R.id.day, 2);
		drag(dialog, R.id.day, 1);
		assertEquals("2023-04-01", text(dialog, R.id.txtDate));
		WheelDatePickerDialog century = new WheelDatePickerDialog(activity, null, 1900, 1, 28);
		drag(century, R.id.day, 1);
		assertEquals("1900-02-01", text(century, R.id.txtDate));
		century = new WheelDatePickerDialog(activity, null, 2000, 1, 28);
		drag(century, R.id.day, 1);
		assertEquals("2000-02-29", text(century, R.id.txtDate));
	}
}
