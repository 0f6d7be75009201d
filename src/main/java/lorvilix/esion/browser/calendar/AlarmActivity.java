/*
 * Shows an alarm screen with the time and content passed as string extras, then loops the default
 * ringtone and vibrates in a repeating pattern. Both stop when the cancel button is tapped, which
 * also finishes the activity, or when a background thread wakes after sleeping. The player and
 * vibrator fields are shared by the click listener, that thread and onDestroy.
 */
package lorvilix.esion.browser.calendar;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixretro.esionhd.R;

import java.io.IOException;

public class AlarmActivity extends Activity {

	TextView txt_time;
	TextView txt_schedule;
	Button btn_cancel;

	MediaPlayer mp;
	Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_alarm);

		txt_time=(TextView)findViewById(R.id.alarm_time);
		txt_schedule=(TextView)findViewById(R.id.dialog_content);
		btn_cancel=(Button)findViewById(R.id.dialog_button_cancel);
		
		Intent intent=getIntent();
		String time=intent.getStringExtra("time");
		String content=intent.getStringExtra("content");
		
		txt_schedule.setText(content);
		txt_schedule.setSelected(true);//获得焦点滚动文字
		
		txt_time.setText(time);
		
		//关闭提醒：停止铃声和振动
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mp!=null) {
					mp.stop();
					vibrator.cancel();
				}else if(vibrator!=null){
					vibrator.cancel();
				}
				finish();
			}
		});
		
		mp=new MediaPlayer();
		
		vibrator=(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		// Android reads the array as off/on pairs: wait 700 ms, vibrate 1300 ms, wait 700 ms,
		// vibrate 1300 ms; repeating from index 2 then loops the second pair, giving 1.3 s pulses
		// with 0.7 s gaps.
		long[] pattern={700, 1300, 700, 1300};
		
		//从下标2开始重复振动
		vibrator.vibrate(pattern, 2);
		
		//40秒后自动停止铃声和振动
		new Thread(){
			@Override
			public void run() {
				try {
					Thread.sleep(40*1000);
					if (mp!=null) {
						mp.stop();
						vibrator.cancel();
					}else if(vibrator!=null){
						vibrator.cancel();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
		}.start();
		
		// prepare() loads the ringtone synchronously on the UI thread; if it fails, the exception
		// is only printed and the alarm goes on with vibration alone.
		try {
			//循环播放默认铃声
			mp.setDataSource(this, 
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			
			mp.prepare();
			mp.setLooping(true);
			mp.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	//释放铃声播放器
	@Override
	protected void onDestroy() {
		if (mp!=null) {
			mp.release();
			// Clearing the field after release makes the null checks in the cancel listener and
			// timer thread skip the player.
			mp=null;
		}
		super.onDestroy();
	}
}
