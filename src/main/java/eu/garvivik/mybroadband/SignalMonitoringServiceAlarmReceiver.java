package eu.garvivik.mybroadband;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class SignalMonitoringServiceAlarmReceiver extends WakefulBroadcastReceiver {
	
	/**
	 * Starts the monitoring service each time the scheduled alarm fires, holding a wake lock
	 * until the service has taken its own.
	 */
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, SignalMonitoringService.class);
		startWakefulService(context, serviceIntent);
	}
}
