/*
 * Robolectric tests of the calendar activity in a 1280x800 landscape layout. They cover month
 * navigation, adding, editing and deleting schedules in the popup, repeat matching, reminder
 * alarms, and syncing with the mail calendar. open() zeroes the activity's static month and year
 * jumps before building it, and signOut() clears the global login state after each test. The
 * helpers act like a user: pick jumps through the month table and selects a day, and dayView,
 * openAdd and add build on it. Expected alarm times come from at(), which uses the default time
 * zone, so tests that change the zone restore it in finally.
 */
package lorvilix.esion.browser.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretro.esionhd.R;

import lorvilix.esion.browser.HomeActivity;
import lorvilix.esion.browser.adapters.CalendarAdapter;
import lorvilix.esion.browser.adapters.SimpleCalendarAdapter;
import lorvilix.esion.core.Global;
import lorvilix.esion.helper.ScheduleDAO;
import lorvilix.esion.receivers.AlarmReceiver;
import lorvilix.esion.utils.HttpSchedule;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class CalendarActivityTest {
	private CalendarActivity activity;
	/**
	 * Captured when the test object is created; the tests compare it with what the activity shows
	 * as today.
	 */
	private final Calendar now = Calendar.getInstance();
	private final int thisYear = now.get(Calendar.YEAR);

	@Before
	public void open() {
		// These fields are static, so they outlive the previous test's activity; they are zeroed
		// before the activity is created.
		ReflectionHelpers.setStaticField(CalendarActivity.class, "jumpMonth", 0);
		ReflectionHelpers.setStaticField(CalendarActivity.class, "jumpYear", 0);
		activity = Robolectric.setupActivity(CalendarActivity.class);
		idle();
	}

	@After
	public void signOut() {
		// Restores the signed-out state that the sync test sets. strUserID goes back to "" even
		// after a test sets it to null.
		Global.MAILCOOKIE = null;
		Global.bolLogout = false;
		Global.strUserID = "";
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private GridView grid() {
		return (GridView) activity.findViewById(R.id.gv_calendar);
	}

	private String cell(int position) {
		// Reads the day number of a laid-out grid child; position counts from the first cell of
		// the grid, not from day 1.
		return ((TextView) grid().getChildAt(position).findViewById(R.id.tvtext)).getText().toString();
	}

	/** 月视图中用年月表跳到该月并选中该日 */
	private void pick(int year, int month, int day) {
		// The year is read from the first four characters of txt_date. Item 0 of the month table
		// steps back a year, item 14 steps forward, and item month+1 selects the month. For
		// example, from 2026, pick(2025, 6, …) clicks item 0 once and then item 7.
		click(R.id.btn_month);
		GridView months = (GridView) activity.findViewById(R.id.gv_month);
		while (Integer.parseInt(text(activity, R.id.txt_date).substring(0, 4)) > year)
			months.performItemClick(null, 0, 0);
		while (Integer.parseInt(text(activity, R.id.txt_date).substring(0, 4)) < year)
			months.performItemClick(null, 14, 0);
		months.performItemClick(null, month + 1, 0);
		idle();
		// The month's first-day cell plus day-1 is the cell of the day; for June 2025 the first
		// cell holds day 1, so day 10 is position 9.
		int position = ((CalendarAdapter) grid().getAdapter()).getStartPositon() + day - 1;
		grid().performItemClick(grid().getChildAt(position), position, position);
		idle();
	}

	@SuppressWarnings("unchecked")
	private List<String> listed(String key) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.lv_schedule)).getAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(((Map<String, String>) adapter.getItem(i)).get(key));
		return items;
	}

	private List<String> dayView(int year, int month, int day) {
		pick(year, month, day);
		click(R.id.btn_day);
		return listed("scheduleContent");
	}

	private PopupSchedule openAdd(int year, int month, int day) {
		pick(year, month, day);
		click(R.id.btn_add);
		return activity.popupSchedule;
	}

	private void save(PopupSchedule pop, String title, int repeat) {
		pop.edit_title.setText(title);
		// The tests use repeat index 1 for their daily cases, 2 weekly, 3 monthly and 4 yearly.
		// idle lets the spinner's selection be delivered before save is pressed.
		pop.sp_repeat.setSelection(repeat);
		idle();
		pop.btn_save.performClick();
		idle();
	}

	private void add(int year, int month, int day, String title, int repeat) {
		save(openAdd(year, month, day), title, repeat);
	}

	private void startTime(PopupSchedule pop, int hour, int minute) {
		pop.btn_starttime.performClick();
		idle();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Sets the dialog's time and confirms it, so the popup receives the time through the
		// positive button.
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static long at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so the expected trigger time lands exactly
		// on the minute. month is 1-based.
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	private void confirm(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	// 任务16：日历

	@Test
	public void theHomeMenusCalendarEntryOpensTheCalendar() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_menu).performClick();
		idle();
		// The menu is a popup window; its grid is taken from the latest popup shown.
		GridView menu = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gv_menu);
		TextView entry = (TextView) menu.getAdapter().getView(5, null, menu);
		assertEquals("日程管理", entry.getText().toString());
		// Item 5 must be the calendar entry, with the calendar drawable as its top compound
		// drawable.
		assertEquals(R.drawable.menu_calendar, shadowOf(entry.getCompoundDrawables()[1]).getCreatedFromResId());
		menu.performItemClick(entry, 5, 5);
		Intent started = shadowOf(home).getNextStartedActivity();
		Activity calendar = Robolectric.buildActivity(CalendarActivity.class, started).setup().get();
		// Opened from the menu's intent, the calendar shows the current year and month, followed
		// by a tab.
		assertTrue(text(calendar, R.id.txt_date).startsWith(thisYear + "年" + (now.get(Calendar.MONTH) + 1) + "月\t"));
	}

	@Test
	public void monthGridWithItsLunarYearLineAndBackToToday() {
		pick(2025, 6, 1);
		// The header holds the Gregorian month, the lunar month and the lunar year, separated by
		// tabs.
		assertEquals("2025年6月\t闰6月\t蛇年(乙巳年)", text(activity, R.id.txt_date));
		// 2025年6月1日是星期日
		assertEquals("1", cell(0));
		// June ends at cell 29; July 1 to 12 fill the rest of the 42-cell grid, up to cell 41.
		assertEquals("30", cell(29));
		assertEquals("1", cell(30));
		assertEquals("12", cell(41));
		click(R.id.btn_today);
		assertTrue(text(activity, R.id.txt_date).startsWith(thisYear + "年" + (now.get(Calendar.MONTH) + 1) + "月\t"));
	}

	@Test
	public void nextAndPreviousMonthAcrossTheYearEnd() {
		pick(thisYear, 12, 1);
		// From December, next month rolls over into January of the following year, and previous
		// month rolls back.
		click(R.id.btn_nextmonth);
		assertTrue(text(activity, R.id.txt_date).startsWith((thisYear + 1) + "年1月\t"));
		click(R.id.btn_premonth);
		assertTrue(text(activity, R.id.txt_date).startsWith(thisYear + "年12月\t"));
		((GridView) activity.findViewById(R.id.gv_month)).performItemClick(null, 14, 0);
		assertTrue(text(activity, R.id.txt_date).startsWith((thisYear + 1) + "年12月\t"));
	}

	@Test
	public void opensAfterSignOut() {
		// With no signed-in user the activity must still open and draw its month grid.
		Global.strUserID = null;
		activity = Robolectric.setupActivity(CalendarActivity.class);
		pick(2025, 6, 1);
		assertEquals("1", cell(0));
	}

	@Test
	public void addedScheduleShowsOnItsDayAndInTheListAndItsReminderRings() throws Exception {
		PopupSchedule pop = openAdd(2025, 6, 10);
		// Saving an empty schedule shows an alert, and the popup stays open.
		pop.btn_save.performClick();
		idle();
		assertEquals("日程信息不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(pop.isShowing());
		startTime(pop, 9, 5);
		save(pop, "周会", 0);
		assertFalse(pop.isShowing());

		click(R.id.btn_day);
		assertEquals(Arrays.asList("周会"), listed("scheduleContent"));
		assertEquals("周会", text(activity, R.id.tv_subject));
		click(R.id.btn_list);
		assertEquals(Arrays.asList("周会"), listed("scheduleContent"));
		// The time entry gives the start as date and time, followed on the next line by the end on
		// the same date.
		assertTrue(listed("time").get(0).startsWith("2025-06-10 09:05\n2025-06-10 "));

		// 默认提前10分钟提醒
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// 09:05 minus the 10-minute default lead gives 08:55.
		assertEquals(at(2025, 6, 10, 8, 55), alarm.getTriggerAtMs());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Firing the alarm lets AlarmReceiver start AlarmActivity; its content shows the subject
		// and the start time followed by "~".
		alarm.operation.send();
		idle();
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		AlarmActivity ring = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
		assertEquals("周会", text(ring, R.id.dialog_content));
		assertTrue(text(ring, R.id.alarm_time).startsWith("09:05~"));
	}

	@Test
	public void editAndDeleteAScheduleInThePopup() {
		add(2025, 6, 10, "周会", 0);
		click(R.id.btn_day);
		click(R.id.btn_edit);
		PopupSchedule pop = activity.popupSchedule;
		assertEquals("日程详情", pop.txt_top.getText().toString());
		assertFalse(pop.edit_title.isEnabled());
		// The popup opens as a read-only detail view. The first press of save switches it to
		// editing, and the second, inside save(), stores the change.
		pop.btn_save.performClick(); // 进入编辑
		save(pop, "周会改", 0);
		assertEquals(Arrays.asList("周会改"), listed("scheduleContent"));
		assertEquals("周会改", text(activity, R.id.tv_subject));

		click(R.id.btn_edit);
		activity.popupSchedule.btn_delete.performClick();
		idle();
		// Deleting from the popup and confirming with the positive button removes the schedule.
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(), listed("scheduleContent"));
	}

	@Test
	public void theDetailPanesDeleteRemovesOnlyTheScheduleShown() {
		add(2025, 6, 10, "周会", 0);
		add(2025, 6, 10, "评审", 0);
		assertEquals(2, dayView(2025, 6, 10).size());
		String shown = text(activity, R.id.tv_subject);
		click(R.id.btn_delete);
		// In this pane the confirming button is the negative one; only the schedule whose subject
		// was shown is removed.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, listed("scheduleContent").size());
		assertFalse(listed("scheduleContent").contains(shown));
	}

	@Test
	public void aRepeatingScheduleAcrossTheYearEndEndsItsStoredSpanAfterTheDayShown() {
		ScheduleVO vo = new ScheduleVO();
		vo.setScheduleSubject("跨年值班");
		vo.setScheduleStartDate("2024-12-31");
		vo.setScheduleEndDate("2025-01-01");
		vo.setScheduleStartTime("20:00");
		vo.setScheduleEndTime("08:00");
		// A daily schedule running from 20:00 to 08:00 the next day, stored directly through the
		// DAO.
		vo.setScheduleTypeID(1);
		int id = new ScheduleDAO(activity).save(vo);
		PopupSchedule pop = new PopupSchedule(activity);
		// Opened for 2025-03-05 (month is 1-based); the end date must fall on the next day,
		// 2025-03-06, because the span crosses midnight.
		pop.setDate(2025, 3, 5, id);
		assertTrue(pop.btn_enddate.getText().toString().startsWith("2025-03-06"));
	}

	@Test
	public void theDayViewsSmallCalendarPicksAnotherDayAfterTheMonthIsChosenAgain() {
		add(2025, 6, 12, "评审", 0);
		assertEquals(Arrays.asList(), dayView(2025, 6, 10));
		((GridView) activity.findViewById(R.id.gv_month)).performItemClick(null, 7, 0);
		idle();
		GridView small = (GridView) activity.findViewById(R.id.gv_simplecalendar);
		// The small calendar's first-day cell plus 11 is June 12, a Thursday, which holds the 评审
		// schedule.
		int position = ((SimpleCalendarAdapter) small.getAdapter()).getStartPositon() + 11;
		small.performItemClick(null, position, position);
		idle();
		assertEquals("12", text(activity, R.id.tv_day));
		assertEquals("星期四", text(activity, R.id.tv_week));
		assertEquals(Arrays.asList("评审"), listed("scheduleContent"));
	}

	@Test
	public void dailyScheduleShowsOnLaterDays() {
		add(2025, 6, 10, "晨跑", 1);
		assertEquals(Arrays.asList("晨跑"), dayView(2025, 6, 20));
		assertEquals(Arrays.asList("晨跑"), dayView(2025, 7, 1));
	}

	@Test
	public void deleteAllOfTheMonthShown() {
		add(2025, 6, 10, "周会", 0);
		add(2025, 6, 12, "评审", 0);
		add(2025, 7, 1, "七月", 0);
		pick(2025, 6, 1);
		click(R.id.btn_deletemonth);
		confirm(DialogInterface.BUTTON_NEGATIVE); // 确定在左边的按钮上
		assertEquals(Arrays.asList(), dayView(2025, 6, 10));
		assertEquals(Arrays.asList(), dayView(2025, 6, 12));
		assertEquals(Arrays.asList("七月"), dayView(2025, 7, 1));
	}

	@Test
	public void syncWithoutTheMailCookieSaysToSignIn() {
		click(R.id.btn_sync);
		assertEquals("登录邮件系统，才能同步", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(activity.findViewById(R.id.btn_sync).isEnabled());
	}

	@Test
	public void syncWithTheMailCalendarAddsItsEventsAndDropsTheOnesItDeleted() throws Exception {
		// 邮件登录页设置 uid cookie，应用从邮件页的 cookie 取得 MAILCOOKIE
		String uid = "cal" + System.currentTimeMillis();
		// The mail login page is reached with a Base64 key of "uid,yyyyMMdd" for today. The uid
		// includes the current millis, so each run gets its own account.
		String key = Base64.getEncoder().encodeToString((uid + "," + new SimpleDateFormat("yyyyMMdd").format(now.getTime())).getBytes("UTF-8"));
		HttpURLConnection login = (HttpURLConnection) new URL(Global.FDMAILHOST + "/webmail/login.do?key=" + key).openConnection();
		// The login's Set-Cookie is stored for the mail host and read back for MAILADDRESSOUT.
		// That cookie becomes MAILCOOKIE, the value whose absence blocks syncing.
		CookieManager.getInstance().setCookie(Global.FDMAILHOST, login.getHeaderField("Set-Cookie"));
		Global.MAILCOOKIE = CookieManager.getInstance().getCookie(Global.MAILADDRESSOUT);
		Global.bolLogout = true;
		Global.strUserID = uid;
		String today = new SimpleDateFormat("yyyy-MM-dd").format(now.getTime());
		HttpSchedule mail = new HttpSchedule(Global.MAILCOOKIE);
		assertTrue(mail.quickAddPersonalCal("服务器日程", today + " 10:00", today + " 11:00", "false"));
		ScheduleVO dropped = new ScheduleVO();
		dropped.setScheduleSubject("服务器已删除");
		dropped.setScheduleStartDate(today);
		dropped.setAccount(uid);
		// A local schedule of the same account with an id one past the server event just added.
		// Sync must remove it and keep the server's event, reporting two items handled.
		dropped.setId(mail.getId() + 1);
		new ScheduleDAO(activity).save(dropped);
		click(R.id.btn_sync);
		// Sync finishes on another thread; the main looper is drained every 50 ms until a result
		// alert appears or 10 seconds pass.
		for (long end = System.currentTimeMillis() + 10000; ShadowAlertDialog.getLatestAlertDialog() == null
				&& System.currentTimeMillis() < end; Thread.sleep(50))
			idle();
		assertEquals("共同步2项", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(R.id.btn_day);
		assertEquals(Arrays.asList("服务器日程"), listed("scheduleContent"));
		click(R.id.btn_list);
		assertEquals(Arrays.asList("服务器日程"), listed("scheduleContent"));
	}

	// 规则：重复匹配

	@Test
	public void dailyRepeatNotBeforeItsStart() {
		add(2025, 6, 10, "晨跑", 1);
		// The day before the start date shows nothing.
		assertEquals(Arrays.asList(), dayView(2025, 6, 9));
	}

	@Test
	public void weeklyRepeatOnTheSameWeekdayOnly() {
		add(2025, 6, 10, "周例会", 2);
		// June 17 is a week after June 10, on the same Tuesday, and shows the schedule; June 18
		// does not.
		assertEquals(Arrays.asList("周例会"), dayView(2025, 6, 17));
		assertEquals(Arrays.asList(), dayView(2025, 6, 18));
	}

	@Test
	public void monthlyRepeatOnTheSameDayNumberOnly() {
		add(2025, 6, 10, "月报", 3);
		assertEquals(Arrays.asList("月报"), dayView(2025, 8, 10));
		assertEquals(Arrays.asList(), dayView(2025, 8, 11));
	}

	@Test
	public void yearlyRepeatOnTheSameDateInLaterYearsOnly() {
		add(2024, 6, 10, "生日", 4);
		assertEquals(Arrays.asList("生日"), dayView(2025, 6, 10));
		assertEquals(Arrays.asList(), dayView(2025, 7, 10));
	}

	// 规则：提醒时间

	@Test
	public void reminderHoursAheadGoBackToThePreviousDay() {
		PopupSchedule pop = openAdd(2025, 6, 10);
		startTime(pop, 1, 30);
		// Index 12 is a two-hour lead, so a 01:30 start is reminded at 23:30 on the day before.
		pop.sp_alarm.setSelection(12); // 提前2小时
		save(pop, "早班", 0);
		assertEquals(at(2025, 6, 9, 23, 30), alarms().getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void anAllDayScheduleIsRemindedBeforeItsMidnightAndKeepsItsZoneInHours() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		try {
			PopupSchedule pop = openAdd(2025, 6, 10);
			pop.ckb_allday.setChecked(true);
			save(pop, "年会", 0);
			// An all-day schedule counts as starting at midnight; the default 10-minute lead gives
			// 23:50 the previous day. Its stored zone is the default's offset in hours, 8 for
			// GMT+08:00.
			assertEquals(at(2025, 6, 9, 23, 50), alarms().getNextScheduledAlarm().getTriggerAtMs());
			int id = ReflectionHelpers.getField(pop, "scheduleID");
			assertEquals(8, new ScheduleDAO(activity).getScheduleByID(id).getTimeZone());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void todaysRemindersOfRepeatingSchedulesAreSetAtStart() {
		// 时区取当地正午，开始时间总在今天之内
		TimeZone zone = TimeZone.getDefault();
		// Milliseconds since UTC midnight. An offset of 12 hours minus that makes local time noon;
		// for example, at 03:00 UTC the offset is +9 hours. A start 30 minutes later then stays
		// within today.
		long utc = System.currentTimeMillis() % (24 * 3600000L);
		TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - utc), "noon"));
		try {
			Calendar now = Calendar.getInstance();
			Calendar start = (Calendar) now.clone();
			start.add(Calendar.MINUTE, 30);
			Calendar yesterday = (Calendar) now.clone();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			// The daily schedule starts yesterday, so today's occurrence comes only from its
			// repeat.
			PopupSchedule pop = openAdd(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH));
			int h = start.get(Calendar.HOUR_OF_DAY), m = start.get(Calendar.MINUTE);
			startTime(pop, h, m);
			save(pop, "站会", 1);

			// Starting the home activity sets today's reminders for repeating schedules; the
			// trigger is today's start minus the 10-minute default, and the intent's time begins
			// "HH:MM~".
			Robolectric.buildActivity(HomeActivity.class).setup();
			ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
			assertEquals(at(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), h, m) - 10 * 60000,
					alarm.getTriggerAtMs());
			assertTrue(shadowOf(alarm.operation).getSavedIntent().getStringExtra("time")
					.startsWith(String.format("%02d:%02d~", h, m)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
