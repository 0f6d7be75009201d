/*
 * Fills a 6×7 month grid. The constructor normalizes the shown month, finds the cell that holds
 * the 1st, and reads lunar-year data through ICU's ChineseCalendar. ScheduleDAO supplies the days
 * that carry a schedule mark. getView colors each cell from these values and currentPosition, and
 * notifyDataSetChanged reloads the schedule days before redrawing.
 */
package lorvilix.esion.browser.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.icu.util.ChineseCalendar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import lorvilix.esion.browser.calendar.ScheduleVO;
import lorvilix.esion.core.Global;
import lorvilix.esion.helper.ScheduleDAO;

import com.ixretro.esionhd.R;

import java.util.Calendar;

/**
 * 月日历的适配器：显示月份为今天所在月加上跳转的年月，
 * 42格（从星期日开始的6周），标记今天、选中日和有日程的日子，其他月份的日子变淡。
 */
public class CalendarAdapter extends BaseAdapter {

	// 格子高度
	public static int itemHeight = 0;

	private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
	private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
	private static final String ANIMALS = "鼠牛虎兔龙蛇马羊猴鸡狗猪";

	private Context context;
	private Resources res;
	/**
	 * Today's date as given by the caller, with a 1-based month; used to mark today and to pick
	 * the default selection.
	 */
	private int year_c, month_c, day_c;
	private int showYear, showMonth;
	// 本月1号的位置与本月天数
	private int startPosition, daysOfMonth, daysOfLastMonth;
	private int currentPosition;
	/**
	 * Indexed by day of month, so slots 1 to 31 are used and slot 0 is not.
	 */
	private boolean[] scheduleDays = new boolean[32];
	private String leapMonth = "";
	private String animalsYear;
	private String cyclical;

	public CalendarAdapter(Context context, Resources res, int jumpMonth,
			int jumpYear, int year_c, int month_c, int day_c) {
		this.context = context;
		this.res = res;
		this.year_c = year_c;
		this.month_c = month_c;
		this.day_c = day_c;

		Calendar cal = Calendar.getInstance();
		cal.clear();
		// Calendar rolls month overflow into the year: month_c 12 with jumpMonth 1 gives month
		// index 12, which is January of year_c + jumpYear + 1.
		cal.set(year_c + jumpYear, month_c + jumpMonth - 1, 1);
		showYear = cal.get(Calendar.YEAR);
		showMonth = cal.get(Calendar.MONTH) + 1;
		// DAY_OF_WEEK is 1 for Sunday, so the 1st lands in a cell from 0 to 6.
		startPosition = cal.get(Calendar.DAY_OF_WEEK) - 1;
		daysOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		setLunarYear(cal.getTimeInMillis());
		// Moved back a month only after the lunar data has been read from the 1st.
		cal.add(Calendar.MONTH, -1);
		daysOfLastMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		setCurrentPosition(-1);
		loadScheduleDays();
	}

	/**
	 * 本月1号所在的农历年：生肖、干支和闰月
	 */
	private void setLunarYear(long time) {
		ChineseCalendar lunar = new ChineseCalendar();
		lunar.setTimeInMillis(time);
		int extendedYear = lunar.get(ChineseCalendar.EXTENDED_YEAR);
		// ChineseCalendar's YEAR counts 1 to 60 within the cycle, so cycleYear runs 0 to 59. For
		// example, cycleYear 13 picks STEMS index 3 and BRANCHES and ANIMALS index 1.
		int cycleYear = lunar.get(ChineseCalendar.YEAR) - 1; // 0为甲子
		animalsYear = String.valueOf(ANIMALS.charAt(cycleYear % 12));
		cyclical = "" + STEMS.charAt(cycleYear % 10) + BRANCHES.charAt(cycleYear % 12);

		// 从正月起逐月查找闰月
		lunar.set(ChineseCalendar.MONTH, 0);
		lunar.set(ChineseCalendar.IS_LEAP_MONTH, 0);
		lunar.set(ChineseCalendar.DAY_OF_MONTH, 1);
		// At most 13 steps; the loop stops as soon as the lunar year changes, leaving leapMonth ""
		// if no leap month was met.
		for (int i = 0; i < 13 && lunar.get(ChineseCalendar.EXTENDED_YEAR) == extendedYear; i++) {
			if (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1) {
				// A leap month carries the same MONTH value as the month before it, so adding 1
				// gives its 1-based number.
				leapMonth = String.valueOf(lunar.get(ChineseCalendar.MONTH) + 1);
				break;
			}
			lunar.add(ChineseCalendar.MONTH, 1);
		}
	}

	/**
	 * 本月有日程（开始日）的日子
	 */
	private void loadScheduleDays() {
		scheduleDays = new boolean[32];
		ScheduleDAO dao = new ScheduleDAO(context);
		for (ScheduleVO vo : dao.getCurrentMonthSchedule(showYear, showMonth,
				Global.strUserID)) {
			// The third '-'-separated field of the start date is used as the day index.
			scheduleDays[Integer.parseInt(vo.getScheduleStartDate().split("-")[2])] = true;
		}
		dao.close();
	}

	@Override
	public void notifyDataSetChanged() {
		loadScheduleDays();
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return 42;
	}

	public Object getItem(int position) {
		return getDay(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * 格子中的日期数字，包括上月和下月的日子
	 */
	private int getDay(int position) {
		// Example with start 3, 30 days and 31 days last month: cell 0 gives day -2, shown as 29;
		// cell 33 gives day 31, shown as 1.
		int day = position - startPosition + 1;
		if (day < 1) {
			return daysOfLastMonth + day;
		} else if (day > daysOfMonth) {
			return day - daysOfMonth;
		}
		return day;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.calendar, null);
		}
		if (itemHeight > 0) {
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
		}
		TextView textView = (TextView) convertView.findViewById(R.id.tvtext);
		int day = getDay(position);
		textView.setText(String.valueOf(day));

		// Decided by position, because the leading and trailing cells reuse this month's day
		// numbers.
		boolean inMonth = startPosition <= position && position <= getEndPosition();
		textView.setBackgroundColor(Color.TRANSPARENT);
		if (!inMonth) {
			textView.setTextColor(res.getColor(R.color.calendar_text_color1));
		} else if (showYear == year_c && showMonth == month_c && day == day_c) {
			// 今天
			textView.setTextColor(Color.WHITE);
			textView.setBackgroundColor(res.getColor(R.color.calendar_item_cur_bg));
		} else {
			textView.setTextColor(res.getColor(R.color.calendar_text_color));
		}
		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
				inMonth && scheduleDays[day] ? R.drawable.calendar_schedule_mark : 0);

		convertView.setBackgroundColor(position == currentPosition ? res
				.getColor(R.color.calendar_current_bg) : Color.WHITE);
		return convertView;
	}

	public String getShowYear() {
		return String.valueOf(showYear);
	}

	public String getShowMonth() {
		return String.valueOf(showMonth);
	}

	/**
	 * 选中的日
	 */
	public String getShowDay() {
		return String.valueOf(getDay(currentPosition));
	}

	public int getStartPositon() {
		return startPosition;
	}

	public int getEndPosition() {
		return startPosition + daysOfMonth - 1;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * 选中某格；-1时选中今天（显示的是本月时）或1号
	 */
	public void setCurrentPosition(int position) {
		// Example: start 3 with today the 10th of the shown month gives 3 + 9 = 12; any other
		// month selects cell 3, the 1st.
		if (position == -1) {
			position = startPosition;
			if (showYear == year_c && showMonth == month_c) {
				position += day_c - 1;
			}
		}
		currentPosition = position;
	}

	/**
	 * 闰月（""表示该农历年无闰月）
	 */
	public String getLeapMonth() {
		return leapMonth;
	}

	public String getAnimalsYear() {
		return animalsYear;
	}

	public String getCyclical() {
		return cyclical;
	}
}
