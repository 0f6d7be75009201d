/*
 * Builds a dialog with year, month and day wheels, a text line showing the picked date as
 * yyyy-MM-dd, and confirm and cancel buttons. The constructor gives each wheel its range and start
 * item. It then adds listeners: turning the year or month rebuilds the day wheel to the month's
 * length, counting leap years, and any turn rewrites the text line. The listeners are added after
 * the start items are set, so setup notifies nothing and the text line is first filled by hand.
 * Confirm dismisses the dialog and passes the wheels' values to the OnDateSetListener.
 */
package lorvilix.esion.browser.components;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import lorvilix.esion.browser.views.wheelview.NumericWheelAdapter;
import lorvilix.esion.browser.views.wheelview.OnWheelChangedListener;
import lorvilix.esion.browser.views.wheelview.WheelView;

import com.ixretro.esionhd.R;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * 选择日期
 * 
 */
public class WheelDatePickerDialog extends Dialog {
	
	/**
	 * The month passed here is 1-based (getCurrentItem() + 1), while the dialog's constructor
	 * takes it 0-based.
	 */
	public static abstract class OnDateSetListener{
		public abstract void onDateSet(int year, int monthOfYear, int dayOfMonth);
	}
	
	/**
	 * The year wheel's index is the year minus START_YEAR, so 1900 is index 0 and 2200 is index
	 * 300, 301 items in all.
	 */
	private static int START_YEAR = 1900, END_YEAR = 2200;
	/**
	 * Set only by the five-argument constructor; the one-argument constructor leaves it null.
	 */
	private OnDateSetListener callBack;
	
	public WheelDatePickerDialog(Context context) {
		super(context);
	}
	
	/**
	 * monthOfYear is 0-based (0 to 11) and dayOfMonth 1-based. The year must lie in START_YEAR to
	 * END_YEAR.
	 */
	public WheelDatePickerDialog(Context context, 
			OnDateSetListener callBack,
            int year, int monthOfYear, int dayOfMonth) {
		this(context);
		this.callBack = callBack;
		
		// Must come before setContentView, which is the constructor's last step.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_wheeldatepicker, null);
		final TextView txtDate = (TextView)view.findViewById(R.id.txtDate);
		// Month numbers as strings, matched against String.valueOf of a 1-based month: months with
		// 31 days, months with 30 days, and anything else is February.
		final String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
		final String[] months_little = { "4", "6", "9", "11" };
		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);
		
		// 年
		final WheelView wv_year = (WheelView) view.findViewById(R.id.year);
		wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		wv_year.setCyclic(true);
		wv_year.setLabel("年");
		// For example, year 2024 gives index 124.
		wv_year.setCurrentItem(year - START_YEAR);
		
		// 月
		final WheelView wv_month = (WheelView) view.findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setCyclic(true);
		wv_month.setLabel("月");
		// monthOfYear is 0-based and the month adapter starts at 1, so index 0 shows 1 and index
		// 11 shows 12.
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
		// The day adapter has to be set first, because setCurrentItem reads its item count; day 15
		// becomes index 14.
		wv_day.setCurrentItem(dayOfMonth - 1);

		// 添加"年"和"月"监听: 重新确定"日"的数据
		OnWheelChangedListener wheelListener_yearMonth = new OnWheelChangedListener() {
			// Runs on a year or month turn. Replacing the day adapter makes WheelView pull a day
			// past the new end back to the last day: 31 March turned to February 2023 goes from
			// index 30 to 27, day 28.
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
				// The pattern "00" pads to two digits, so month index 2 prints as 03 and day index
				// 0 as 01.
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				txtDate.setText((wv_year.getCurrentItem() + START_YEAR) + "-"
						+ decimal.format((wv_month.getCurrentItem() + 1)) + "-"
						+ decimal.format((wv_day.getCurrentItem() + 1)));
			}
		};
		// 添加"日"监听
		OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				txtDate.setText((wv_year.getCurrentItem() + START_YEAR) + "-"
						+ decimal.format((wv_month.getCurrentItem() + 1)) + "-"
						+ decimal.format((wv_day.getCurrentItem() + 1)));
			}
		};
		// 添加选项改变监听
		wv_year.addChangingListener(wheelListener_yearMonth);
		wv_month.addChangingListener(wheelListener_yearMonth);
		wv_day.addChangingListener(wheelListener_day);
		
		String parten = "00";
		DecimalFormat decimal = new DecimalFormat(parten);
		// Uses the arguments directly; dayOfMonth is already 1-based here, so it gets no +1,
		// unlike the wheel indices in the listeners.
		txtDate.setText(year + "-"
				+ decimal.format((monthOfYear + 1)) + "-"
				+ decimal.format((dayOfMonth)));

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 18 density-independent pixels in screen pixels, for example 36 at density 2.0; the
		// wheels read TEXT_SIZE when they measure and draw.
		int textSize = (int) (18 * dm.density);
		// 设置文字大小
		wv_day.TEXT_SIZE = textSize;
		wv_month.TEXT_SIZE = textSize;
		wv_year.TEXT_SIZE = textSize;
		
		Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);
		btn_sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Dismisses first, then reports the year, the 1-based month and the 1-based day,
				// each derived from a wheel index.
				WheelDatePickerDialog.this.dismiss();
				WheelDatePickerDialog.this.callBack.onDateSet(
						wv_year.getCurrentItem() + START_YEAR, 
						wv_month.getCurrentItem() + 1, 
						wv_day.getCurrentItem() + 1);
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				WheelDatePickerDialog.this.dismiss();
			}
		});

		setContentView(view);
	}
}
