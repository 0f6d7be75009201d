/*
 * Broadcast receiver that asks the connectivity service for the active network and, when there is
 * none, has the home activity's shared instance show its network dialog.
 */
package lorvilix.esion.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import lorvilix.esion.browser.HomeActivity;

public class MyNetworkMonitor extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo  activeNetInfo  = connectivityManager.getActiveNetworkInfo();
		if( activeNetInfo == null ){
			HomeActivity.INSTANCE.setNetWorkDialog();
		}
	}

}
