/*
 * Settings tab shown inside the Main parent activity. It fills the preference widgets from the
 * private "myPrefs" store. Any widget change is copied back into that store and then into Main's
 * static fields. onCreate loads the preference XML and looks up the widgets that loadPreferences
 * and savePreferences depend on. onResume refreshes the parent's tab bar and header and reloads
 * the values. When the background monitoring checkbox flips, a one-shot wake-up alarm to
 * SignalMonitoringServiceAlarmReceiver is scheduled or cancelled.
 */
package eu.garvivik.mybroadband;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
  /**
   * Static store opened in onCreate as "myPrefs". It is separate from the store the widgets
   * persist to, which is the one onCreate and onResume listen on.
   */
  private static SharedPreferences prefs;
  /**
   * Millisecond conversion factors; scheduleAlarm multiplies the interval by MS_PER_MINUTE
   * (60,000).
   */
  private static int MS_PER_SECOND = 1000;
  private static int MS_PER_MINUTE = 60 * MS_PER_SECOND;
  private static int MS_PER_HOUR = 60 * MS_PER_MINUTE;
  private static int MS_PER_DAY = 24 * MS_PER_HOUR;
  private static int SECONDS_PER_MINUTE = 60;

  ListPreference testsServerPref;
  ListPreference unitPref;
  ListPreference ordPref;
  ListPreference sortPref;
  CheckBoxPreference sentStatisticsPref;
  CheckBoxPreference animationPref;
  Preference privacyPolicyPref;

  CheckBoxPreference optimizeDataPref;

  CheckBoxPreference backgroundMonitoringPref;
  CheckBoxPreference backgroundSpeedTestPref;

  PreferenceScreen myBroadbandScreen;
  PreferenceCategory backgroundCategory;
  PreferenceCategory signalCategory;

  Dialog dialog;

  /* Loading application preferences */
  private void loadPreferences() 
  {
    // The server list is rebuilt from Main.results on every call. Index 0 is the auto-select entry
    // with value "-1", followed by each result's name, with its id as a string.
    testsServerPref = (ListPreference) findPreference("tests_server_with_auto");

    // If the preference or Main.results is null, the server list is left as it is.
    if (testsServerPref != null && Main.results != null)
    {
      String[] entries = new String[Main.results.size() + 1];
      String[] entryValues = new String[Main.results.size() + 1];

      String autoSelectTxt = getResources().getString(R.string.auto_select_server_txt);

      entries[0] = autoSelectTxt;
      entryValues[0] = "-1";

      for (int i=0; i<Main.results.size(); i++)
      {
        entries[i+1] = Main.results.get(i).getName();
        entryValues[i+1] = Integer.valueOf(Main.results.get(i).getId()).toString();
      }

      testsServerPref.setEntries(entries);
      testsServerPref.setEntryValues(entryValues);

      // Falls back to "-1", the value of entry 0, when nothing is stored.
      String value = prefs.getString("tests_server_with_auto", testsServerPref.getEntryValues()[0].toString());


      // Each non-matching entry sets "-1", and the first match overwrites it and stops the loop.
      // The stored value is therefore kept only if it is an entry value. For example, stored "7"
      // with ids 3 and 7 ends on "7", while stored "9" ends on "-1".
      for (int i=0; i<testsServerPref.getEntryValues().length; i++)
      {
        if (testsServerPref.getEntryValues()[i].equals(value))
        {
          testsServerPref.setValue(value);
          break;
        }
        else
        {
          testsServerPref.setValue("-1");
        }
      }
    }

    // When a key is missing from myPrefs, each list falls back to its second entry value (index 1)
    // and each checkbox to true. setValue and setChecked also persist into the widgets' store. So
    // onSharedPreferenceChanged can fire from here if the listener is registered and a value
    // differs.
    unitPref.setValue(prefs.getString("unit", unitPref.getEntryValues()[1].toString()));
    ordPref.setValue(prefs.getString("ord", ordPref.getEntryValues()[1].toString()));
    sortPref.setValue(prefs.getString("sort", sortPref.getEntryValues()[1].toString()));
    sentStatisticsPref.setChecked(prefs.getBoolean("sentStatisticsCbx", true));
    animationPref.setChecked(prefs.getBoolean("animationCbx", true));
    optimizeDataPref.setChecked(prefs.getBoolean("optimize_data", true));

    backgroundMonitoringPref.setChecked(prefs.getBoolean("background_monitoring", true));
    backgroundSpeedTestPref.setChecked(prefs.getBoolean("background_speed_test", true));

    // The background category is removed when AppPrefs.getBgTesting is zero or negative. The
    // signal category is removed when getBgSignal is zero, negative or 3.
    if (AppPrefs.getBgTesting(this) <= 0)
    {
      myBroadbandScreen.removePreference(backgroundCategory);
    }

    if (AppPrefs.getBgSignal(this) <= 0 || AppPrefs.getBgSignal(this) == 3)
    {
      myBroadbandScreen.removePreference(signalCategory);
    }
  }

  /* Saving preferences */
  private void savePreferences()
  {
    // Copies every widget's current value into myPrefs under the same keys, so the reads in
    // onSharedPreferenceChanged that follow see these values.
    SharedPreferences.Editor editActivity;
    editActivity = prefs.edit();
    editActivity.putString("tests_server_with_auto", testsServerPref.getValue());
    editActivity.putString("unit", unitPref.getValue());
    editActivity.putString("ord", ordPref.getValue());
    editActivity.putString("sort", sortPref.getValue());
    editActivity.putBoolean("sentStatisticsCbx", sentStatisticsPref.isChecked());
    editActivity.putBoolean("animationCbx", animationPref.isChecked());
    editActivity.putBoolean("optimize_data", optimizeDataPref.isChecked());
    editActivity.putBoolean("background_monitoring", backgroundMonitoringPref.isChecked());
    editActivity.putBoolean("background_speed_test", backgroundSpeedTestPref.isChecked());
    editActivity.commit();
  }

  /**
   * Sets a single wake-up alarm one default interval from now on the elapsed-realtime clock; an
   * interval of 15 gives elapsedRealtime() + 900,000 ms. Request code 10 and the receiver intent
   * must match cancelAlarm, or cancel will not find this PendingIntent.
   */
  private void scheduleAlarm()
  {
    Context thisContext = getBaseContext();
    AlarmManager manager = (AlarmManager) thisContext.getSystemService(Context.ALARM_SERVICE);
    Intent alarmIntent = new Intent(thisContext, SignalMonitoringServiceAlarmReceiver.class);
    PendingIntent pending = PendingIntent.getBroadcast(thisContext, 10, alarmIntent, 0);

    // From API 23, setExactAndAllowWhileIdle fires even in Doze. From API 19, setExact keeps the
    // time exact, since plain set became inexact there. Older versions treat set as exact.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AppPrefs.getDefaultBgInterval() * MS_PER_MINUTE, pending);
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AppPrefs.getDefaultBgInterval() * MS_PER_MINUTE, pending);
    }
    else 
    {
      manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AppPrefs.getDefaultBgInterval() * MS_PER_MINUTE, pending);
    }
  }

  /**
   * Cancels any alarm whose PendingIntent matches the one built in scheduleAlarm (same receiver,
   * request code 10); with none pending it does nothing.
   */
  private void cancelAlarm() 
  {
    Context thisContext = getBaseContext();
    AlarmManager manager = (AlarmManager) thisContext.getSystemService(Context.ALARM_SERVICE);
    Intent alarmIntent = new Intent(thisContext, SignalMonitoringServiceAlarmReceiver.class);
    PendingIntent sender = PendingIntent.getBroadcast(thisContext, 10, alarmIntent, 0);
    manager.cancel(sender);
  }

  /**
   * Requires the hosting parent to be Main: any other parent throws ClassCastException, and no
   * parent gives a NullPointerException.
   */
  public void switchTab(int tab) 
  {
    Main parent = (Main) getParent();
    parent.selectTab(tab);
  }

  @Override
  protected void attachBaseContext(Context newBase) 
  {
    // Calligraphy wraps the context so its font settings apply to views this activity inflates.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  @Override
  public void onBackPressed()
  {
    // Pops the current tab from Main.tabHistory, reads the one before it, removes that entry too,
    // and switches to it. For example, history [0, 2, 3] becomes [0] and tab 2 is selected. With a
    // null history or at most one entry, the press is consumed and the activity stays, since super
    // is never called.
    if(Main.tabHistory !=null && Main.tabHistory.size() > 1)
    {
      Main.tabHistory.remove(Main.tabHistory.size() - 1);
      int currentTab = Main.tabHistory.get(Main.tabHistory.size() - 1);
      Main.tabHistory.remove(Main.tabHistory.size() - 1);

      switchTab(currentTab);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);

    // Load the preferences from an XML resource
    this.addPreferencesFromResource(R.xml.preferences);
    this.setContentView(R.layout.preferences_layout);

    // A cache color hint of 0 keeps the list background visible while scrolling.
    getListView().setCacheColorHint(0);
    getListView().setSelector(R.drawable.list_selector);
    getListView().setDivider(getResources().getDrawable(R.drawable.item_divider));

    prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);

    // These lookups need the XML added above. loadPreferences and savePreferences dereference each
    // field set here, so each key must exist in that XML.
    unitPref = (ListPreference) findPreference("unit");
    ordPref = (ListPreference) findPreference("ord");
    sortPref = (ListPreference) findPreference("sort");
    sentStatisticsPref = (CheckBoxPreference) findPreference("sentStatisticsCbx");
    animationPref = (CheckBoxPreference) findPreference("animationCbx");
    privacyPolicyPref = (Preference) findPreference("privacy_policy");

    optimizeDataPref = (CheckBoxPreference) findPreference("optimize_data");

    backgroundMonitoringPref = (CheckBoxPreference) findPreference("background_monitoring");
    backgroundSpeedTestPref = (CheckBoxPreference) findPreference("background_speed_test");

    myBroadbandScreen = (PreferenceScreen) findPreference("preferences_my_broadband");
    backgroundCategory = (PreferenceCategory) findPreference("preferences_background_category");
    signalCategory = (PreferenceCategory) findPreference("preferences_signal_category");

    // Opens the policy page in a viewer app, and an ActivityNotFoundException is dropped when no
    // app handles it. Returning false leaves the click to default handling.
    privacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
      {
        public boolean onPreferenceClick(Preference preference) 
        {
          try
          {
            if (privacyPolicyPref.getKey().equals("privacy_policy"))
            {
              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/apps_policy"));
              startActivity(i);
            }
          } 
          catch (ActivityNotFoundException e) 
          {
          }
          return false;
        }
      });

    loadPreferences();

    // Listens on the widgets' own store, where clicks land, not on myPrefs.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    com.google.android.gms.analytics.Tracker tracker = ((MyBroadbandApp)getApplication()).getTracker(MyBroadbandApp.TrackerType.APP_TRACKER);
    tracker.setScreenName("preferences");
    tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    // Clearing the screen name after the send keeps it from tagging later hits on this tracker.
    tracker.setScreenName(null);
  }

  @Override
  protected void onDestroy() 
  {
    Main.releaseDrawables(PreferencesActivity.this);
    super.onDestroy();
  }

  @Override
  protected void onPause() 
  {
    // A showing dialog is dismissed before pause so it does not outlive the activity window.
    if (dialog != null && dialog.isShowing())
    {
      dialog.dismiss();
    }
    dialog = null;

    super.onPause();
    // Paired with the registration in onResume, so store changes made while paused are not
    // mirrored.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onResume() 
  {
    ImageView startMenuBtn;
    ImageView wynikiMenuBtn;
    ImageView sygnalMenuBtn;
    ImageView ustawieniaMenuBtn;

    // The tab bar and header belong to the parent Main layout. Each view is null-checked because
    // findViewById returns null for absent ids. Only the settings button gets its active drawable.
    startMenuBtn = (ImageView) getParent().findViewById(R.id.startMenuBtn);
    wynikiMenuBtn = (ImageView) getParent().findViewById(R.id.wynikiMenuBtn);
    sygnalMenuBtn = (ImageView) getParent().findViewById(R.id.sygnalMenuBtn);
    ustawieniaMenuBtn = (ImageView) getParent().findViewById(R.id.ustawieniaMenuBtn);

    if (startMenuBtn != null && wynikiMenuBtn != null && sygnalMenuBtn != null && ustawieniaMenuBtn != null)
    {
      startMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.start_btn));
      wynikiMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
      sygnalMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.signal_btn));
      ustawieniaMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn_act));
    }

    // title
    TextView headerTxt = (TextView) getParent().findViewById(R.id.header_txt);
    ImageView headerBtn = (ImageView) getParent().findViewById(R.id.header_btn);
    ImageView trashBtn = (ImageView) getParent().findViewById(R.id.trash_btn);

    if (headerTxt != null)
    {
      headerTxt.setText(getResources().getString(R.string.ustawieniaTabTxt));
    }

    if (headerBtn != null)
    {
      headerBtn.setVisibility(View.GONE);
    }
    if (trashBtn != null)
    {
      trashBtn.setVisibility(View.GONE);
    }

    LinearLayout secondaryMenu = (LinearLayout) getParent().findViewById(R.id.secondary_menu_layout);

    if (secondaryMenu != null)
    {
      secondaryMenu.setVisibility(View.GONE);
    }

    super.onResume();
    // Values are reloaded on each resume so changes stored elsewhere show up, and then the
    // listener is registered again.
    loadPreferences();
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
  {
    // - Activity specific preferences -
    savePreferences();

    // Every key change triggers a full save and then refreshes all of Main's settings from
    // myPrefs. unit is parsed as a Long, so a non-numeric stored value throws
    // NumberFormatException.
    Main.autoTestServer = new String(prefs.getString("tests_server_with_auto", "-1"));
    Main.unit = Long.valueOf(prefs.getString("unit", "1"));
    Main.order = new String(prefs.getString("ord", "date"));
    Main.sortOrder = new String(prefs.getString("sort", "DESC"));
    Main.sentStatistics = prefs.getBoolean("sentStatisticsCbx", true);
    Main.tweenAnimations = prefs.getBoolean("animationCbx", true);
    Main.optimizeData = (prefs.getBoolean("optimize_data", true));

    // The alarm is touched only when the monitoring flag actually changes. Enabling cancels first,
    // so at most one alarm is pending; disabling just cancels.
    boolean previous = Main.backgroundMonitoring;
    Main.backgroundMonitoring = (prefs.getBoolean("background_monitoring", true));

    if (previous != Main.backgroundMonitoring)
    {
      if (Main.backgroundMonitoring)
      {
        cancelAlarm();
        scheduleAlarm();
      }
      else
      {
        cancelAlarm();
      }
    }
  }
}
