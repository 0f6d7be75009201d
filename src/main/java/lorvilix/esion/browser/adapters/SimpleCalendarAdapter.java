/*
 * Draws a compact month grid with a weekday header row above 42 day cells. It uses the same day
 * arithmetic as CalendarAdapter, shifted by WEEKS.length, and has no schedule marks or lunar data.
 * getCurrentPosition converts the selection back to month-calendar numbering.
 */
package lorvilix.esion.browser.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixretro.esionhd.R;

import java.util.Calendar;

/**
 * 日模式中的小日历：一行星期名称，然后是与月日历相同的42格（位置比月日历大7）
 */
public class SimpleCalendarAdapter extends BaseAdapter {

	private static final String[] WEEKS = { "日", "一", "二", "三", "四", "五", "六" };

	private Context context;
	private int year_c, month_c, day_c;
	private int showYear, showMonth;
	private int startPosition, daysOfMonth, daysOfLastMonth;
	// 选中格在本日历中的位置（含星期行）
	private int currentPosition;

	public SimpleCalendarAdapter(Context context, int jumpMonth, int jumpYear,
			int year_c, int month_c, int day_c) {
		this.context = context;
		this.year_c = year_c;
		this.month_c = month_c;
		this.day_c = day_c;

		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year_c + jumpYear, month_c + jumpMonth - 1, 1);
		showYear = cal.get(Calendar.YEAR);
		showMonth = cal.get(Calendar.MONTH) + 1;
		// Example: a month whose 1st is a Wednesday (DAY_OF_WEEK 4) starts at 7 + 3 = 10.
		startPosition = WEEKS.length + cal.get(Calendar.DAY_OF_WEEK) - 1;
		daysOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		cal.add(Calendar.MONTH, -1);
		daysOfLastMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Selects the 1st by default, even when the shown month is the current one.
		currentPosition = startPosition;
	}

	public int getCount() {
		// 7 header cells plus 42 day cells, 49 in all.
		return WEEKS.length + 42;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.calendar_schedule, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.tvtext);
		int color = context.getResources().getColor(R.color.calendar_text_color);
		int background = Color.TRANSPARENT;
		if (position < WEEKS.length) {
			textView.setText(WEEKS[position]);
			background = context.getResources().getColor(R.color.calendar_week_bg);
		} else {
			int day = position - startPosition + 1;
			if (day < 1) {
				// Leading and trailing cells belong to neighbouring months and are drawn in the
				// faded color.
				day += daysOfLastMonth;
				color = context.getResources().getColor(R.color.calendar_text_color1);
			} else if (day > daysOfMonth) {
				day -= daysOfMonth;
				color = context.getResources().getColor(R.color.calendar_text_color1);
			} else if (showYear == year_c && showMonth == month_c && day == day_c) {
				// Today gets the highlight color as its text color rather than as a background.
				color = context.getResources().getColor(R.color.calendar_item_cur_bg);
			}
			// The selection background applies to any day cell, including cells of neighbouring
			// months.
			if (position == currentPosition) {
				background = context.getResources().getColor(R.color.calendar_current_bg);
			}
			textView.setText(String.valueOf(day));
		}
		textView.setTextColor(color);
		convertView.setBackgroundColor(background);
		return convertView;
	}

	public int getStartPositon() {
		return startPosition;
	}

	public int getEndPosition() {
		return startPosition + daysOfMonth - 1;
	}

	/**
	 * 选中日在月日历中的位置（即本日历位置减去星期行）
	 */
	public int getCurrentPosition() {
		// Example: a selection at 10 returns 3.
		return currentPosition - WEEKS.length;
	}

	/**
	 * Takes a position in this grid with the header row included, while the getter returns
	 * month-calendar numbering.
	 */
	public void setCurrentPosition(int position) {
		currentPosition = position;
	}
}
