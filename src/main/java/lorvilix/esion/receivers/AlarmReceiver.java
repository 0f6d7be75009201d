/*
 * Turns a fired reminder broadcast into the reminder screen, passing its content and time extras
 * along unchanged as strings.
 */
package lorvilix.esion.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lorvilix.esion.browser.calendar.AlarmActivity;

/**
 * 日程提醒到时：打开提醒界面，显示日程内容和时间
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent alarm = new Intent(context, AlarmActivity.class);
		alarm.putExtra("content", intent.getStringExtra("content"));
		alarm.putExtra("time", intent.getStringExtra("time"));
		// A receiver's context is not an activity, so Android requires a new task to start one
		// from here.
		alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alarm);
	}
}
