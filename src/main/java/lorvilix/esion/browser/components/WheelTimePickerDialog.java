/*
 * Shows a dialog with hour, minute and second wheels and reports the chosen time through a
 * callback. A single listener shared by the three wheels rewrites an HH:mm:ss label whenever any
 * wheel moves. OK dismisses the dialog and passes the three wheel indices, while Cancel only
 * dismisses it.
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

/**
 * 选择时间
 * 
 */
public class WheelTimePickerDialog extends Dialog {
	
	/**
	 * Receives an hour in 0–23 and a minute and second in 0–59.
	 */
	public static abstract class OnTimeSetListener{
		public abstract void onTimeSet(int hour,int minute,int second);
	}
	
	private OnTimeSetListener callBack;
	
	public WheelTimePickerDialog(Context context) {
		super(context);
	}
	
	public WheelTimePickerDialog(Context context, 
			OnTimeSetListener callBack,
            int hour, int minute, int second) {
		this(context);
		this.callBack = callBack;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_wheeltimepicker, null);
		
		final TextView txtTime = (TextView)view.findViewById(R.id.txtTime);

		// 时
		final WheelView wv_hours = (WheelView) view.findViewById(R.id.hour);
		// The adapter starts at 0, so a wheel index equals the hour value. The same holds for
		// minutes and seconds, which is why the arguments are used directly as indices.
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours.setCyclic(true);
		wv_hours.setLabel("时");
		wv_hours.setCurrentItem(hour);
		
		// 分
		final WheelView wv_mins = (WheelView) view.findViewById(R.id.mins);
		// "%02d" pads the shown values, e.g. 7 appears as 07.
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

		// The label is always rebuilt from all three wheels, whichever one changed: 9, 5, 0 gives
		// "09:05:00".
		OnWheelChangedListener wheelListener_time = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				txtTime.setText(new StringBuilder()
				.append(decimal.format(wv_hours.getCurrentItem())).append(":")
				.append(decimal.format(wv_mins.getCurrentItem())).append(":")
				.append(decimal.format(wv_seconds.getCurrentItem())).toString());
			}
		};
		// 添加选项改变监听
		wv_hours.addChangingListener(wheelListener_time);
		wv_mins.addChangingListener(wheelListener_time);
		wv_seconds.addChangingListener(wheelListener_time);
		
		String parten = "00";
		DecimalFormat decimal = new DecimalFormat(parten);
		// The label is set once here for the initial values, because the listener only runs on
		// changes.
		txtTime.setText(new StringBuilder()
		.append(decimal.format(wv_hours.getCurrentItem())).append(":")
		.append(decimal.format(wv_mins.getCurrentItem())).append(":")
		.append(decimal.format(wv_seconds.getCurrentItem())).toString());

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int textSize = (int) (18 * dm.density);
		// 设置文字大小
		wv_hours.TEXT_SIZE = textSize;
		wv_mins.TEXT_SIZE = textSize;
		wv_seconds.TEXT_SIZE = textSize;
		
		Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);
		btn_sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Dismisses, then reports the indices as the time. Cancel below dismisses without
				// calling back.
				WheelTimePickerDialog.this.dismiss();
				WheelTimePickerDialog.this.callBack.onTimeSet(
						wv_hours.getCurrentItem(), 
						wv_mins.getCurrentItem(), 
						wv_seconds.getCurrentItem());
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				WheelTimePickerDialog.this.dismiss();
			}
		});

		setContentView(view);
	}

}
