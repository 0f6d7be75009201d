/*
 * Shows a month calendar of locally stored schedules, switches between month, single-day and
 * full-list views, and pulls schedules from a mail server into the local ScheduleDAO. Setup waits
 * for the first layout of the month grid; a Handler message then wires the grid, builds a
 * CalendarAdapter from the static jumpMonth/jumpYear offsets against today's date, and starts a
 * background fetch. The fetch thread merges server JSON into the DAO while holding a lock on the
 * DAO, sets alarms for future starts, and reports back through the same Handler so the UI is
 * rebuilt on the main thread. Navigation and deletes end by rebuilding the adapter or redrawing
 * the schedule list, and the day and list views read the DAO again each time. The static setAlart
 * entry point recomputes today's reminder alarms from the DAO without an activity instance.
 */
package lorvilix.esion.browser.calendar;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import lorvilix.esion.browser.adapters.CalendarAdapter;
import lorvilix.esion.browser.adapters.SimpleCalendarAdapter;
import lorvilix.esion.core.Base;
import lorvilix.esion.core.Global;
import lorvilix.esion.helper.ScheduleDAO;
import lorvilix.esion.receivers.AlarmReceiver;
import lorvilix.esion.utils.HttpSchedule;

import com.ixretro.esionhd.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 日历显示界面
 */
public class CalendarActivity extends Base implements GestureDetector.OnGestureListener,
		View.OnClickListener {
	// 用来全局控制上下左右滑动界面
	private GestureDetector gestureDetector = null;
	// 自定义的日历适配器
	private CalendarAdapter calendarAdapter = null;
	// 年月选择表的适配器
	private SelectMonthAdapter selectMonthAdapter;
	// 日程界面中小日历的适配器
	SimpleCalendarAdapter simpleCalendarAdapter;

	// 日历gridview
	private GridView gv_calendar = null;
	// 跳转月份
	private static int jumpMonth = 0;
	// 跳转年份
	private static int jumpYear = 0;
	// 当前年份
	private int year_c = 0;
	// 当前月份
	private int month_c = 0;
	// 当前日
	private int day_c = 0;
	// 当前日期
	private String currentDate = "";
	// 判断进入日历主界面是否是第一次
	private boolean isFirstResume = true;
	// schedule数据库操作对象
	private ScheduleDAO dao = null;
	// 日历中当前选中日期的位置
	private int currentPosition;

	// 日历根布局
	RelativeLayout layout_calendar;
	// 日程根布局
	LinearLayout layout_schedule;
	// 日程弹出框
	PopupSchedule popupSchedule;
	// schedule列表
	ListView lv_schedule;
	// 小日历gv
	GridView gv_simplecalendar;
	// 单独一天时年月日
	TextView tv_day;
	// 单独一天时"2013年11月(甲辰年)"
	TextView tv_date;
	// 单独一天时"星期一"
	TextView tv_week;
	// 绑定listview的适配器
	private SimpleAdapter listAdapter;
	// 年月表
	GridView gv_month;

	// 上一月
	ImageButton btn_premonth;
	// 下一月
	ImageButton btn_nextmonth;
	// 返回键
	Button btn_cancel;
	// 日模式键（日程底部）
	Button btn_day;
	// 月模式键（日程底部）
	Button btn_month;
	// 列表模式键（日程底部）
	Button btn_list;
	// 添加键（日程底部）
	Button btn_add;
	// 单独删除所有键（日程底部）
	Button btn_deletemonth;
	// 编辑键（schedule info底部）
	Button btn_edit;
	// 删除键（schedule info底部）
	Button btn_delete;
	// 最上方的日期(显示"2013年4月")
	private TextView txt_date;
	// 返回"今天"键
	Button btn_today;
	// 同步键
	Button btn_sncy;

	// 显示日程标题
	TextView tv_subject;
	// 显示日程地点
	TextView tv_location;
	// 显示日程开始时间
	TextView tv_start;
	// 显示日程结束时间
	TextView tv_end;
	// 显示日程全天
	TextView tv_allday;
	// 显示日程重复
	TextView tv_repeat;
	// 显示日程提醒
	TextView tv_remind;
	// 显示日程备注
	TextView tv_remarks;

	// 星期名称
	static final String[] weeks = { "星期日", "星期一", "星期二", "星期三", "星期四",
			"星期五", "星期六", };
	// 显示月模式月份
	static int[] months = { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0 };
	// 提醒时间（提前）
	static int[] remindAdanced = { 0, 1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 1,
			2, 3, 12 };

	// 日程schedule选中的id（日模式）
	String dayScheduleID = null;
	// 是否在列表模式里
	boolean isScheduleShow = false;
	// 是否在日模式里
	boolean isDayScheduleShow = false;
	// 警告框
	private AlertDialog alertDialog;

	/**
	 * Message codes for mHandler: the first is posted once after the first layout, the second
	 * after a successful server merge, and the third after a failed fetch.
	 */
	final int REQUESTALLSCHEDULE = 0;
	final int REQUESTADDSCHEDULE = 1;
	final int REQUESTSCHEDULEINFO = 2;

	/** 日程更新数据的线程 */
	private Thread getScheduleThread = null;

	/** 日程更新数据的线程handler */
	Handler mHandler = new Handler() {
		// The Handler is created during activity construction on the main thread, so these cases
		// run on the UI thread even when the fetch thread sends the message.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUESTALLSCHEDULE:
				// First-layout setup: the grid height is known by now, so getHeight inside
				// setGridViewAdapter gives a real cell height before the automatic (non-sync)
				// fetch starts.
				addGridView();// 设置日历的监听
				setGridViewAdapter();// 设置日程的适配器
				addTextToTopTextView(txt_date);// 设定顶部文本的日期
				getScheduleFromService(false);// 从服务器获取日程
				break;
			case REQUESTADDSCHEDULE:
				String message = (String) msg.obj;
				showAlertDialog(message); // 显示警告框
				// The merge changed the DAO, so the calendar and the selected day's list are
				// rebuilt from it.
				setGridViewAdapter();// 设置日程的适配器
				// Interrupts the worker that posted this message; by this point it has already
				// left its synchronized block.
				getScheduleThread.interrupt();
				break;
			case REQUESTSCHEDULEINFO:
				showAlertDialog("同步失败！");
				break;
			}
			super.handleMessage(msg);
		}
	};

	public CalendarActivity() {
		// Today's date is split from a "yyyy-MM-dd" string into year_c, month_c and day_c; for
		// example, "2013-04-05" gives 2013, 4 and 5. Every shown month is then year_c+jumpYear and
		// month_c+jumpMonth.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		currentDate = sdf.format(date);// 获取当前系统时间
		year_c = Integer.parseInt(currentDate.split("-")[0]);// 获取年份
		month_c = Integer.parseInt(currentDate.split("-")[1]);// 获取月份
		day_c = Integer.parseInt(currentDate.split("-")[2]);// 获取日
		dao = new ScheduleDAO(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);

		// The detector receives touches from onTouchEvent and from the month grid's touch
		// listener; every callback below returns false, so it consumes no gestures.
		gestureDetector = new GestureDetector(this);
		findViews();
		setViews();
	}

	private void findViews() {
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_day = (Button) findViewById(R.id.btn_day);
		btn_month = (Button) findViewById(R.id.btn_month);
		btn_list = (Button) findViewById(R.id.btn_list);
		btn_add = (Button) findViewById(R.id.btn_add);
		btn_today = (Button) findViewById(R.id.btn_today);// 返回今天
		btn_premonth = (ImageButton) findViewById(R.id.btn_premonth);
		gv_month = (GridView) findViewById(R.id.gv_month);
		btn_nextmonth = (ImageButton) findViewById(R.id.btn_nextmonth);
		btn_sncy = (Button) findViewById(R.id.btn_sync);
		txt_date = (TextView) findViewById(R.id.txt_date);
		layout_calendar = (RelativeLayout) findViewById(R.id.layout_calendar);
		gv_calendar = (GridView) findViewById(R.id.gv_calendar);
		layout_schedule = (LinearLayout) findViewById(R.id.layout_schedule);
		tv_day = (TextView) findViewById(R.id.tv_day);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_week = (TextView) findViewById(R.id.tv_week);
		gv_simplecalendar = (GridView) findViewById(R.id.gv_simplecalendar);
		lv_schedule = (ListView) findViewById(R.id.lv_schedule);
		tv_subject = (TextView) findViewById(R.id.tv_subject);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_start = (TextView) findViewById(R.id.tv_starttime);
		tv_end = (TextView) findViewById(R.id.tv_endtime);
		tv_allday = (TextView) findViewById(R.id.tv_allday);
		tv_repeat = (TextView) findViewById(R.id.tv_repeat);
		tv_remind = (TextView) findViewById(R.id.tv_remind);
		tv_remarks = (TextView) findViewById(R.id.tv_remarks);
		btn_edit = (Button) findViewById(R.id.btn_edit);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_deletemonth = (Button) findViewById(R.id.btn_deletemonth);
	}

	private void setViews() {
		// The single onClick below dispatches on the view id for every button registered here.
		btn_cancel.setOnClickListener(this);
		btn_day.setOnClickListener(this);
		btn_month.setOnClickListener(this);
		btn_list.setOnClickListener(this);
		btn_add.setOnClickListener(this);
		btn_today.setOnClickListener(this);
		btn_premonth.setOnClickListener(this); // 监听上一月
		// The year/month picker has 15 cells, one per entry of months: cell 0 is the previous
		// year, cell 1 the shown year, cells 2 to 13 are months 1 to 12, and cell 14 is the next
		// year.
		selectMonthAdapter = new SelectMonthAdapter();
		gv_month.setAdapter(selectMonthAdapter);

		gv_month.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The year cells shift only jumpYear, so the month offset is kept; a month cell p
				// sets jumpMonth so that month_c+jumpMonth equals p-1. For example, with
				// month_c=4, cell 8 gives jumpMonth=3, which shows month 7. Cell 1 changes nothing
				// and only redraws.
				if (position == 0) {
					jumpYear -= 1;
				} else if (position == months.length - 1) {
					jumpYear += 1;
				} else if (position != 1) {
					jumpMonth = position - 1 - month_c;
				}

				setGridViewAdapter(); // 设置日程的适配器
				addTextToTopTextView(txt_date); // 设定顶部文本的日期

				// Redraws the picker so its highlighted month and year labels follow the new
				// offsets.
				selectMonthAdapter.notifyDataSetChanged();

			}
		});

		btn_nextmonth.setOnClickListener(this); // 监听下一月
		btn_sncy.setOnClickListener(this); // 同步键
		gv_simplecalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Small-grid positions run 7 ahead of the month grid's (see initSchedule), so a
				// tap is accepted only inside the shown month's days and not on the day already
				// selected, and it is mapped back with -7.
				int startPosition = simpleCalendarAdapter.getStartPositon();
				int endPosition = simpleCalendarAdapter.getEndPosition();
				if (startPosition <= position
						&& position <= endPosition
						&& !(position == (simpleCalendarAdapter
								.getCurrentPosition() + weeks.length))) {
					simpleCalendarAdapter.setCurrentPosition(position);
					simpleCalendarAdapter.notifyDataSetChanged();
					updateCurrentDayMark(position - weeks.length);// 标记当前
					// Clearing the chosen ID makes the rebuilt list select its first row.
					dayScheduleID = null;
					showCurrentDaySchedule();// 获取单天日程
				}
			}
		});

		btn_edit.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_deletemonth.setOnClickListener(this);
	}

	/**
	 * 从服务器获取日程，isTongBu为true时按月同步，否则按需按月或按日获取
	 */
	void getScheduleFromService(boolean isTongBu) {

		// Fetching proceeds only when a mail cookie exists and Global.bolLogout is true; otherwise
		// the automatic call returns silently, and the sync-button call disables the button and
		// explains why, with the alert's dismiss listener enabling it again.
		if (Global.MAILCOOKIE == null || !Global.bolLogout) {
			if (isTongBu) {
				btn_sncy.setEnabled(false);
				showAlertDialog("登录邮件系统，才能同步");
			}
			return;
		}

		// The button stays disabled until showAlertDialog's dismiss listener runs, which is the
		// only place in this class that enables it again.
		btn_sncy.setEnabled(false);

		String type;

		if (isTongBu) {
			type = "month";
		} else {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The first fetch on a given date pulls the whole month and stores the date, and later
			// fetches on the same date ask only for that day. A failed month fetch forgets the date.
			String spCurrentDate = sp.getString("currentDate", "");
			if (spCurrentDate.equals(currentDate)) {
				type = "day";
			} else {
				type = "month";
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("currentDate", currentDate);
				editor.commit();
			}
		}

		// A final copy is needed because the anonymous Runnable reads the type.
		final String scheduleType = type;

		// 更新日程的线程
		getScheduleThread = new Thread(new Runnable() {

			@Override
			public void run() {

				HttpSchedule httpSchedule = new HttpSchedule(Global.MAILCOOKIE);
				// getCalendarDate reports success as a boolean; the parsed items are then read
				// through getJsonObjs.
				boolean isSucceed = httpSchedule.getCalendarDate(currentDate,
						scheduleType);// 获取调用和读取结果

				// Collects date tags only for newly inserted schedules; they are saved in one
				// batch after the loop.
				ArrayList<ScheduleDateTag> dateTagList = new ArrayList<ScheduleDateTag>();

				if (isSucceed) {
					// 获取数据成功的情况下
					synchronized (dao) {

						ArrayList<ScheduleVO> lstSchedule;
						// The local rows loaded here are the comparison set: every row matched by
						// a server item is removed from it, and any rows left after the loop are
						// deleted locally.
						if (scheduleType.equals("month")) {
							lstSchedule = dao.getMonthByAccount(currentDate,
									Global.strUserID);
						} else {
							lstSchedule = dao.getCurrentDayByAccout(
									currentDate, Global.strUserID);
						}

						List<JSONObject> schedules = httpSchedule.getJsonObjs();
						int scheduleSize = 0; // 同步的数量
						for (JSONObject json : schedules) {
							ScheduleVO scheduleVO = new ScheduleVO();
							if (json.optBoolean("allDayEvent"))
								scheduleVO.setAllDayEvent(1);

							scheduleVO.setAttendees(json.optString("attendees"));
							scheduleVO.setScheduleDescription(json
									.optString("description"));

							JSONObject timeObj = json.optJSONObject("endTime");
							// The end time comes as epoch milliseconds and is formatted as
							// "yyyy-MM-dd HH:mm", then split at the space into a date part and a
							// time part.
							long timeMillis = timeObj.optLong("time");

							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm", Locale.getDefault());
							Date date = new Date();
							date.setTime(timeMillis);
							String scheduleEndDate = sdf.format(date);
							scheduleVO.setScheduleEndDate(scheduleEndDate
									.split(" ")[0]);
							scheduleVO.setScheduleEndTime(scheduleEndDate
									.split(" ")[1]);

							scheduleVO.setId(json.optInt("id"));
							scheduleVO.setScheduleLocation(json
									.optString("location"));
							scheduleVO.setMasterId(json.optInt("masterId"));
							scheduleVO.setRemindMode(json
									.optInt("remindMode"));

							// date is reused and from here holds the start time, so the date tags
							// below use the start date. timeMillis now holds the start time used for the
							// alarm check.
							timeObj = json.optJSONObject("startTime");
							timeMillis = timeObj.optLong("time");
							date.setTime(timeMillis);
							String scheduleStartDate = sdf.format(date);
							scheduleVO.setScheduleStartDate(scheduleStartDate
									.split(" ")[0]);
							scheduleVO.setScheduleStartTime(scheduleStartDate
									.split(" ")[1]);

							timeObj = json.optJSONObject("upTime");
							// upTime is the server's modification stamp and decides below whether
							// the server copy replaces the local one.
							long upTime = timeObj.optLong("time");
							scheduleVO.setUpTime(upTime);
							scheduleVO.setScheduleSubject(json
									.optString("subject"));

							scheduleVO.setAccount(json.optString("upAccount"));
							scheduleVO.setColorValue(json.optInt("category"));

							// Every synced item gets remind index 3, which is 10 minutes in
							// remindAdanced.
							scheduleVO.setRemindID(3);

							// Holds the local key: it is replaced by the matched local row's key,
							// or by the key returned from save for a new row, and it is used as
							// the alarm's request code.
							int scheduleID = scheduleVO.getScheduleID();

							// 判断本地是否有对应项
							for (ScheduleVO localScheduleVO : lstSchedule) {
								// Items are matched on the server id (getId), not the local key; a
								// match adopts the local key so that update targets the existing
								// row.
								if (scheduleVO.getId() == localScheduleVO
										.getId()) {
									scheduleID = localScheduleVO
											.getScheduleID();
									scheduleVO.setScheduleID(scheduleID);
									// Removing from the list being iterated is followed at once by
									// break, so the for-each never advances past the removal.
									lstSchedule.remove(localScheduleVO);
									// 判断服务端与本地数据哪个更新
									if (scheduleVO.getUpTime() > localScheduleVO
											.getUpTime()) {
										// Only a strictly newer server stamp counts as a change;
										// equal stamps leave the row and its date tag untouched.
										scheduleSize++;
										dao.update(scheduleVO);

										ScheduleDateTag dateTag = new ScheduleDateTag();
										dateTag.setYear(date.getYear() + 1900);
										dateTag.setMonth(date.getMonth() + 1);
										dateTag.setDay(date.getDate());
										dateTag.setScheduleID(scheduleID);
										dateTag.setScheduleTypeID(0);
										dateTag.setAccount(Global.strUserID);
										dao.updateTagDate(dateTag);
									}
									break;
								}
							}

							// 服务端更新的数据，本地没有
							if (scheduleVO.getScheduleID() == 0) {
								// A schedule ID still 0 here is treated as not stored locally, so
								// the item is saved and its start-date tag is queued for the batch
								// call below.
								scheduleSize++;
								scheduleID = dao.save(scheduleVO);

								ScheduleDateTag dateTag = new ScheduleDateTag();
								dateTag.setYear(date.getYear() + 1900);
								dateTag.setMonth(date.getMonth() + 1);
								dateTag.setDay(date.getDate());
								dateTag.setScheduleID(scheduleID);
								dateTag.setScheduleTypeID(0);
								dateTag.setAccount(Global.strUserID);

								dateTagList.add(dateTag);
							}

							// timeMillis now holds the start time, so alarms are set only for
							// items that have not started yet; the request code is the local key,
							// so a later sync replaces the same alarm.
							if (timeMillis >= System.currentTimeMillis()) {
								SharedPreferences sp = getSharedPreferences(
										Global.SPFILENAME, MODE_APPEND);
								String widgetUserId = sp.getString(
										Global.SP_WIDGET_USERNAME, "");
								// Alarms are skipped when the logged-in user equals the user name
								// saved for the widget in the app's preference file.
								if (!Global.strUserID.equals(widgetUserId)) {
									String content = scheduleVO
											.getScheduleSubject();
									String time = scheduleVO
											.getScheduleStartTime()
											+ "~"
											+ scheduleVO.getScheduleEndTime();
									setAlarm(timeMillis, content, time, scheduleID);
								}
							}
						}

						// Batch-saves the tags of new rows; rows that were updated already had
						// their tags updated one at a time above.
						dao.saveTagDate(dateTagList, true);

						// 剩余lstSchedule中的数据为后台已经删除的日程，需要删除本地数据
						for (ScheduleVO localScheduleVO : lstSchedule) {

							// Rows left over had no matching server item, so they are deleted and
							// counted like inserts and updates. For example, 2 new, 1 newer and 1
							// removed give "共同步4项".
							scheduleSize++;
							dao.delete(localScheduleVO.getScheduleID());
						}

						// 更新结束后
						Message msg = new Message();
						msg.what = REQUESTADDSCHEDULE;

						String message = "共同步" + scheduleSize + "项";
						if (scheduleSize == 0) {
							message = "没有相关日程可同步！";
						}
						msg.obj = message;
						mHandler.sendMessage(msg);
						return;
					}

				} else {
					// 获取数据失败的情况下
					if (!isTongBu && scheduleType.equals("month"))
						PreferenceManager.getDefaultSharedPreferences(CalendarActivity.this)
								.edit().remove("currentDate").commit();
					mHandler.sendEmptyMessage(REQUESTSCHEDULEINFO);
				}
			}
		});

		getScheduleThread.start();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Returning false means flings do not change the month.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity touches are handed to the detector, whose callbacks all return false.
		return this.gestureDetector.onTouchEvent(event);
	}

	/**
	 * 触摸时长被判定为长按操作
	 */
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * 拖动，会不断触发的函数
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	/**
	 * 当屏幕上有一个触点被按下
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * 按下后尚未移动或抬起
	 */
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * 实现轻击操作
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * 添加头部的年份 闰哪月等信息
	 * 
	 * @param view
	 */
	public void addTextToTopTextView(TextView view) {
		// Builds year and month, an optional leap-month part, then the animal year with the
		// cyclical year in parentheses, all from the current CalendarAdapter; calling it before
		// setGridViewAdapter has built an adapter would fail.
		StringBuffer textDate = new StringBuffer();
		textDate.append(calendarAdapter.getShowYear()).append("年")
				.append(calendarAdapter.getShowMonth()).append("月").append("\t");
		if (!calendarAdapter.getLeapMonth().equals("")
				&& calendarAdapter.getLeapMonth() != null) {
			textDate.append("闰").append(calendarAdapter.getLeapMonth())
					.append("月").append("\t");
		}
		textDate.append(calendarAdapter.getAnimalsYear()).append("年")
				.append("(").append(calendarAdapter.getCyclical()).append("年)");

		view.setText(textDate);
		view.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * 设置日历GridView的监听
	 */
	private void addGridView() {
		// 日历
		gv_calendar.setOnTouchListener(new View.OnTouchListener() {
			// 将gridview中的触摸事件回传给gestureDetector
			public boolean onTouch(View v, MotionEvent event) {
				// Grid touches are forwarded to the same detector as activity touches.
				return CalendarActivity.this.gestureDetector.onTouchEvent(event);
			}
		});

		gv_calendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// gridView中的每一个item的点击事件
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// start and end bound the cells of the shown month's own days; taps outside them,
				// on other months' days, are ignored.
				int startPosition = calendarAdapter.getStartPositon();
				int endPosition = calendarAdapter.getEndPosition();

				if (startPosition <= position && position <= endPosition) {
					updateCurrentDayMark(position);
				}

			}

		});
		gv_calendar.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				int startPosition = calendarAdapter.getStartPositon();
				int endPosition = calendarAdapter.getEndPosition();
				if (startPosition <= position && position <= endPosition) {
					updateCurrentDayMark(position);
					// A long press both moves the highlight and opens the editor anchored to that
					// cell with scheduleId -1, meaning a new schedule.
					showPopupWindow(view, position, -1);
				}
				// Returning false lets the grid also treat the press as unhandled, so normal click
				// handling may follow.
				return false;
			}

		});
	}

	/**
	 * 日程List list的数据格式为： "scheduleID", "scheduleContent", "time"
	 * 
	 * @param data
	 */
	private int showScheduleList(List<Map<String, String>> data) {

		// Each row map carries the local key, the subject and the time text; the key goes into a
		// TextView in the row so that the click handler can read it back.
		String from[] = { "scheduleID", "scheduleContent", "time" };
		final int to[] = { R.id.txt_id, R.id.txt_title, R.id.txt_time };

		listAdapter = new SimpleAdapter(this, data, R.layout.item_schedule,
				from, to) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(
							R.layout.item_schedule, null);

				// Backgrounds are picked by row place (single, top, bottom, center) so the list
				// draws as one rounded group; the selected variant marks the chosen row.
				convertView.setSelected(false);
				TextView tv_id = (TextView) convertView.findViewById(to[0]);
				String scheduleID = data.get(position).get(from[0]);
				tv_id.setText(scheduleID);

				TextView tv_title = (TextView) convertView.findViewById(to[1]);
				String title = data.get(position).get(from[1]);
				tv_title.setText(title);

				TextView tv_time = (TextView) convertView.findViewById(to[2]);
				String time = data.get(position).get(from[2]);
				tv_time.setText(time);

				if (getCount() == 1) {
					convertView
							.setBackgroundResource(R.drawable.list_default_selector);
					// With no chosen ID, the first row (or the only row) counts as selected and
					// fills the detail panel, so the detail view always shows something when the
					// list is not empty.
					if ((dayScheduleID == null)
							|| (scheduleID.equals(dayScheduleID))) {
						convertView
								.setBackgroundResource(R.drawable.list_default_selected_bg);
						// The detail panel is filled during drawing, so it follows whichever row
						// getView last treats as selected.
						fillScheduleInfo(scheduleID);
					}

				} else if (position == 0) {
					convertView
							.setBackgroundResource(R.drawable.list_top_selector);

					if ((dayScheduleID == null)
							|| (scheduleID.equals(dayScheduleID))) {
						convertView
								.setBackgroundResource(R.drawable.list_top_selected_bg);
						fillScheduleInfo(scheduleID);
					}

				} else if (position == getCount() - 1) {
					convertView
							.setBackgroundResource(R.drawable.list_bottom_selector);

					// Middle and last rows are highlighted only on an exact ID match, never by
					// default.
					if (scheduleID.equals(dayScheduleID)) {
						convertView
								.setBackgroundResource(R.drawable.list_bottom_selected_bg);
						fillScheduleInfo(scheduleID);
					}

				} else {
					convertView
							.setBackgroundResource(R.drawable.list_center_selector);

					if (scheduleID.equals(dayScheduleID)) {
						convertView
								.setBackgroundResource(R.drawable.list_center_selected_bg);
						fillScheduleInfo(scheduleID);
					}

				}

				return convertView;
			}
		};

		lv_schedule.setAdapter(listAdapter);

		lv_schedule.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv_id = (TextView) view.findViewById(to[0]);
				// The clicked row's key is read from its hidden ID view; redrawing then moves the
				// highlight and refills the details through getView.
				String scheduleID = tv_id.getText().toString();
				dayScheduleID = scheduleID;
				listAdapter.notifyDataSetChanged();
			}
		});

		// Also fills the details right away, without waiting for the list to draw, when a row was
		// already chosen.
		if (dayScheduleID != null) {
			fillScheduleInfo(dayScheduleID);
		}

		// Returns the row count; callers may ignore it.
		return data.size();
	}

	/**
	 * 根据日期获得是星期几（1为星期日）
	 * 
	 * @return
	 */
	private int getWeekIndex(int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Calendar months are 0-based, hence -1; the result is 1 for Sunday through 7 for
		// Saturday, matching weeks[result-1].
		calendar.set(year, monthOfYear - 1, dayOfMonth);

		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * 获得日历的格子高度
	 * 
	 * @return
	 */
	private int getHeight() {
		// Six rows of cells share the grid height less 6 pixels; for example, a 606-pixel grid
		// gives 100-pixel cells. This returns 0 before the grid has been laid out.
		return (gv_calendar.getHeight() - 6) / 6;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// A result of RESULT_OK from any started activity rebuilds the calendar and the day
			// list from the DAO.
			setGridViewAdapter();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 设置日历的适配器
	 */
	private void setGridViewAdapter() {
		// The static cell height must be set before the adapter is built, since CalendarAdapter
		// reads it as a class field.
		CalendarAdapter.itemHeight = getHeight();
		calendarAdapter = new CalendarAdapter(this, getResources(), jumpMonth,
				jumpYear, year_c, month_c, day_c);
		gv_calendar.setAdapter(calendarAdapter);

		// Each rebuild also refreshes the day panel, which reads the new adapter's shown year,
		// month and day.
		showCurrentDaySchedule();
	}

	/**
	 * 显示当前的选中的schedule ,在设置了日历的适配器时，或者在gv_calendar中选择了相应的日期。
	 * 
	 * @return
	 */
	private int showCurrentDaySchedule() {
		// 初始化日程界面
		this.initSchedule();
		// 获得选中日期对应的schedule
		String[] scheduleIDs;
		// The DAO's date tags give candidate IDs for the shown day; each candidate is then
		// filtered below by account and repeat rule.
		scheduleIDs = dao.getScheduleByTagDate(Integer.parseInt(calendarAdapter
				.getShowYear()), Integer.parseInt(calendarAdapter
				.getShowMonth()), Integer.parseInt(calendarAdapter.getShowDay()));

		String week = null;
		// The selected cell's column gives the weekday name, with column 0 taken as 星期日.
		switch ((calendarAdapter.getCurrentPosition() % 7)) {
		case 0:
			week = "星期日";
			break;
		case 1:
			week = "星期一";
			break;
		case 2:
			week = "星期二";
			break;
		case 3:
			week = "星期三";
			break;
		case 4:
			week = "星期四";
			break;
		case 5:
			week = "星期五";
			break;
		case 6:
			week = "星期六";
			break;
		}

		// Holds the shown year, month and day strings plus the weekday name for the selected day;
		// it is rebuilt on every call.
		scheduleDate = new ArrayList<String>();
		scheduleDate.add(calendarAdapter.getShowYear());
		scheduleDate.add(calendarAdapter.getShowMonth());
		scheduleDate.add(calendarAdapter.getShowDay());
		scheduleDate.add(week);

		// 赋值数据
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		String from[] = { "scheduleID", "scheduleContent", "time" };

		int year = Integer.parseInt(calendarAdapter.getShowYear());
		int month = Integer.parseInt(calendarAdapter.getShowMonth());
		int day = Integer.parseInt(calendarAdapter.getShowDay());

		for (int i = 0; i < scheduleIDs.length; i++) {
			ScheduleVO scheduleVO = dao.getScheduleByID(Integer
					.parseInt(scheduleIDs[i]));
			String account = scheduleVO.getAccount();

			// Without a mail cookie only rows with no account are shown; when logged in, rows with
			// no account or with the current user's account are shown.
			boolean isCurrentAccount = (Global.MAILCOOKIE == null ? account == null
					: account == null || account.equals(Global.strUserID));
			if (!isCurrentAccount)
				continue;

			String[] date = scheduleVO.getScheduleStartDate().split("-");
			int matchYear = Integer.parseInt(date[0]);
			int matchMonth = Integer.parseInt(date[1]);
			int matchDay = Integer.parseInt(date[2]);

			int typeID = scheduleVO.getScheduleTypeID();

			// Repeat type 0, or any type whose start date is the shown date, matches on the exact
			// start date.
			if ((matchYear == year) && (matchMonth == month)
					&& (matchDay == day)) {

				Map<String, String> map = new HashMap<String, String>();
				map.put(from[0], "" + scheduleVO.getScheduleID());
				map.put(from[1], scheduleVO.getScheduleSubject());
				map.put(from[2], scheduleVO.getScheduleStartTime() + "\n"
						+ scheduleVO.getScheduleEndTime());
				data.add(map);
			} else {
				// The negated clause is true only when the start date is strictly before the shown
				// date; for example, start 2013-03-10 with shown 2013-03-12. Type 1 then matches
				// every later day.
				if (!((matchYear >= year)
						&& (matchYear != year || matchMonth >= month) && (matchYear != year
						|| matchMonth != month || matchDay >= day))
						&& (typeID == 1)) {
					Map<String, String> map = new HashMap<String, String>();
					map.put(from[0], "" + scheduleVO.getScheduleID());
					map.put(from[1], scheduleVO.getScheduleSubject());
					map.put(from[2],
							scheduleVO.getScheduleStartTime() + "\n"
									+ scheduleVO.getScheduleEndTime());
					data.add(map);
				} else {
					// Type 2 matches later days on the same weekday as the start; for example, a
					// Monday start matches every later Monday.
					int week1 = getWeekIndex(year, month, day);
					int week2 = getWeekIndex(matchYear, matchMonth, matchDay);
					if (!((matchYear >= year)
							&& (matchYear != year || matchMonth >= month) && (matchYear != year
							|| matchMonth != month || matchDay >= day))
							&& (week1 == week2) && (typeID == 2)) {
						Map<String, String> map = new HashMap<String, String>();
						map.put(from[0], "" + scheduleVO.getScheduleID());
						map.put(from[1], scheduleVO.getScheduleSubject());
						map.put(from[2], scheduleVO.getScheduleStartTime()
								+ "\n" + scheduleVO.getScheduleEndTime());
						data.add(map);
					} else if ((((matchYear < year) && (matchDay == day))
							|| ((matchYear == year) && (matchDay == day)))
							&& (typeID == 3)) {
						Map<String, String> map = new HashMap<String, String>();
						map.put(from[0], "" + scheduleVO.getScheduleID());
						map.put(from[1], scheduleVO.getScheduleSubject());
						map.put(from[2],
								scheduleVO.getScheduleStartTime() + "\n"
										+ scheduleVO.getScheduleEndTime());
						data.add(map);
					} else if (((matchYear < year) && (matchMonth == month))
							&& (matchDay == day) && (typeID == 4)) {
						Map<String, String> map = new HashMap<String, String>();
						map.put(from[0], "" + scheduleVO.getScheduleID());
						map.put(from[1], scheduleVO.getScheduleSubject());
						map.put(from[2],
								scheduleVO.getScheduleStartTime() + "\n"
										+ scheduleVO.getScheduleEndTime());
						data.add(map);
					}
				}
			}
		}

		return showScheduleList(data);

	}

	/**
	 * 当前的日期
	 */
	private ArrayList<String> scheduleDate;

	/**
	 * The first resume defers setup until the grid has been measured, because the cell height
	 * comes from the grid's height; later resumes do nothing here.
	 */
	@Override
	protected void onResume() {
		if (isFirstResume) {
			isFirstResume = false;
			ViewTreeObserver viewTreeObserver = gv_calendar
					.getViewTreeObserver();
			viewTreeObserver
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						public void onGlobalLayout() {

							// 移除监听
							gv_calendar.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							mHandler.sendEmptyMessage(REQUESTALLSCHEDULE);
						}
					});
		}

		super.onResume();
	}

	/**
	 * 弹出框，提示同步的数据
	 */

	private void showAlertDialog(String message) {

		// One dialog is built lazily and reused; its dismiss is what enables the sync button
		// again.
		if (alertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("同步提醒");
			builder.setPositiveButton("知道了", null);
			alertDialog = builder.create();
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					btn_sncy.setEnabled(true);
				}
			});
		}

		// While it is showing, a new message is dropped rather than replacing the text on screen.
		if (!alertDialog.isShowing()) {
			alertDialog.setMessage(message);
			alertDialog.show();
		}
	}

	/**
	 * 设置提醒
	 * 
	 * @param timeStart
	 *            开始时间
	 * @param content
	 *            日程内容
	 * @param time
	 *            显示的时间段
	 * @param id
	 *            日程ID
	 */
	private void setAlarm(long timeStart, String content, String time, int id) {
		AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent();
		intent.putExtra("content", content);
		intent.putExtra("time", time);
		intent.setClass(this, AlarmReceiver.class);
		// The local schedule key is the request code, so setting a second alarm with the same key
		// and FLAG_UPDATE_CURRENT replaces the pending broadcast instead of adding one.
		PendingIntent pi = PendingIntent.getBroadcast(this, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// RTC_WAKEUP fires at wall-clock time timeStart and wakes the device.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, timeStart, pi);
	}

	/**
	 * 显示日程弹出框
	 * 
	 * @param view
	 *            需要弹出的背景view
	 * @param index
	 *            按下的日期号码
	 * @param scheduleId
	 *            编辑的日程ID，-1表示新建
	 */
	public void showPopupWindow(View view, int index, int scheduleId) {

		// Only one editor popup exists at a time; an open one is dismissed before a new one is
		// built.
		if (popupSchedule != null) {
			popupSchedule.dismiss();
		}

		int width = (int) getResources().getDimension(R.dimen.popupschedulewidth);
		int height = (int) getResources().getDimension(R.dimen.popupscheduleheight);

		popupSchedule = new PopupSchedule(this);
		popupSchedule.setWidth(width);
		popupSchedule.setHeight(height);
		// A background drawable plus focusable lets a touch outside the popup dismiss it.
		popupSchedule.setBackgroundDrawable(new BitmapDrawable());
		popupSchedule.setFocusable(true);

		popupSchedule.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// The views are refreshed only when the popup reports a change; in list or day
				// mode a delete clears the chosen row so the first row gets selected.
				if (!popupSchedule.isChanged) {
					return;
				}

				calendarAdapter.notifyDataSetChanged();

				if (isScheduleShow) {
					if (popupSchedule.isDelete) {
						dayScheduleID = null;
					}

					if (isDayScheduleShow){
						showCurrentDaySchedule();
					}else{
						initScheduleAll();
					}

				}
			}
		});

		// New schedules start on the shown month and the selected day; when editing from the day
		// or list view, the schedule's own start date is used instead.
		int startYear = year_c + jumpYear;
		int startMonth = month_c + jumpMonth;
		int startDay = Integer.valueOf(calendarAdapter.getShowDay());
		if (isScheduleShow && scheduleId != -1) {

			ScheduleVO vo = dao.getScheduleByID(scheduleId);
			String[] dates = vo.getScheduleStartDate().split("-");
			startYear = Integer.valueOf(dates[0]);
			startMonth = Integer.valueOf(dates[1]);
			startDay = Integer.valueOf(dates[2]);
		}

		popupSchedule.setDate(startYear, startMonth, startDay, scheduleId);

		// 根据点击位置计算弹出框的偏移
		int xoff = 0;
		int yoff = 0;
		if (index != -1) {
			// A grid index replaces the anchor with that cell; other callers (add, edit) anchor to
			// the passed view with no offset.
			view = gv_calendar.getChildAt(index);
			int top = view.getTop();
			int bottom = view.getBottom();
			int right = view.getRight();

			// Placement compares the cell's top and bottom with the popup height in pixels: if the
			// cell straddles that height the popup is centered below it; otherwise it goes to the
			// right of the cell, or to the left when the remaining grid width is narrower than the
			// popup, raised by half its height.
			if ((top < height) && (bottom > height)) {
				xoff = -(width - view.getWidth()) / 2;
				yoff = 0;
			} else if ((bottom < height) && (top > height)) {
				xoff = -(width - view.getWidth()) / 2;
				yoff = -height;
			} else if (gv_calendar.getWidth() - right < width) {
				xoff = -width;
				yoff = -height / 2;
			} else {
				xoff = view.getWidth();
				yoff = -height / 2;
			}

			// Cells after index 28 lie in the lower rows, so the upward offset is increased by
			// half; for example, -height/2 becomes -3*height/4.
			if (gv_calendar.indexOfChild(view) > 28) {
				yoff = yoff * 3 / 2;
			}
		}
		popupSchedule.showAsDropDown(view, xoff, yoff);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_day:
			showDaySchedule();
			break;
		case R.id.btn_month:
			showMonthSchedule();
			break;
		case R.id.btn_list:
			showListSchedule();
			break;
		case R.id.btn_add:
			showPopupWindow(v, -1, -1);
			break;
		case R.id.btn_deletemonth:
			deleteAll();
			break;
		case R.id.btn_today:
			jumpToToday();
			break;
		case R.id.btn_premonth:
			// Steps back one month and wraps at January; for example, with month_c=3, jumpMonth
			// goes from -2 to -3, giving 0, so jumpYear drops by 1 and jumpMonth becomes 9,
			// showing December. jumpMonth and jumpYear are static, so the offsets outlive this
			// activity instance.
			jumpMonth--;

			if ((jumpMonth + month_c) < 1) {
				jumpYear--;
				jumpMonth = 12 - month_c;
			}

			setGridViewAdapter(); // 设置日程的适配器
			addTextToTopTextView(txt_date); // 设定顶部文本的日期

			selectMonthAdapter.notifyDataSetChanged();

			break;
		case R.id.btn_nextmonth:
			// Steps forward one month and wraps at December; for example, with month_c=3,
			// jumpMonth goes from 9 to 10, giving 13, so jumpYear rises by 1 and jumpMonth becomes
			// -2, showing January.
			jumpMonth++;

			if ((jumpMonth + month_c) > 12) {
				jumpYear++;
				jumpMonth = 1 - month_c;
			}

			setGridViewAdapter(); // 设置日程的适配器
			addTextToTopTextView(txt_date); // 设定顶部文本的日期

			selectMonthAdapter.notifyDataSetChanged();

			break;
		case R.id.btn_sync:
			getScheduleFromService(true);
			break;
		case R.id.btn_delete:
			// 只删除详情中显示的日程
			if (btn_edit.getTag() != null) {
				final int deleteID = Integer.valueOf(String.valueOf(btn_edit.getTag()));
				// The deletion is attached to the negative button, which is labelled with
				// R.string.ok; the positive button, labelled with R.string.cancel, only closes the
				// dialog.
				new AlertDialog.Builder(this).setTitle("删除日程")
						.setMessage("是否要删除当前日程？")
						.setPositiveButton(R.string.cancel, null)
						.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										deleteSchedule(deleteID);
										dayScheduleID = null;
										// After deleting, the details are cleared and the view the
										// user is in (day or list) is rebuilt from the DAO.
										resetScheduleInfo();
										calendarAdapter.notifyDataSetChanged();
										if (isDayScheduleShow)
											showCurrentDaySchedule();
										else
											initScheduleAll();
									}
								}).show();
			}
			break;
		case R.id.btn_edit:
			int scheduleID = -1;
			if (btn_edit.getTag() != null) {
				scheduleID = Integer.valueOf(String.valueOf(btn_edit.getTag()));
			}
			showPopupWindow(btn_edit, -1, scheduleID);
			break;
		}

	}

	/**
	 * 根据当前状态删除所有的日程
	 */

	private void deleteAll() {
		AlertDialog.Builder builder;
		// In day or list mode, the rows in the current list are deleted; in month mode, every DAO
		// schedule of the shown month for the current user is deleted.
		if (isScheduleShow) {
			if (!listAdapter.isEmpty()) {
				builder = new AlertDialog.Builder(this);
				builder.setTitle("删除日程");
				builder.setMessage("是否要删除列表中的所有日程？")
						.setPositiveButton(R.string.cancel, null)
						.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										for (int i = 0; i < listAdapter
												.getCount(); i++) {
											// Rows are deleted by the local key stored in each row
											// map.
											Object item = listAdapter.getItem(i);
											if (item instanceof Map) {
												String scheduleID = ((Map<String, String>) item)
														.get("scheduleID");
												deleteSchedule(Integer
														.valueOf(scheduleID));
											}
										}
										// The calendar is rebuilt first; in list mode the full
										// list is then reloaded, while in day mode
										// setGridViewAdapter already refreshes the day list.
										setGridViewAdapter(); // 设置日程的适配器
										if (!isDayScheduleShow)
											showListSchedule();

										Toast toast = Toast.makeText(
												CalendarActivity.this, "删除完成",
												Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Toast toast = Toast.makeText(this, "没有可删除的日程",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		} else {
			// delete all schedule in month
			final ArrayList<ScheduleVO> scheduleVOs = dao
					.getCurrentMonthSchedule(year_c + jumpYear, month_c
							+ jumpMonth, Global.strUserID);
			if (scheduleVOs == null || scheduleVOs.isEmpty()) {
				Toast toast = Toast.makeText(this, "没有可删除的日程",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}

			builder = new AlertDialog.Builder(this);
			builder.setTitle("删除日程");
			builder.setMessage("是否要删除当前月的所有日程？")
					.setPositiveButton(R.string.cancel, null)
					.setNegativeButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									for (ScheduleVO scheduleVO : scheduleVOs) {
										int scheduleID = scheduleVO
												.getScheduleID();
										deleteSchedule(scheduleID);
									}
									setGridViewAdapter();

									Toast toast = Toast.makeText(
											CalendarActivity.this, "删除完成",
											Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							});
			builder.create().show();
		}
	}

	/**
	 * 删除相应的schedule 在ＤＡＯ層及服務器進行删除操作
	 * 
	 * @param scheduleID
	 *            需要删除的schedule的ＩＤ
	 */
	private void deleteSchedule(int scheduleID) {
		// The local row is deleted first; a missing row means nothing is deleted either locally or
		// on the server.
		ScheduleVO scheduleVO = dao.getScheduleByID(scheduleID);
		// update local database
		if (scheduleVO != null) {
			dao.delete(scheduleID);

			// Only rows that carry an account are deleted on the server, and only while a cookie
			// exists; the call uses the server id and runs on its own thread without reporting a
			// result.
			if (Global.MAILCOOKIE != null && scheduleVO.getAccount() != null) {
				// 服务器端删除
				new Thread(new Runnable() {
					@Override
					public void run() {
						HttpSchedule httpSchedule = new HttpSchedule(
								Global.MAILCOOKIE);
						httpSchedule.quickDeletePersonalCal(scheduleVO.getId());
					}
				}).start();
			}
		}
	}

	/**
	 * 返回今天
	 */
	private void jumpToToday() {
		jumpMonth = 0;
		jumpYear = 0;
		// Resets the selection on the adapter that is about to be replaced; setGridViewAdapter
		// then builds a new adapter at offset zero.
		calendarAdapter.setCurrentPosition(-1);

		setGridViewAdapter(); // 设置日程的适配器
		addTextToTopTextView(txt_date); // 设定顶部文本的日期

		selectMonthAdapter.notifyDataSetChanged();
	}

	/**
	 * 根据当前选中的日期生成对应一天的schedule的界面
	 */
	protected void initSchedule() {

		// The small calendar is rebuilt from the same offsets; its selection is the month grid's
		// position plus 7, which the small grid's click handler converts back.
		simpleCalendarAdapter = new SimpleCalendarAdapter(this, jumpMonth,
				jumpYear, year_c, month_c, day_c);
		simpleCalendarAdapter.setCurrentPosition(calendarAdapter
				.getCurrentPosition() + weeks.length);
		gv_simplecalendar.setAdapter(simpleCalendarAdapter);

		tv_day.setVisibility(View.VISIBLE);
		tv_date.setVisibility(View.VISIBLE);
		tv_week.setVisibility(View.VISIBLE);
		gv_simplecalendar.setVisibility(View.VISIBLE);

		fillData();

	}

	/**
	 * 显示选定日期
	 */

	private void fillData() {

		// The weekday is computed from the shown year, month and selected day and used as an index
		// into weeks; the date line reuses the top-bar text format.
		tv_day.setText(calendarAdapter.getShowDay());
		addTextToTopTextView(tv_date);
		tv_week.setText(weeks[getWeekIndex(year_c + jumpYear, month_c
				+ jumpMonth, Integer.valueOf(calendarAdapter.getShowDay())) - 1]);
		resetScheduleInfo();
	}

	/**
	 * 清空日程内容显示
	 */
	private void resetScheduleInfo() {
		// Clearing the edit button's tag is what makes edit and delete act as "new" or "nothing"
		// until a row fills the panel again.
		String tmp = "";
		tv_subject.setText(tmp);
		tv_location.setText(tmp);
		tv_start.setText(tmp);
		tv_end.setText(tmp);
		tv_allday.setText(tmp);
		tv_repeat.setText(tmp);
		tv_remind.setText(tmp);
		tv_remarks.setText(tmp);
		btn_edit.setTag(null);
	}

	/**
	 * 变换至列表显示
	 */
	public void showListSchedule() {
		// Mode flags: list sets isScheduleShow only, day sets both flags, and month clears both;
		// the popup, delete and refresh logic branch on these pairs.
		btn_day.setBackgroundResource(R.drawable.btn_day);
		btn_month.setBackgroundResource(R.drawable.btn_month);
		btn_list.setBackgroundResource(R.drawable.btn_list_selected);

		isScheduleShow = true;
		isDayScheduleShow = false;
		// Clearing the chosen row makes the list select its first row.
		dayScheduleID = null;
		this.initScheduleAll();

		layout_schedule.setVisibility(View.VISIBLE);
		layout_calendar.setVisibility(View.INVISIBLE);
	}

	/**
	 * 变换至月显示
	 */
	public void showMonthSchedule() {
		btn_day.setBackgroundResource(R.drawable.btn_day);
		btn_month.setBackgroundResource(R.drawable.btn_month_selected);
		btn_list.setBackgroundResource(R.drawable.btn_list);

		isScheduleShow = false;
		isDayScheduleShow = false;

		// Month mode hides the schedule layout with GONE; the other modes hide the calendar only
		// with INVISIBLE.
		layout_schedule.setVisibility(View.GONE);
		layout_calendar.setVisibility(View.VISIBLE);
	}

	/**
	 * 变换至日显示
	 */
	public void showDaySchedule() {
		btn_day.setBackgroundResource(R.drawable.btn_day_selected);
		btn_month.setBackgroundResource(R.drawable.btn_month);
		btn_list.setBackgroundResource(R.drawable.btn_list);

		isScheduleShow = true;
		isDayScheduleShow = true;
		dayScheduleID = null;
		showCurrentDaySchedule();

		layout_schedule.setVisibility(View.VISIBLE);
		layout_calendar.setVisibility(View.INVISIBLE);
	}

	/**
	 * 填充schedule 需要提供相应的ＩＤ
	 * 
	 * @param scheduleID
	 *            需要填充schedule的ＩＤ
	 */
	private void fillScheduleInfo(String scheduleID) {
		// The key arrives as the string stored in the row map; a key with no row leaves the panel
		// unchanged.
		ScheduleVO scheduleVO = dao.getScheduleByID(Integer
				.valueOf(scheduleID));
		if (scheduleVO != null) {
			// The edit and delete buttons read this tag to know which schedule the panel shows.
			btn_edit.setTag(scheduleID);
			tv_subject.setText(scheduleVO.getScheduleSubject());
			tv_location.setText(scheduleVO.getScheduleLocation());
			tv_start.setText(scheduleVO.getScheduleStartDate() + " "
					+ scheduleVO.getScheduleStartTime());
			tv_end.setText(scheduleVO.getScheduleEndDate() + " "
					+ scheduleVO.getScheduleEndTime());

			String allday = "否";
			if (scheduleVO.getAllDayEvent() == 1) {
				allday = "是";
			}
			tv_allday.setText(allday);

			String[] repeatArray = getResources().getStringArray(
					R.array.repeats);
			// The repeat label is indexed by type ID and the reminder label by remind index, so
			// R.array.repeats and R.array.alarms must cover every stored value.
			tv_repeat.setText(repeatArray[scheduleVO.getScheduleTypeID()]);

			String[] remindArray = getResources()
					.getStringArray(R.array.alarms);
			tv_remind.setText(remindArray[scheduleVO.getRemindID()]);

			tv_remarks.setText(scheduleVO.getScheduleDescription());

		}
	}

	/**
	 * List mode hides the day header and the small calendar before loading every schedule.
	 */
	private void initScheduleAll() {
		tv_day.setVisibility(View.GONE);
		tv_date.setVisibility(View.GONE);
		tv_week.setVisibility(View.GONE);
		gv_simplecalendar.setVisibility(View.GONE);

		getScheduleAll();
	}

	/**
	 * 获取所有日程
	 */
	public void getScheduleAll() {

		ArrayList<ScheduleVO> schList = dao.getAllSchedule();
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		if (schList != null) {

			String from[] = { "scheduleID", "scheduleContent", "time" };
			String subject;
			String allDate;
			for (ScheduleVO scheduleVO : schList) {

				// A row with an account belonging to another user is skipped here; the check below
				// also hides rows with any account when no cookie exists.
				if (scheduleVO.getAccount() != null
						&& !scheduleVO.getAccount().equals(Global.strUserID))
					continue;
				subject = scheduleVO.getScheduleSubject();
				// List rows show the start date and time, then the end date and time on a second
				// line.
				allDate = scheduleVO.getScheduleStartDate() + " "
						+ scheduleVO.getScheduleStartTime() + "\n"
						+ scheduleVO.getScheduleEndDate() + " "
						+ scheduleVO.getScheduleEndTime();

				int scheduleID = scheduleVO.getScheduleID();
				String account = scheduleVO.getAccount();

				if (Global.MAILCOOKIE == null ? account != null : account != null
						&& !account.equals(Global.strUserID))
					continue;

				Map<String, String> map = new HashMap<String, String>();

				map.put(from[0], "" + scheduleID);
				map.put(from[1], subject);
				map.put(from[2], allDate);
				data.add(map);

			}
		}

		showScheduleList(data);
	}

	/**
	 * 更新当前几号所对应的背景颜色
	 * 
	 * @param position
	 *            当前日期对应的位置
	 */
	private void updateCurrentDayMark(int position) {

		// The old highlight is painted white and the new one with the current-day color; positions
		// are used directly as child indexes of the grid.
		currentPosition = calendarAdapter.getCurrentPosition();
		gv_calendar.getChildAt(currentPosition).setBackgroundColor(
				Color.WHITE);

		calendarAdapter.setCurrentPosition(position);
		gv_calendar.getChildAt(position).setBackgroundColor(
				getResources().getColor(R.color.calendar_current_bg));
	}

	/**
	 * 选择年月的跳转表
	 * 
	 */
	private class SelectMonthAdapter extends BaseAdapter {
		/**
		 * A new TextView is built for every call, without reuse; the labels follow the offsets, so
		 * notifyDataSetChanged is enough to refresh them.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = new TextView(CalendarActivity.this);
			textView.setBackgroundColor(Color.TRANSPARENT);
			if (position == 0) {
				textView.setText(year_c + jumpYear - 1 + "年");
			} else if (position == 1) {
				textView.setText(year_c + jumpYear + "年");
			} else if (position == months.length - 1) {
				textView.setText(year_c + jumpYear + 1 + "年");
			} else {
				// Highlights the month cell that matches the shown month; for example, cell 8 when
				// month_c+jumpMonth is 7.
				if (position - 1 == (month_c + jumpMonth)) {
					textView.setBackgroundResource(R.drawable.gv_month_selected_bg);
				}
				textView.setText(position - 1 + "月");
			}
			textView.setTextColor(getResources().getColor(
					R.color.calendar_text_color2));
			textView.setGravity(Gravity.CENTER);
			return textView;
		}

		public long getItemId(int position) {
			return 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public int getCount() {
			return months.length;
		}
	}

	private static long getAlartime(String date, String time) {
		// Appends ":0" seconds and parses with single-letter fields; for example, "2013-4-5" and
		// "9:30" become "2013-4-5 9:30:0". A parse failure returns 0, which the callers'
		// comparisons with the current time reject.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:m:s");
		String start = date + " " + time + ":" + "0";
		long timeStart = 0;
		try {
			timeStart = sdf.parse(start).getTime();
		} catch (Exception t) {
			timeStart = 0;
		}
		return timeStart;
	}

	private static void setAlarm(Context context, String date,
			String startTime, ScheduleVO scheduleVO, int h, int m) {
		String endTime = scheduleVO.getScheduleEndTime();
		// The reminder lead is subtracted field by field from "H:m"; for example, "09:30" with
		// m=15 gives "9:15", and with h=2 gives "7:30".
		String[] times = startTime.split(":");
		int hour = Integer.parseInt(times[0]) - h;
		int minute = Integer.parseInt(times[1]) - m;
		startTime = hour + ":" + minute;

		long timeStart = getAlartime(date, startTime);
		String content = scheduleVO.getScheduleSubject();
		AlarmManager mAlarmManager = (AlarmManager) context
				.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent();
		intent.putExtra("content", content);
		intent.putExtra("time", scheduleVO.getScheduleStartTime() + "~" + endTime);
		intent.setClass(context, AlarmReceiver.class);
		// Uses the local schedule key as the request code, like the instance setAlarm, so both
		// paths replace the same pending alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context,
				scheduleVO.getScheduleID(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mAlarmManager.set(AlarmManager.RTC_WAKEUP, timeStart, pi);
	}

	protected static String getWeek(int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, monthOfYear - 1, dayOfMonth);

		int index = calendar.get(Calendar.DAY_OF_WEEK);
		return weeks[index - 1];
	}

	/**
	 * 设置提醒
	 */
	public static void setAlart(Context context) {
		// Sets reminder alarms for today's tagged schedules using the same repeat-matching rules
		// as the day view; it needs only a Context.
		ScheduleDAO dao = new ScheduleDAO(context);

		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());

		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH) + 1;
		int day = mCalendar.get(Calendar.DAY_OF_MONTH);

		ArrayList<ScheduleVO> lstCurrentSchedule = new ArrayList<ScheduleVO>();

		String[] scheduleIDs;

		scheduleIDs = dao.getScheduleByTagDate(year, month, day);
		String date = year + "-" + month + "-" + day;
		long currentTime = mCalendar.getTimeInMillis();

		// The DAO may return null or an empty array for today, so the loop below may run zero
		// times.
		if (scheduleIDs != null && scheduleIDs.length > 0) {
			for (int i = 0; i < scheduleIDs.length; i++) {
				ScheduleVO scheduleVO = dao.getScheduleByID(Integer
						.parseInt(scheduleIDs[i]));
				lstCurrentSchedule.add(scheduleVO);
			}
		}

		for (int i = 0; i < lstCurrentSchedule.size(); i++) {
			ScheduleVO scheduleVO = lstCurrentSchedule.get(i);
			String startTime = scheduleVO.getScheduleStartTime();
			int m = 0;
			int h = 0;

			// The remind index must lie between 0 and 14, because remindAdanced is read before the
			// range checks: indexes 0 to 10 are leads in minutes and 11 to 14 in hours, so index 3
			// means 10 minutes and index 12 means 2 hours.
			int id = scheduleVO.getRemindID();
			int advance = remindAdanced[id];
			if (id < 11) {
				m = advance;
			} else if (id < 15) {
				h = advance;
			}

			String[] _date = scheduleVO.getScheduleStartDate().split("-");
			int matchYear = Integer.parseInt(_date[0]);
			int matchMonth = Integer.parseInt(_date[1]);
			int matchDay = Integer.parseInt(_date[2]);
			int typeID = scheduleVO.getScheduleTypeID();

			if ((matchYear == year) && (matchMonth == month)
					&& (matchDay == day)) {
				// The check compares the event's start time with now, not the reminder time; only
				// starts still ahead get an alarm.
				if (getAlartime(date, startTime) >= currentTime) {
					setAlarm(context, date, startTime, scheduleVO, h, m);
				}

			} else {
				// True only for a start date strictly before today, as in showCurrentDaySchedule;
				// type 1 then repeats daily.
				if (!((matchYear >= year)
						&& (matchYear != year || matchMonth >= month) && (matchYear != year
						|| matchMonth != month || matchDay >= day))
						&& (typeID == 1)) {
					if (getAlartime(date, startTime) >= currentTime) {
						setAlarm(context, date, startTime, scheduleVO, h, m);
					}
				} else {
					// Weekday names are compared as strings for the weekly rule, type 2.
					String week1 = getWeek(year, month, day);
					String week2 = getWeek(matchYear, matchMonth, matchDay);
					if (!((matchYear >= year)
							&& (matchYear != year || matchMonth >= month) && (matchYear != year
							|| matchMonth != month || matchDay >= day))
							&& (week1.equals(week2)) && (typeID == 2)) {
						if (getAlartime(date, startTime) >= currentTime) {
							setAlarm(context, date, startTime, scheduleVO, h, m);
						}
					} else if ((((matchYear < year) && (matchDay == day))
							|| ((matchYear == year) && (matchDay == day)))
							&& (typeID == 3)) {
						if (getAlartime(date, startTime) >= currentTime) {
							setAlarm(context, date, startTime, scheduleVO,
									h, m);
						}
					} else if (((matchYear < year) && (matchMonth == month))
							&& (matchDay == day)) {
						// Yearly rule: here the type check sits inside the branch, so an
						// earlier-year start on today's month and day with any other type falls
						// through without an alarm.
						if (typeID == 4
								&& getAlartime(date, startTime) >= currentTime) {
							setAlarm(context, date, startTime, scheduleVO, h, m);
						}
					}
				}
			}
		}
	}
}
