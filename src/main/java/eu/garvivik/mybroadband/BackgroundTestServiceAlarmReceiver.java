package eu.garvivik.mybroadband;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Starts BackgroundTestService each time the alarm using request code 1 fires, holding a wake lock
 * until the service has taken its own.
 */
public class BackgroundTestServiceAlarmReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    startWakefulService(context, new Intent(context, BackgroundTestService.class));
  }
}
