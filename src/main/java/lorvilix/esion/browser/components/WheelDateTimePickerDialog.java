/*
 * Builds a dialog that picks a date and a time of day with six wheels: year, month, day, hour,
 * minute and second. A radio pair shows either the three date wheels or the three time wheels. The
 * two radio buttons also serve as readouts: the date button shows yyyy-MM-dd and the time button
 * shows HH:mm:ss. Listeners rewrite each readout when a wheel in its group turns, and a year or
 * month change rebuilds the day wheel to the month's length, counting leap years. Confirm
 * dismisses the dialog and passes all six values to the OnDateTimeSetListener.
 */
package lorvilix.esion.browser.components;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import lorvilix.esion.browser.views.wheelview.NumericWheelAdapter;
import lorvilix.esion.browser.views.wheelview.OnWheelChangedListener;
import lorvilix.esion.browser.views.wheelview.WheelView;

import com.ixretro.esionhd.R;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * 选择日期和时间
 * 
 */
public class WheelDateTimePickerDialog extends Dialog {
	
	/**
	 * The month passed here is 1-based (getCurrentItem() + 1), while the dialog's constructor
	 * takes it 0-based. hour, minute and second are the wheel indices.
	 */
	public static abstract class OnDateTimeSetListener{
		public abstract void onDateTimeSet(int year, int monthOfYear, int dayOfMonth,
				int hour, int minute, int second);
	}
	
	/**
	 * The year wheel's index is the year minus START_YEAR, so 2200 is index 300.
	 */
	private static int START_YEAR = 1900, END_YEAR = 2200;
	/**
	 * Set only by the eight-argument constructor.
	 */
	private OnDateTimeSetListener callBack;
	
	public WheelDateTimePickerDialog(Context context) {
		super(context);
	}
	
	/**
	 * monthOfYear is 0-based (0 to 11) and dayOfMonth 1-based. The year must lie in START_YEAR to
	 * END_YEAR; hour, minute and second in 0 to 23 and 0 to 59.
	 */
	public WheelDateTimePickerDialog(Context context, 
			OnDateTimeSetListener callBack,
            int year, int monthOfYear, int dayOfMonth,
            int hour, int minute, int second) {
		this(context);
		this.callBack = callBack;
		
		// Must come before setContentView, which is the constructor's last step.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_wheeldatetimepicker, null);
		RadioGroup switchDateTime = (RadioGroup)view.findViewById(R.id.switchDateTime);
		final RadioButton switchDate = (RadioButton)view.findViewById(R.id.switchDate);
		final RadioButton switchTime = (RadioButton)view.findViewById(R.id.switchTime);
		// Month numbers as strings, checked against a 1-based month: months with 31 days, months
		// with 30 days, and any other month is February.
		final String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
		final String[] months_little = { "4", "6", "9", "11" };
		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);
		
		// 年
		final WheelView wv_year = (WheelView) view.findViewById(R.id.year);
		wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		wv_year.setCyclic(true);
		wv_year.setLabel("年");
		wv_year.setCurrentItem(year - START_YEAR);
		
		// 月
		final WheelView wv_month = (WheelView) view.findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setCyclic(true);
		wv_month.setLabel("月");
		// The 0-based monthOfYear indexes an adapter that starts at 1, so index 0 shows 1.
		wv_month.setCurrentItem(monthOfYear);
		
		// 日
		final WheelView wv_day = (WheelView) view.findViewById(R.id.day);
		wv_day.setCyclic(true);
		// 判断大小月及是否闰年,用来确定"日"的数据
		if (list_big.contains(String.valueOf(monthOfYear + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(monthOfYear + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// 闰年
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
			{
				wv_day.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				wv_day.setAdapter(new NumericWheelAdapter(1, 28));
			}
		}
		wv_day.setLabel("日");
		// Needs the day adapter set above, because setCurrentItem reads the adapter's item count.
		wv_day.setCurrentItem(dayOfMonth - 1);
		
		// 时
		final WheelView wv_hours = (WheelView) view.findViewById(R.id.hour);
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours.setCyclic(true);
		wv_hours.setLabel("时");
		// The hour, minute and second adapters start at 0, so each index equals its value.
		wv_hours.setCurrentItem(hour);
		
		// 分
		final WheelView wv_mins = (WheelView) view.findViewById(R.id.mins);
		// %02d shows the items with two digits, so 5 appears as 05.
		wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		wv_mins.setCyclic(true);
		wv_mins.setLabel("分");
		wv_mins.setCurrentItem(minute);
		
		// 秒
		final WheelView wv_seconds = (WheelView) view.findViewById(R.id.second);
		wv_seconds.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		wv_seconds.setCyclic(true);
		wv_seconds.setLabel("秒");
		wv_seconds.setCurrentItem(second);

		// 添加"年"和"月"监听: 重新确定"日"的数据
		OnWheelChangedListener wheelListener_yearMonth = new OnWheelChangedListener() {
			// After a year or month turn, setAdapter pulls a day past the new end back to the last
			// day: 31 January turned to February 2024 goes from index 30 to 28, day 29.
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int year_num = wv_year.getCurrentItem() + START_YEAR;
				int month_num = wv_month.getCurrentItem() + 1;
				if (list_big.contains(String.valueOf(month_num))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(month_num))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if ((year_num % 4 == 0 && year_num % 100 != 0)
							|| year_num % 400 == 0)
						wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					else
						wv_day.setAdapter(new NumericWheelAdapter(1, 28));
				}
				// Writes the date onto the date radio button, with month and day padded to two
				// digits.
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				switchDate.setText((wv_year.getCurrentItem() + START_YEAR) + "-"
						+ decimal.format((wv_month.getCurrentItem() + 1)) + "-"
						+ decimal.format((wv_day.getCurrentItem() + 1)));
			}
		};
		// 添加"日"监听
		OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				switchDate.setText((wv_year.getCurrentItem() + START_YEAR) + "-"
						+ decimal.format((wv_month.getCurrentItem() + 1)) + "-"
						+ decimal.format((wv_day.getCurrentItem() + 1)));
			}
		};
		// 添加"时分秒"监听
		OnWheelChangedListener wheelListener_time = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				// The indices are the values themselves, padded to two digits; for example, 9, 5
				// and 0 give 09:05:00.
				switchTime.setText(new StringBuilder()
				.append(decimal.format(wv_hours.getCurrentItem())).append(":")
				.append(decimal.format(wv_mins.getCurrentItem())).append(":")
				.append(decimal.format(wv_seconds.getCurrentItem())).toString());
			}
		};
		// 添加选项改变监听
		wv_year.addChangingListener(wheelListener_yearMonth);
		wv_month.addChangingListener(wheelListener_yearMonth);
		wv_day.addChangingListener(wheelListener_day);
		wv_hours.addChangingListener(wheelListener_time);
		wv_mins.addChangingListener(wheelListener_time);
		wv_seconds.addChangingListener(wheelListener_time);
		
		String parten = "00";
		DecimalFormat decimal = new DecimalFormat(parten);
		// dayOfMonth is already 1-based, so it is printed without the +1 that the listeners add to
		// the wheel index.
		switchDate.setText(year + "-"
				+ decimal.format((monthOfYear + 1)) + "-"
				+ decimal.format((dayOfMonth)));
		switchTime.setText(new StringBuilder()
		.append(decimal.format(wv_hours.getCurrentItem())).append(":")
		.append(decimal.format(wv_mins.getCurrentItem())).append(":")
		.append(decimal.format(wv_seconds.getCurrentItem())).toString());

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 18 dp in pixels, for example 27 at density 1.5.
		int textSize = (int) (18 * dm.density);
		// 设置文字大小
		wv_day.TEXT_SIZE = textSize;
		wv_month.TEXT_SIZE = textSize;
		wv_year.TEXT_SIZE = textSize;
		wv_hours.TEXT_SIZE = textSize;
		wv_mins.TEXT_SIZE = textSize;
		wv_seconds.TEXT_SIZE = textSize;
		
		Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);
		btn_sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Reports the 1-based month and day, and the hour, minute and second as their
				// indices.
				WheelDateTimePickerDialog.this.dismiss();
				WheelDateTimePickerDialog.this.callBack.onDateTimeSet(
						wv_year.getCurrentItem() + START_YEAR, 
						wv_month.getCurrentItem() + 1, 
						wv_day.getCurrentItem() + 1,
						wv_hours.getCurrentItem(), 
						wv_mins.getCurrentItem(), 
						wv_seconds.getCurrentItem());
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				WheelDateTimePickerDialog.this.dismiss();
			}
		});
		
		switchDateTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 日期和时间的滚轮一次只显示一组
				int date = checkedId == R.id.switchDate ? View.VISIBLE : View.GONE;
				int time = checkedId == R.id.switchDate ? View.GONE : View.VISIBLE;
				wv_year.setVisibility(date);
				wv_month.setVisibility(date);
				wv_day.setVisibility(date);
				wv_hours.setVisibility(time);
				wv_mins.setVisibility(time);
				wv_seconds.setVisibility(time);
			}
		});
		// Set after the listener is registered, so a change of checked button here runs it and
		// chooses which wheel group is shown.
		switchDate.setChecked(true);

		setContentView(view);
	}
}
