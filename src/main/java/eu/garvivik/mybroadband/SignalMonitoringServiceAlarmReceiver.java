package eu.garvivik.mybroadband;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class SignalMonitoringServiceAlarmReceiver extends WakefulBroadcastReceiver {
	
	/**
	 * Starts the monitoring service each time the scheduled alarm fires.
	 */
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, SignalMonitoringService.class);
		context.startService(serviceIntent);
	}
}
