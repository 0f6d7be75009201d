/*
 * Shows a dialog in which the user picks a start date and an end date on wheels and gets the range
 * back through a callback. The constructor builds two sets of year, month and day wheels, one for
 * the start and one for the end, and a radio group that chooses which set is visible. Listeners on
 * each wheel keep the day wheel's length right for the chosen month and year, and rewrite the "从…"
 * and "到…" radio labels. The confirm button compares those labels as text to check the order, then
 * dismisses the dialog and passes wheel positions, turned into dates, to the callback. A bare "到"
 * label means the end is open, and the order check is skipped for it.
 */
package lorvilix.esion.browser.components;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import lorvilix.esion.browser.views.wheelview.NumericWheelAdapter;
import lorvilix.esion.browser.views.wheelview.OnWheelChangedListener;
import lorvilix.esion.browser.views.wheelview.WheelView;

import com.ixretro.esionhd.R;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * 选择日期范围
 * 
 */
public class WheelDateToDatePickerDialog extends Dialog {
	
	/**
	 * Receives the chosen range. Months arrive as 1–12 and days as 1-based, because the confirm
	 * handler adds 1 to each wheel index.
	 */
	public static abstract class OnDateToDateSetListener{
		public abstract void onDateToDateSet(int startyear, int startmonth, int startday,
				int endyear, int endmonth, int endday);
	}
	
	/**
	 * Bounds of both year wheels. A wheel index plus START_YEAR gives the year, e.g. index 124 is
	 * 2024, and END_YEAR - START_YEAR = 300 is the last index.
	 */
	private static int START_YEAR = 1900, END_YEAR = 2200;
	private OnDateToDateSetListener callBack;
	/**
	 * Kept for the toast shown by the confirm button.
	 */
	private Context mContext;
	
	public WheelDateToDatePickerDialog(Context context) {
		super(context);
	}
	
	/**
	 * Month arguments are zero-based indices (0 = January) used directly as wheel positions, while
	 * days are 1-based. An end of END_YEAR, month 11, day 31 is shown as an open end.
	 */
	public WheelDateToDatePickerDialog(Context context, 
			OnDateToDateSetListener callBack,
            int startYear, int startMonthOfYear, int startDayOfMonth,
			int endYear, int endMonthOfYear, int endDayOfMonth) {
		this(context);
		this.callBack = callBack;
		mContext = context;
		
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_wheeldatetodatepicker,null);
		RadioGroup switchDateToDate = (RadioGroup)view.findViewById(R.id.switchDateToDate);
		final RadioButton switchStartDate = (RadioButton)view.findViewById(R.id.switchStartDate);
		final RadioButton switchEndDate = (RadioButton)view.findViewById(R.id.switchEndDate);
		// Month numbers as strings, matched against String.valueOf(index + 1): first the 31-day
		// months, then the 30-day months. A month in neither list is February.
		final String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
		final String[] months_little = { "4", "6", "9", "11" };
		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);
		
		// Android requires this call before setContentView, which comes at the end of the
		// constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final WheelView wv_startYear = (WheelView) view.findViewById(R.id.start_year);
		wv_startYear.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));// 设置"年"的显示数据
		wv_startYear.setCyclic(true);// 可循环滚动
		wv_startYear.setLabel("年");// 添加文字
		// Converts a year to its wheel index, e.g. 2024 - 1900 = 124.
		wv_startYear.setCurrentItem(startYear - START_YEAR);// 初始化时显示的数据
		
		final WheelView wv_endYear = (WheelView) view.findViewById(R.id.end_year);
		wv_endYear.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		wv_endYear.setCyclic(true);
		wv_endYear.setLabel("年");
		wv_endYear.setCurrentItem(endYear - START_YEAR);

		final WheelView wv_startMonth = (WheelView) view.findViewById(R.id.start_month);
		wv_startMonth.setAdapter(new NumericWheelAdapter(1, 12));
		wv_startMonth.setCyclic(true);
		wv_startMonth.setLabel("月");
		wv_startMonth.setCurrentItem(startMonthOfYear);
		
		final WheelView wv_endMonth = (WheelView) view.findViewById(R.id.end_month);
		wv_endMonth.setAdapter(new NumericWheelAdapter(1, 12));
		wv_endMonth.setCyclic(true);
		wv_endMonth.setLabel("月");
		wv_endMonth.setCurrentItem(endMonthOfYear);

		final WheelView wv_startDay = (WheelView) view.findViewById(R.id.start_day);
		wv_startDay.setCyclic(true);
		final WheelView wv_endDay = (WheelView) view.findViewById(R.id.end_day);
		wv_endDay.setCyclic(true);

		// Chooses the start day range from the start month. Index 1 gives "2", which is in neither
		// list, so the leap test picks between 29 and 28.
		if (list_big.contains(String.valueOf(startMonthOfYear + 1))) {
			wv_startDay.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(startMonthOfYear + 1))) {
			wv_startDay.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// 闰年
			if ((startYear % 4 == 0 && startYear % 100 != 0) || startYear % 400 == 0)
			{
				// Leap year when divisible by 4 but not by 100, or divisible by 400: 2000 gives 29
				// days, 1900 gives 28.
				wv_startDay.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				wv_startDay.setAdapter(new NumericWheelAdapter(1, 28));
			}
		}
		wv_startDay.setLabel("日");
		// A day's wheel index is day - 1, so day 31 is index 30.
		wv_startDay.setCurrentItem(startDayOfMonth - 1);
		// Same month-length choice, made for the end wheels from the end arguments.
		if (list_big.contains(String.valueOf(endMonthOfYear + 1))) {
			wv_endDay.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(endMonthOfYear + 1))) {
			wv_endDay.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// 闰年
			if ((endYear % 4 == 0 && endYear % 100 != 0) || endYear % 400 == 0)
			{
				wv_endDay.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				wv_endDay.setAdapter(new NumericWheelAdapter(1, 28));
			}
		}
		wv_endDay.setLabel("日");
		wv_endDay.setCurrentItem(endDayOfMonth - 1);

		// 添加"年"监听
		OnWheelChangedListener wheelListener_startYear = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// newValue is the new index of the start year wheel. The month is read from its
				// own wheel, the day adapter is replaced to fit that month and year, and the start
				// label is rebuilt from all three wheels.
				int year_num = newValue + START_YEAR;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(wv_startMonth
						.getCurrentItem() + 1))) {
					wv_startDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(wv_startMonth
						.getCurrentItem() + 1))) {
					wv_startDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if ((year_num % 4 == 0 && year_num % 100 != 0)
							|| year_num % 400 == 0)
						wv_startDay.setAdapter(new NumericWheelAdapter(1, 29));
					else
						wv_startDay.setAdapter(new NumericWheelAdapter(1, 28));
				}
				// The "00" pattern pads to two digits, so month index 0 prints as "01".
				// Fixed-width labels let the confirm handler compare dates as strings.
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				switchStartDate.setText("从" + (wv_startYear.getCurrentItem() + START_YEAR) + "-"
						+ decimal.format((wv_startMonth.getCurrentItem() + 1)) + "-"
						+ decimal.format((wv_startDay.getCurrentItem() + 1)));
			}
		};
		// Does for the end wheels and the end label what the start-year listener does for the
		// start.
		OnWheelChangedListener wheelListener_endYear = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int year_num = newValue + START_YEAR;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(wv_endMonth
						.getCurrentItem() + 1))) {
					wv_endDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(wv_endMonth
						.getCurrentItem() + 1))) {
					wv_endDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if ((year_num % 4 == 0 && year_num % 100 != 0)
							|| year_num % 400 == 0)
						wv_endDay.setAdapter(new NumericWheelAdapter(1, 29));
					else
						wv_endDay.setAdapter(new NumericWheelAdapter(1, 28));
				}
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				switchEndDate.setText("到" + (wv_endYear.getCurrentItem() + START_YEAR) + "-"
						+ decimal.format((wv_endMonth.getCurrentItem() + 1)) + "-"
						+ decimal.format((wv_endDay.getCurrentItem() + 1)));
			}
		};
		// 添加"月"监听
		OnWheelChangedListener wheelListener_startMonth = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// newValue is a zero-based index, so adding 1 gives the month number used in the
				// lists.
				int month_num = newValue + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(month_num))) {
					wv_startDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(month_num))) {
					wv_startDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					// Only the month changed here, so the year for the leap test is read from the
					// start year wheel.
					if (((wv_startYear.getCurrentItem() + START_YEAR) % 4 == 0 && (wv_startYear
							.getCurrentItem() + START_YEAR) % 100 != 0)
							|| (wv_startYear.getCurrentItem() + START_YEAR) % 400 == 0)
						wv_startDay.setAdapter(new NumericWheelAdapter(1, 29));
					else
						wv_startDay.setAdapter(new NumericWheelAdapter(1, 28));
				}
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				switchStartDate.setText("从" + (wv_startYear.getCurrentItem() + START_YEAR) + "-"
						+ decimal.format((wv_startMonth.getCurrentItem() + 1)) + "-"
						+ decimal.format((wv_startDay.getCurrentItem() + 1)));
			}
		};
		// Does for the end wheels what the start-month listener does for the start.
		OnWheelChangedListener wheelListener_endMonth = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int month_num = newValue + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(month_num))) {
					wv_endDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(month_num))) {
					wv_endDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((wv_endYear.getCurrentItem() + START_YEAR) % 4 == 0 && (wv_endYear
							.getCurrentItem() + START_YEAR) % 100 != 0)
							|| (wv_endYear.getCurrentItem() + START_YEAR) % 400 == 0)
						wv_endDay.setAdapter(new NumericWheelAdapter(1, 29));
					else
						wv_endDay.setAdapter(new NumericWheelAdapter(1, 28));
				}
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				switchEndDate.setText("到" + (wv_endYear.getCurrentItem() + START_YEAR) + "-"
						+ decimal.format((wv_endMonth.getCurrentItem() + 1)) + "-"
						+ decimal.format((wv_endDay.getCurrentItem() + 1)));
			}
		};
		// 添加"日"监听
		OnWheelChangedListener whellListener_day = new OnWheelChangedListener() {
			// Both day wheels share this listener, and comparing wheel identity decides which
			// label to refresh.
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				if (wheel == wv_startDay) {
					switchStartDate.setText("从" + (wv_startYear.getCurrentItem() + START_YEAR) + "-"
							+ decimal.format((wv_startMonth.getCurrentItem() + 1)) + "-"
							+ decimal.format((wv_startDay.getCurrentItem() + 1)));
				}
				if (wheel == wv_endDay) {
					switchEndDate.setText("到" + (wv_endYear.getCurrentItem() + START_YEAR) + "-"
							+ decimal.format((wv_endMonth.getCurrentItem() + 1)) + "-"
							+ decimal.format((wv_endDay.getCurrentItem() + 1)));
				}
			}
		};
		// 添加选项改变监听
		wv_startYear.addChangingListener(wheelListener_startYear);
		wv_startMonth.addChangingListener(wheelListener_startMonth);
		wv_startDay.addChangingListener(whellListener_day);
		wv_endYear.addChangingListener(wheelListener_endYear);
		wv_endMonth.addChangingListener(wheelListener_endMonth);
		wv_endDay.addChangingListener(whellListener_day);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 18 scaled by screen density, e.g. density 2.0 gives 36. The value is written to each
		// wheel's public TEXT_SIZE field.
		int textSize = (int) (18 * dm.density);
		// 设置文字大小
		wv_startDay.TEXT_SIZE = textSize;
		wv_startMonth.TEXT_SIZE = textSize;
		wv_startYear.TEXT_SIZE = textSize;
		wv_endDay.TEXT_SIZE = textSize;
		wv_endMonth.TEXT_SIZE = textSize;
		wv_endYear.TEXT_SIZE = textSize;
		
		Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
		Button btn_ignore_startDate = (Button)view.findViewById(R.id.btn_ignore_startdate);
		Button btn_ignore_endDate = (Button)view.findViewById(R.id.btn_ignore_enddate);
		
		btn_ignore_startDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Moves the start wheels to their first indices, i.e. 1900-01-01, and writes that
				// label directly.
				wv_startYear.setCurrentItem(0);
				wv_startMonth.setCurrentItem(0);
				wv_startDay.setCurrentItem(0);
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				switchStartDate.setText("从" + (wv_startYear.getCurrentItem() + START_YEAR) + "-"
						+ decimal.format((wv_startMonth.getCurrentItem() + 1)) + "-"
						+ decimal.format((wv_startDay.getCurrentItem() + 1)));
			}
		});
		
		btn_ignore_endDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Moves the end wheels to the last year, month index 11 and day index 30
				// (2200-12-31). It sets the label to a bare "到", which the confirm handler treats
				// as an open end.
				wv_endYear.setCurrentItem(END_YEAR - START_YEAR);
				wv_endMonth.setCurrentItem(11);
				wv_endDay.setCurrentItem(30);
				switchEndDate.setText("到");
			}
		});
		
		btn_sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				//验证开始时间是否晚于结束时间
				String endDate = switchEndDate.getText().toString();
				// With a bare "到" label the order check is skipped and the range is accepted as it
				// stands.
				if(!"到".equals(endDate)){
					endDate = endDate.replace("到", "");
					String startDate = switchStartDate.getText().toString().replace("从","");
					// After the prefixes are stripped, both labels read yyyy-MM-dd with four-digit
					// years and padded fields, so text order matches date order: "2024-03-05" >
					// "2024-02-28". On failure, the toast and the return keep the dialog open.
					if(startDate.compareTo(endDate) > 0){
						//当开始时间晚于结束时间
						Toast toast = Toast.makeText(mContext, "开始时间不能晚于结束时间", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
				}
				// Dismisses, then reports the current wheel positions, turned into year, 1-based
				// month and 1-based day.
				WheelDateToDatePickerDialog.this.dismiss();
				WheelDateToDatePickerDialog.this.callBack.onDateToDateSet(
						wv_startYear.getCurrentItem() + START_YEAR, 
						wv_startMonth.getCurrentItem() + 1, 
						wv_startDay.getCurrentItem() + 1,
						wv_endYear.getCurrentItem() + START_YEAR, 
						wv_endMonth.getCurrentItem() + 1, 
						wv_endDay.getCurrentItem() + 1);
			}
		});
		
		String parten = "00";
		DecimalFormat decimal = new DecimalFormat(parten);
		// The initial start label comes from the arguments: the month index gets +1, while the day
		// is already 1-based.
		switchStartDate.setText("从" + startYear + "-"
				+ decimal.format((startMonthOfYear + 1)) + "-"
				+ decimal.format((startDayOfMonth)));
		switchStartDate.setChecked(true);
		
		// These are the values the ignore-end button sets, so an end passed in this way is shown
		// in the open-end form.
		if(endYear == END_YEAR && endMonthOfYear == 11 && endDayOfMonth == 31){
			switchEndDate.setText("到");
		}else{
			switchEndDate.setText("到" + endYear + "-"
					+ decimal.format((endMonthOfYear + 1)) + "-"
					+ decimal.format((endDayOfMonth)));
		}
		
		// Only one set of wheels is visible at a time, chosen by the checked radio button.
		switchDateToDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.switchStartDate){
					wv_startYear.setVisibility(View.VISIBLE);
					wv_startMonth.setVisibility(View.VISIBLE);
					wv_startDay.setVisibility(View.VISIBLE);
					wv_endYear.setVisibility(View.GONE);
					wv_endMonth.setVisibility(View.GONE);
					wv_endDay.setVisibility(View.GONE);
				}else{
					wv_startYear.setVisibility(View.GONE);
					wv_startMonth.setVisibility(View.GONE);
					wv_startDay.setVisibility(View.GONE);
					wv_endYear.setVisibility(View.VISIBLE);
					wv_endMonth.setVisibility(View.VISIBLE);
					wv_endDay.setVisibility(View.VISIBLE);
				}
			}
		});
		switchStartDate.setChecked(true);

		setContentView(view);
	}
}
