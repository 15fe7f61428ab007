/*
 * Re-arms, after the device boots, the one-shot alarms that the stored preferences ask for, since
 * alarms set with AlarmManager do not survive a reboot. Two independent checks each schedule one
 * wakeup. One is the signal-monitoring alarm (request code 10), due after the default background
 * interval. The other is the background-test alarm (request code 1, the same code Main cancels and
 * reschedules), due after the user's interval.
 */
package eu.garvivik.mybroadband;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

    private static int millisPerMinute = 60000;

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Background monitoring must be on and the signal setting above zero; otherwise no signal
        // alarm is set.
        if (AppPrefs.isBackgroundMonitoring(context) && AppPrefs.getBgSignal(context) > 0) {
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 10, new Intent(context, SignalMonitoringServiceAlarmReceiver.class), 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Minutes become a delay from now: a 15-minute interval gives elapsedRealtime() +
                // 15 * 60000, that is 900000 ms ahead. On M and later the alarm may also fire in
                // Doze, from KitKat setExact keeps it from being batched, and before KitKat plain
                // set is already exact.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AppPrefs.getDefaultBgInterval() * millisPerMinute), broadcast);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AppPrefs.getDefaultBgInterval() * millisPerMinute), broadcast);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AppPrefs.getDefaultBgInterval() * millisPerMinute), broadcast);
            }
        }
        // All three conditions are needed; a zero or negative interval would otherwise schedule
        // the test immediately.
        if (AppPrefs.getBgInterval(context) > 0 && AppPrefs.isBackgroundSpeedTest(context) && AppPrefs.getBgTesting(context) > 0) {
            PendingIntent testBroadcast = PendingIntent.getBroadcast(context, 1, new Intent(context, BackgroundTestServiceAlarmReceiver.class), 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AppPrefs.getBgInterval(context) * millisPerMinute), testBroadcast);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AppPrefs.getBgInterval(context) * millisPerMinute), testBroadcast);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AppPrefs.getBgInterval(context) * millisPerMinute), testBroadcast);
            }
        }
    }
}
