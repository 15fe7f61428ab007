/*
 * Hosts the app's four tabs (start, results, settings, signal) under a custom header and
 * image-button menu, and publishes stored preferences as static fields. onCreate registers a
 * signal-strength listener, wraps the default crash handler with the analytics ExceptionReporter,
 * reads preferences, and sizes the header and menu to a tenth of the screen height. It then adds
 * the tab activities and wires each button to select its tab and swap its icon to the active one.
 * onPause marks the app as not working and cancels or re-arms the background-test alarm; onResume
 * marks it as working again. Static helpers detach and recycle view drawables.
 */
package eu.garvivik.mybroadband;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Main extends TabActivity {
    /**
     * Filled in onCreate from the "tests_server_with_auto" preference, "-1" when unset.
     */
    public static String autoTestServer;

    private static int millisPerSecond = 1000;

    private static int millisPerMinute = 60000;

    private static int millisPerHour = 3600000;

    private static int millisPerDay = 86400000;

    private static int secondsPerMinute = 60;

    public static ArrayList<ServerLatency> results = new ArrayList<>();

    /**
     * Each selected tab index is appended, starting with 0 in onCreate; the shown code never
     * removes entries.
     */
    public static List<Integer> tabHistory = new ArrayList();

    public static boolean tweenAnimations;
    public static long unit;
    public static String order;
    public static String sortOrder;
    public static boolean sentStatistics;
    public static boolean optimizeData;
    public static boolean showListResults;
    public static boolean backgroundMonitoring = false;
    /**
     * Created in every onCreate and unregistered in onDestroy; readers see the latest instance's
     * values.
     */
    public static SignalStrengthListener signalListener = null;
    /**
     * True between onPause and onResume.
     */
    public static boolean paused = false;

    private SharedPreferences prefs;

    /**
     * The fields keep their initial values until the first callback.
     */
    public static class SignalStrengthListener extends PhoneStateListener {
        public int signalLevel = 0;
        public int signalDbm = 99;
        public int signalAsuLevel = 99;

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // Each callback overwrites all three values from the same SignalStrength snapshot.
            this.signalLevel = NetworkInfoCollector.getSignalLevel(signalStrength);
            this.signalDbm = NetworkInfoCollector.getSignalDbm(signalStrength);
            this.signalAsuLevel = NetworkInfoCollector.getSignalAsuLevel(signalStrength);
        }
    }

    /**
     * Width in pixels of the default display, read fresh on every call.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    private void scheduleBackgroundTest() {
        Context baseContext = getBaseContext();
        AlarmManager alarmManager = (AlarmManager) baseContext.getSystemService(Context.ALARM_SERVICE);
        // Request code 1 with flags 0 matches the PendingIntent used in cancelBackgroundTest and
        // by the boot receiver, so they all address the same alarm.
        PendingIntent broadcast = PendingIntent.getBroadcast(baseContext, 1, new Intent(baseContext, BackgroundTestServiceAlarmReceiver.class), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The delay is the user's interval in minutes: 30 gives 30 * 60000 = 1800000 ms after
            // now. The branches choose the most exact wakeup call the running API level offers.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AppPrefs.getBgInterval(baseContext) * millisPerMinute), broadcast);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AppPrefs.getBgInterval(baseContext) * millisPerMinute), broadcast);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AppPrefs.getBgInterval(baseContext) * millisPerMinute), broadcast);
        }
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    private void cancelBackgroundTest() {
        Context baseContext = getBaseContext();
        AlarmManager alarmManager = (AlarmManager) baseContext.getSystemService(Context.ALARM_SERVICE);

        // Builds a PendingIntent equal to the scheduled one, so AlarmManager matches and removes
        // that alarm; cancelling the PendingIntent itself makes the next schedule create a fresh
        // one.
        PendingIntent broadcast = PendingIntent.getBroadcast(baseContext, 1, new Intent(baseContext, BackgroundTestServiceAlarmReceiver.class), 0);
        alarmManager.cancel(broadcast);
        broadcast.cancel();
    }

    // Releases the drawables and child views of the activity's content view.
    public static void releaseDrawables(Activity activity) {
        View view;
        try {
            // Any exception leaves view null, and then nothing is released.
            view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        } catch (Exception e) {
            view = null;
        }
        // Only the first child of the content view is walked; both passes run on the same tree,
        // first detaching callbacks, then recycling bitmaps.
        if (view != null) {
            unloadDrawables(view);
            recycleBackgroundBitmaps(view);
        }
    }

    /**
     * Depth-first: children are processed before their parent's views are removed.
     */
    public static void unloadDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unloadDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
                // AdapterView does not support removeAllViews, so its children are left in place;
                // any other failure during removal is ignored.
                if (!(view instanceof AdapterView)) {
                    ((ViewGroup) view).removeAllViews();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Recursion happens only through ViewGroups without a background; a view that has a background
     * is handled alone and its children are not visited.
     */
    public static void recycleBackgroundBitmaps(View view) {
        try {
            if (view.getBackground() == null) {
                if (view instanceof ViewGroup) {

                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        recycleBackgroundBitmaps(((ViewGroup) view).getChildAt(i));
                    }
                    ((ViewGroup) view).removeAllViews();
                    return;
                }
            } else if (!((BitmapDrawable) view.getBackground()).getBitmap().isRecycled()) {
                ((BitmapDrawable) view.getBackground()).getBitmap().recycle();
                // The bitmap is recycled before the callback is detached; an already recycled
                // bitmap only has its callback detached.
                view.getBackground().setCallback(null);
            } else {
                view.getBackground().setCallback(null);
            }
        } catch (Exception e) {
            // A background that is not a BitmapDrawable throws ClassCastException here, which is
            // printed and ends processing of that view.
            e.printStackTrace();
        }
    }

    /**
     * Tab indices follow the order of addTab in onCreate: 0 start, 1 results, 2 settings, 3
     * signal.
     */
    public void selectTab(int tabId) {
        getTabHost().setCurrentTab(tabId);
        tabHistory.add(tabId);
        // An analytics event goes out only for tabs 0 to 2; selecting tab 3 sends none.
        if (tabId == 0) {
            ((MyBroadbandApp) getApplication()).getTracker(MyBroadbandApp.TrackerType.APP_TRACKER).send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("i_start_tab").build());
        } else if (tabId == 1) {
            ((MyBroadbandApp) getApplication()).getTracker(MyBroadbandApp.TrackerType.APP_TRACKER).send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("i_results_tab").build());
        } else if (tabId == 2) {
            ((MyBroadbandApp) getApplication()).getTracker(MyBroadbandApp.TrackerType.APP_TRACKER).send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("i_settings_tab").build());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every context this activity uses goes through the Calligraphy wrapper, which is how it
        // applies custom fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so signal callbacks can start while the layout is
        // still being built.
        signalListener = new SignalStrengthListener();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        tabHistory.add(0);
        this.prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        autoTestServer = this.prefs.getString("tests_server_with_auto", "-1");
        tweenAnimations = this.prefs.getBoolean("tweenAnimations", true);
        // The unit is stored as a string; a non-numeric stored value makes Long.valueOf throw
        // NumberFormatException here.
        unit = Long.valueOf(this.prefs.getString("unit", "1"));
        order = new String(this.prefs.getString("ord", "date"));
        sortOrder = new String(this.prefs.getString("sort", "DESC"));
        sentStatistics = this.prefs.getBoolean("sentStatisticsCbx", true);
        optimizeData = this.prefs.getBoolean("optimize_data", true);
        showListResults = this.prefs.getBoolean("showListResults", true);
        backgroundMonitoring = this.prefs.getBoolean("background_monitoring", true);
        com.google.android.gms.analytics.Tracker tracker = ((MyBroadbandApp) getApplication()).getTracker(MyBroadbandApp.TrackerType.APP_TRACKER);
        // A recreated Main finds its reporter already in place and does not wrap it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof com.google.android.gms.analytics.ExceptionReporter)) {
            // The previous default handler is passed in, so crashes are reported and then still
            // reach it.
            Thread.setDefaultUncaughtExceptionHandler(new com.google.android.gms.analytics.ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
        }
        super.onCreate(savedInstanceState);
        // Theme and content are set after super.onCreate and before any findViewById, which needs
        // the inflated layout.
        setTheme(R.style.MyBroadbandTheme);
        setContentView(R.layout.main);
        // With false, defaults from the preference XML are written only if they have not been
        // applied before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
        ImageView headerButton = (ImageView) findViewById(R.id.header_btn);
        ImageView trashButton = (ImageView) findViewById(R.id.trash_btn);
        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        final ImageView startButton = (ImageView) findViewById(R.id.startMenuBtn);
        final ImageView resultsButton = (ImageView) findViewById(R.id.wynikiMenuBtn);
        final ImageView signalButton = (ImageView) findViewById(R.id.sygnalMenuBtn);
        final ImageView settingsButton = (ImageView) findViewById(R.id.ustawieniaMenuBtn);
        // Each view is resized only when the inflated layout contains it.
        if (trashButton != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(trashButton.getLayoutParams());
            // The trash button is a square one tenth of the screen height: on a 1920-pixel screen
            // 192 by 192, with top and bottom padding of 1920 * 7 / 200 = 67 (integer division).
            layoutParams.height = (getScreenHeight(this) * 10) / 100;
            layoutParams.width = layoutParams.height;
            layoutParams.addRule(15);
            layoutParams.addRule(9);
            trashButton.setLayoutParams(layoutParams);
            trashButton.setPadding(0, (getScreenHeight(this) * 7) / 200, 0, (getScreenHeight(this) * 7) / 200);
        }
        if (headerLayout != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(headerLayout.getLayoutParams());
            // Header height is also one tenth of the screen height; the width of -1 fills the
            // parent.
            layoutParams.height = (getScreenHeight(this) * 10) / 100;
            layoutParams.width = -1;
            headerLayout.setLayoutParams(layoutParams);
        }
        if (headerButton != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(headerButton.getLayoutParams());
            layoutParams.height = (getScreenHeight(this) * 10) / 100;
            layoutParams.width = layoutParams.height;
            layoutParams.addRule(15);
            layoutParams.addRule(11);
            headerButton.setLayoutParams(layoutParams);
            // Slightly more padding than the trash button: 1920 * 8 / 200 = 76 on a 1920-pixel
            // screen.
            headerButton.setPadding(0, (getScreenHeight(this) * 8) / 200, 0, (getScreenHeight(this) * 8) / 200);
        }
        if (menuLayout != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(menuLayout.getLayoutParams());
            layoutParams.height = (getScreenHeight(this) * 10) / 100;
            layoutParams.width = -1;
            menuLayout.setLayoutParams(layoutParams);
            // Each menu icon gets a third of the menu height as top and bottom padding: 192 / 3 =
            // 64, leaving the middle third for the image.
            if (startButton != null) {
                startButton.setPadding(0, layoutParams.height / 3, 0, layoutParams.height / 3);
            }
            if (resultsButton != null) {
                resultsButton.setPadding(0, layoutParams.height / 3, 0, layoutParams.height / 3);
            }
            if (signalButton != null) {
                signalButton.setPadding(0, layoutParams.height / 3, 0, layoutParams.height / 3);
            }
            if (settingsButton != null) {
                settingsButton.setPadding(0, layoutParams.height / 3, 0, layoutParams.height / 3);
            }
        }
        FrameLayout frameLayout = (FrameLayout) findViewById(android.R.id.tabcontent);
        frameLayout.setVerticalScrollBarEnabled(false);
        frameLayout.setHorizontalScrollBarEnabled(false);
        Resources resources = getResources();
        TabHost tabHost = getTabHost();
        // setup must run before addTab on this TabHost.
        tabHost.setup();
        Intent startIntent = new Intent().setClass(this, MainActivity.class);
        tabHost.addTab(tabHost.newTabSpec(resources.getString(R.string.startTabTxt)).setIndicator(resources.getString(R.string.startTabTxt)).setContent(startIntent));
        Intent resultsIntent = new Intent().setClass(this, ResultsActivity.class);
        tabHost.addTab(tabHost.newTabSpec(resources.getString(R.string.wynikiTabTxt)).setIndicator(resources.getString(R.string.wynikiTabTxt)).setContent(resultsIntent));
        Intent settingsIntent = new Intent().setClass(this, PreferencesActivity.class);
        tabHost.addTab(tabHost.newTabSpec(resources.getString(R.string.ustawieniaTabTxt)).setIndicator(resources.getString(R.string.ustawieniaTabTxt)).setContent(settingsIntent));
        // The signal tab is added last, so it has index 3 even though its button sits beside the
        // results button.
        Intent signalIntent = new Intent().setClass(this, SignalActivity.class);
        tabHost.addTab(tabHost.newTabSpec(resources.getString(R.string.sygnalTabTxt)).setIndicator(resources.getString(R.string.sygnalTabTxt)).setContent(signalIntent));
        // Each handler selects its tab, shows the active icon on its own button and resets the
        // other three, so one button appears active at a time.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main.this.selectTab(0);
                startButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.start_btn_act));
                resultsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.results_btn));
                signalButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.signal_btn));
                settingsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.settings_btn));
            }
        });
        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main.this.selectTab(1);
                startButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.start_btn));
                resultsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.results_btn_act));
                signalButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.signal_btn));
                settingsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.settings_btn));
            }
        });
        signalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 3 is the signal tab, per the order of addTab.
                Main.this.selectTab(3);
                startButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.start_btn));
                resultsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.results_btn));
                signalButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.signal_btn_act));
                settingsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.settings_btn));
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 2 is the settings tab.
                Main.this.selectTab(2);
                startButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.start_btn));
                resultsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.results_btn));
                signalButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.signal_btn));
                settingsButton.setImageDrawable(Main.this.getResources().getDrawable(R.drawable.settings_btn_act));
            }
        });
    }

    @Override
    protected void onDestroy() {
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_NONE);
        // The whole tab host tree is detached from its drawables; System.gc is only a request to
        // the runtime.
        unloadDrawables(findViewById(android.R.id.tabhost));
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AppPrefs.setAppIsWorking(this, false);
        paused = true;
        // With the background test disabled, the alarm is only cancelled; otherwise it is
        // cancelled and set again, so the next test runs one full interval after leaving the app.
        if (AppPrefs.getBgInterval(this) <= 0 || !AppPrefs.isBackgroundSpeedTest(this) || AppPrefs.getBgTesting(this) <= 0) {
            cancelBackgroundTest();
        } else {
            cancelBackgroundTest();
            scheduleBackgroundTest();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Marked before super.onResume, so the flag is already true while the tab activities
        // resume.
        AppPrefs.setAppIsWorking(this, true);
        paused = false;
        super.onResume();
    }
}
