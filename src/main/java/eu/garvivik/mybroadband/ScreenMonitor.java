/*
 * Tracks screen state in the static screenOn flag: false on ACTION_SCREEN_OFF, true on
 * ACTION_SCREEN_ON, unchanged for other actions.
 */
package eu.garvivik.mybroadband;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenMonitor extends BroadcastReceiver
{
  /**
   * Starts true until the first screen-off broadcast arrives.
   */
  public static boolean screenOn = true;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
    {
      screenOn = false;
    }
    else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
    {
      screenOn = true;
    }
  }
}
