package eu.garvivik.mybroadband;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {

    /**
     * Transport chosen for the latency phase: 1 means sockets, 0 means HTTP, -1 means no server
     * answered. ServerSelectTask resets it and then sets it, and pickServers and the ping worker
     * read it.
     */
    static int useSocketsLatency = -1;
    /**
     * Transport for the download phase, with the same 1/0/-1 coding. It is decided only from
     * targets in STATE_TESTING and is passed to selectServer and to every DownloadTask.
     */
    static int useSocketsDownload = -1;
    /**
     * Transport for the upload phase, with the same coding. It is decided only from targets in
     * STATE_DONE.
     */
    static int useSocketsUpload = -1;

    /**
     * Shared list of probe targets. The state field marks each target's role: STATE_WAITING
     * entries serve latency, STATE_TESTING entries serve download and STATE_DONE entries serve
     * upload. onCreate replaces the list, and ServerSelectTask clears and refills it before every
     * test.
     */
    static ArrayList<ServerTarget> serverList = null;
    /**
     * Set to 1 when no init response is available and the list is built from the saved server
     * results instead. It is reset to 0 at the start of each server selection.
     */
    static int offlineMode = 0;
    /**
     * Holds the outcome of the fallback search over the user's own servers: -1 while the search
     * runs, then 1 if a working server was found and 0 if none was.
     */
    static int userServerIndex = -1;
    /**
     * Raw text of the last successful init response. ServerSelectTask parses server addresses out
     * of it, and when it is empty the task takes the offline path instead.
     */
    private String userIsp;

    /**
     * True between onResume and onPause. SignalTimer stops itself once this is false, and a
     * finished server selection starts the test only while it is true.
     */
    private static boolean inForeground;

    /**
     * The four handlers are static so that they outlive the activity instance. onCreate either
     * creates them or re-points them at the new instance, so messages posted from worker threads
     * reach whichever instance currently shows the screen.
     */
    private static ProgressHandler progressHandler;
    private static SpeedNeedleHandler speedHandler;
    private static TextUpdateHandler textHandler;
    private static TextVisibilityHandler visibilityHandler;
    private ScreenMonitor screenOnOff;
    /**
     * Only the newest timer is kept here. Each resume creates a new one.
     */
    private static SignalTimer signalTimer;
    private static SpeedUpdateTimer speedTimer;

    /**
     * Both are reset to 0 in collectDeviceInfo and then passed to every cell-information collector
     * call.
     */
    private static int cellIndex;
    private static int cellCount;

    private static int pingTimeout = 1000;
    /**
     * Connection type recorded when the config was last loaded. onResume reloads the config if the
     * current type differs.
     */
    private int cachedSim = 0;
    /**
     * Wall-clock milliseconds of the last config load attempt. It is stamped whether or not the
     * request succeeded.
     */
    private long cacheTime = 0;
    /**
     * Despite its name, this field receives the device country. onResume compares it with the
     * current country to decide whether to reload.
     */
    private String cachedIsp = "";
    /**
     * Set in startTest and cleared in finishTest. Each phase checks it before starting the next
     * one, and SignalTimer adds CPU samples to the average only while it is true.
     */
    static boolean testRunning;

    /**
     * The derived constants are 60000 ms per minute, 3600000 ms per hour and 86400000 ms per day.
     */
    private static int minuteInMillis = 1000*60;
    private static int hourInMillis = minuteInMillis * 60;
    private static int dayInMillis = hourInMillis * 24;

    /**
     * Multiplied by 120 in ConfigLoadTask, giving a threshold of 7200 seconds since the signal
     * service last ran.
     */
    private static int alarmDelay = 60;

    /**
     * Test start time in whole seconds.
     */
    private long startTimestamp;
    /**
     * The number of upload worker tasks created. Its sum with downloadAttempts is sent with the
     * result.
     */
    private int uploadAttempts;
    private int downloadAttempts;

    private ResultsDatabase db;

    /**
     * Connection type, SIM state and device country are captured once, in startTest. The workers
     * use them, and finishTest uses them when saving.
     */
    private static int connectionType;
    private static int simState;
    private static String deviceCountry;
    /**
     * Coarse signal grade that SignalTimer recomputes every tick. saveResult folds it into the
     * stored connection code.
     */
    private static int signalQuality;

    /**
     * Device and network details sent with each result. collectDeviceInfo builds a fresh object,
     * and the location callbacks add timing entries to it.
     */
    private JSONObject paramsJson = new JSONObject();
    /**
     * CPU usage in percent, sampled in startTest.
     */
    private static int maxCpuStart;
    /**
     * CPU usage in percent, sampled when collectDeviceInfo runs after the test.
     */
    private static int maxCpuEnd;
    /**
     * Running sum of CPU samples that SignalTimer takes during a test. It is divided by
     * maxCpuAttempts to give the average.
     */
    private static int maxCpuSum;
    private static int maxCpuAttempts;
    private long testTime;
    /**
     * 181 is outside the valid longitude range (-180 to 180). Both no-location paths reset the
     * longitude to this value.
     */
    private double longitude = 181.0d;
    /**
     * 91 is outside the valid latitude range (-90 to 90). The no-location paths reset the latitude
     * to this value.
     */
    private double latitude = 91.0d;
    private double accuracy = 0.0d;
    /**
     * Static time of the last location callback. onResume collects device information and location
     * again only when more than two minutes have passed, so a value of 0 makes the first resume
     * always collect.
     */
    private static long lastTestTime;
    /**
     * Location age passed back by the finder. It is stored in paramsJson next to the time taken to
     * locate.
     */
    private double ageMillis = 0.0d;
    private int provider = 0;
    /**
     * Result id from the server's reply to the result upload. RatingSubmitTask sends it with a
     * rating, and it is -1 until a reply arrives.
     */
    private int providerId = -1;
    private String providerName = "";
    /**
     * Display name of the first download or upload server used in a test. selectServer fills it
     * once per test.
     */
    private String serverName = "";

    /**
     * Bytes moved in the download phase. It stays -1 until that phase finishes.
     */
    private long downloadSize;
    private long uploadSize;

    /**
     * Latency result in milliseconds. -1 means no usable value, and finishTest submits only when
     * none of the three results is -1.
     */
    public int pingMillis;
    public int downloadKbps;
    public int uploadKbps;

    /**
     * Phase completion flags. SpeedUpdateTimer reads them to choose which monitor to animate, and
     * they are reset at the start of each test.
     */
    boolean downloadDone;
    boolean uploadDone;
    boolean pingDone;

    /**
     * Loads the init configuration off the UI thread, stores the settings it contains and rebuilds
     * the server list. While it runs, both start buttons are disabled.
     */
    public class ConfigLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so that a task still running does not keep a destroyed activity alive. Every
         * step checks for null before use.
         */
        private final WeakReference<MainActivity> activityReference;
        public ConfigLoadTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stays null when the device is offline, and that sends the code to the saved-config
            // branch below.
            String result = null;

            if (activityReference != null) {
                MainActivity activity = activityReference.get();
                if (activity != null) {
                    if(NetworkHelper.isOnline(MyBroadbandApp.getAppContext())) {
                        result = SpeedTestApi.requestInit();
                    }

                    // The cache values are stamped before the result is checked, so a failed
                    // request also counts as a fresh load. onResume will not retry for 15 minutes
                    // unless the country or the connection type changes.
                    activity.cachedSim = NetworkHelper.getConnectionType(activity);
                    activity.cacheTime = System.currentTimeMillis();
                    activity.cachedIsp = NetworkHelper.getDeviceCountry(activity);

                    // Both a null reply and the literal "error" count as failure.
                    if (result != null && !result.equals("error")) {
                        activity.userIsp = result;
                        if (Main.results != null) {
                            // Parses the server list from the response into Main.results. It is
                            // skipped when that list has not been created.
                            SpeedTestApi.loadServerList(activity, result, Main.results);
                        }
                        // The timeout is parsed from the response and stored as a float.
                        AppPrefs.setSocketTimeout(activity, (float) SpeedTestApi.parseSocketTimeout(result));

                        AppPrefs.setBgSendInterval(activity, SpeedTestApi.parseBgSendInterval(result));
                        AppPrefs.setMinBgDistance(activity, SpeedTestApi.parseMinBgDistance(result));
                        AppPrefs.setBgInterval(activity, SpeedTestApi.parseBgInterval(result));
                        AppPrefs.setBgTesting(activity, SpeedTestApi.parseBgTesting(result));
                        // The previous value is read before it is overwritten, so that background
                        // monitoring is toggled only when the server changes this setting and not
                        // on every load.
                        int currentBgSignals = AppPrefs.getBgSignal(activity);
                        AppPrefs.setBgSignal(activity, SpeedTestApi.parseBgSignal(result));
                        if (currentBgSignals != SpeedTestApi.parseBgSignal(result)) {
                            // Values of 0 or below and 2 turn background monitoring off, while 1
                            // and 3 turn it on. Any other value leaves monitoring as it was. For
                            // example, a change from 1 to 2 switches monitoring off in both the
                            // preferences and Main.
                            if (AppPrefs.getBgSignal(activity) <= 0 || AppPrefs.getBgSignal(activity) == 2) {
                                AppPrefs.setBackgroundMonitoring(activity, false);
                                Main.backgroundMonitoring=false;
                            } else if (AppPrefs.getBgSignal(activity) == 1 || AppPrefs.getBgSignal(activity) == 3) {
                                AppPrefs.setBackgroundMonitoring(activity, true);
                                Main.backgroundMonitoring=true;
                            }
                        }
                    } else {
                        // Without a fresh response, the server list is rebuilt from the init data
                        // saved in preferences.
                        if (Main.results != null) {
                            SpeedTestApi.loadServerList(activity, AppPrefs.getInitData(activity), Main.results);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (activityReference != null) {
                MainActivity activity = activityReference.get();
                if (activity != null) {

                    // Runs on the UI thread once loading ends, whether it succeeded or not. It
                    // restores both buttons to white text with their normal labels.
                    Button mButton = (Button) activity.findViewById(R.id.startButton);
                    if (mButton != null) {
                        mButton.setEnabled(true);
                        mButton
                                .setText(getResources().getString(R.string.startTxt));
                        mButton.setTextColor(Color
                                .parseColor("#FFFFFF"));
                    }
                    Button mButton2 = (Button) activity.findViewById(R.id.restartButton);
                    if (mButton2 != null) {
                        mButton2.setEnabled(true);
                        mButton2
                                .setText(getResources().getString(R.string.testAgainTxt));
                        mButton2.setTextColor(Color
                                .parseColor("#FFFFFF"));
                    }

                    // Current time in seconds. The reschedule below happens only when monitoring
                    // is on and the signal service has not run for more than 7200 seconds.
                    // Cancelling first removes any alarm still pending for the same PendingIntent.
                    long currentTimestamp = System.currentTimeMillis()/1000;
                    if(AppPrefs.isBackgroundMonitoring(activity) && currentTimestamp- AppPrefs.getSignalsServiceLastRun(activity)>alarmDelay*120) {
                        activity.cancelAlarm();
                        activity.scheduleAlarm();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {

            if (activityReference != null) {
                MainActivity activity = activityReference.get();
                if (activity != null) {

                    // Greys out both buttons (#333333) and shows the loading text, so that a test
                    // cannot start before the server list is ready.
                    Button mButton = (Button) activity.findViewById(R.id.startButton);
                    if (mButton != null) {
                        mButton.setEnabled(false);
                        mButton
                                .setText(getResources().getString(R.string.loadingTxt));
                        mButton.setTextColor(Color
                                .parseColor("#333333"));
                    }
                    Button mButton2 = (Button) activity.findViewById(R.id.restartButton);
                    if (mButton2 != null) {
                        mButton2.setEnabled(false);
                        mButton2
                                .setText(getResources().getString(R.string.loadingTxt));
                        mButton2.setTextColor(Color
                                .parseColor("#333333"));
                    }
                }
            }

        }
    }

    /**
     * Sends the user's star rating for the provider of the last test when the device is online. It
     * is fire-and-forget: nothing updates the UI afterwards.
     */
    public class RatingSubmitTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<MainActivity> activityReference;
        /**
         * The id, name and rating are copied when the task is built, so a new test that resets the
         * activity's providerId cannot change what this task sends.
         */
        private final int providerId;
        private final String providerName;
        private final int rate;
        RatingSubmitTask(MainActivity context, int id, String provName, int rating) {
            activityReference = new WeakReference<MainActivity>(context);
            providerId = id;
            providerName = provName;
            rate = rating;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(NetworkHelper.isOnline(MyBroadbandApp.getAppContext())) {
                SpeedTestApi.sendVote(providerId, providerName, rate);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Uploads a finished result and uses the reply to decide whether the progress area or the
     * provider rating bar is shown in their shared slot below the speedometer.
     */
    public class ProviderLookupTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<MainActivity> activityReference;
        private final String country;
        private final double longitude;
        private final double latitude;
        private final double accuracy;
        private final int provider;
        private final int ping;
        private final int download;
        private final int upload;
        private final long downloadSize;
        private final long uploadSize;
        /**
         * True only when all three phases ran over HTTP, as computed by the caller.
         */
        private final boolean http;
        /**
         * Sum of the download and upload worker tasks created.
         */
        private final int attempts;
        /**
         * The serialized device-information JSON.
         */
        private final String params;

        ProviderLookupTask(MainActivity context, String countryCode, double lon, double lat, double acc, int locationProvider, int pingValue, int downloadValue, int uploadValue, long downloadSizeBytes, long uploadSizeBytes, boolean attemptsHttp, int attemptsSum, String extraParams) {
            activityReference = new WeakReference<MainActivity>(context);
            country = countryCode;
            longitude = lon;
            latitude = lat;
            accuracy = acc;
            provider = locationProvider;
            ping = pingValue;
            download = downloadValue;
            upload = uploadValue;
            downloadSize = downloadSizeBytes;
            uploadSize = uploadSizeBytes;
            http = attemptsHttp;
            attempts = attemptsSum;
            params = extraParams;
        }

        @Override
        protected Void doInBackground(Void... p) {
            String result = null;

            if (activityReference != null) {
                MainActivity activity = activityReference.get();
                if (activity != null) {

                    // The result is sent only when sending statistics is enabled in preferences.
                    // Otherwise result stays null and the default layout is shown.
                    boolean statisticsSent = AppPrefs.isStatisticsSent(activity);

                    if(NetworkHelper.isOnline(MyBroadbandApp.getAppContext()) && statisticsSent) {
                        result = SpeedTestApi.sendResult(country, longitude, latitude, accuracy, provider, ping, download, upload, downloadSize, uploadSize, http, attempts, params);
                    }

                    if (result != null && !result.equals("error")) {
                        // The reply carries a result id, a category and a branding string. The id
                        // and category are stored on the activity for a later RatingSubmitTask.
                        int resultId = SpeedTestApi.parseResultId(result);
                        String category = SpeedTestApi.parseCategory(result);
                        String branding = SpeedTestApi.parseIsp(result);

                        activity.providerId = resultId;
                        activity.providerName = category;

                        // The rating bar is offered only when the id is valid, both strings are
                        // non-empty and the category is one of the two recognised values.
                        if (resultId != -1 && !TextUtils.isEmpty(category) && !TextUtils.isEmpty(branding) && (category.equals("android_cellular") || category.equals("android_wifi")) ) {

                            // Visibility values travel as text, using the platform constants 0 =
                            // VISIBLE, 4 = INVISIBLE and 8 = GONE. This hides the progress area
                            // and shows the rating layout.
                            sendStatusText("progressIndicatorLayout", "4");
                            sendStatusText("rateProviderLayout", "0");

                            if (category.equals("android_cellular")) {
                                // The prompt differs for a cellular provider and a wifi provider,
                                // and the branding string is appended to it.
                                sendText("providerRatingTxt", getResources().getString(R.string.rateYourMobileProviderTxt) + ": " + branding);
                            } else if (category.equals("android_wifi")) {
                                sendText("providerRatingTxt", getResources().getString(R.string.rateYourProviderTxt) + ": " + branding);
                            }
                            // Returning here skips the default visibility below.
                            return null;
                        }
                    }

                    // Default for an offline device, disabled statistics or an unusable reply:
                    // progress stays visible and the rating layout is hidden.
                    sendStatusText("progressIndicatorLayout", "0");
                    sendStatusText("rateProviderLayout", "4");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clears the previous stars on the UI thread. The bar's listener submits only changes
            // made by the user, so this reset sends nothing.
            RatingBar mRatingBar = (RatingBar) findViewById(R.id.providerRatingBar);
            if (mRatingBar != null) {
                mRatingBar.setRating(0);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Resolves which servers and transports the test will use. It probes the configured targets in
     * parallel, derives the three useSockets* modes from what answered and, if nothing answered,
     * falls back to the closest working server from the user's list. The result passed to the
     * callback is 1 when testing can proceed and 0 otherwise.
     */
    public class ServerSelectTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Invoked from onPostExecute on the UI thread, before the buttons are restored.
         */
        ResultCallback callback;
        public ServerSelectTask(ResultCallback cb,MainActivity context) {
            callback = cb;
            activityReference = new WeakReference<MainActivity>(context);
        }

        private final WeakReference<MainActivity> activityReference;

        @Override
        protected Integer doInBackground(Void... params) {

            int result = 0;

            if (activityReference != null) {
                MainActivity activity = activityReference.get();
                if (activity != null) {

                    // All three modes are reset first, so that values from an earlier selection
                    // can never survive a failed probe.
                    useSocketsLatency = -1;
                    useSocketsDownload = -1;
                    useSocketsUpload = -1;

                    // The shared list is emptied before it is refilled, and that empties it for
                    // the test phases too.
                    offlineMode = 0;
                    serverList.clear();

                    // With an init response, up to three targets are built for the server chosen
                    // in Main.autoTestServer. When that setting is "-1", nothing is added, the
                    // probe counts all stay 0, and the fallback to the user's servers runs.
                    if (!TextUtils.isEmpty(activity.userIsp)) {
                        if(!Main.autoTestServer.equals("-1")) {
                            ServerAddress pingAddress = SpeedTestApi.parseLatencyServer(activity.userIsp, SpeedTestApi.parseIntSafe(Main.autoTestServer));
                            if(pingAddress != null && !TextUtils.isEmpty(pingAddress.getHost())) {
                                // Latency target, added in STATE_WAITING.
                                serverList.add(new ServerTarget(pingAddress, ServerTarget.STATE_WAITING, false));
                            }

                            ServerAddress downloadAddress = SpeedTestApi.parseDownloadServer(activity.userIsp, SpeedTestApi.parseIntSafe(Main.autoTestServer));
                            if(downloadAddress != null && !TextUtils.isEmpty(downloadAddress.getHost())) {
                                // The third argument is true when an entry with the same host,
                                // port and state is already in the list.
                                if(!activity.isServerListed(downloadAddress, ServerTarget.STATE_TESTING)) {
                                    serverList.add(new ServerTarget(downloadAddress, ServerTarget.STATE_TESTING, false));
                                } else {
                                    serverList.add(new ServerTarget(downloadAddress, ServerTarget.STATE_TESTING, true));
                                }
                            }

                            ServerAddress uploadAddress = SpeedTestApi.parseUploadServer(activity.userIsp, SpeedTestApi.parseIntSafe(Main.autoTestServer));
                            if(uploadAddress != null && !TextUtils.isEmpty(uploadAddress.getHost())) {
                                if(!activity.isServerListed(uploadAddress, ServerTarget.STATE_DONE))
                                    serverList.add(new ServerTarget(uploadAddress, ServerTarget.STATE_DONE, false));
                                else
                                    serverList.add(new ServerTarget(uploadAddress, ServerTarget.STATE_DONE, true));
                            }

                        }
                    } else {
                        // Offline path: targets come from the saved server results through
                        // loadServerList.
                        offlineMode = 1;
                        activity.loadServerList();
                        for(int i =0; i < serverList.size(); i++) {
                            if(MyBroadbandApp.debugLogging)Log.e("server test OFFLINE", "server test OFFLINE CONFIG host: " + serverList.get(i));
                        }

                    }

                    int listSize = serverList.size();
                    List<ServerLatencyTask> workerList = new ArrayList<ServerLatencyTask>();
                    List<Thread> threadList = new ArrayList<Thread>();

                    // Every entry not excluded by isUpload gets two probes that differ only in
                    // their first argument. Their outcomes are read back later through
                    // isSocketReachable and isHttpReachable on the same target.
                    for (int i = 0; i < listSize; i++) {
                        if (!serverList.get(i).isUpload()) {
                            ServerLatencyTask newTask = new ServerLatencyTask(true, serverList.get(i), activity);
                            workerList.add(newTask);
                            threadList.add(new Thread(workerList.get(workerList.size() - 1)));
                        }

                        if (!serverList.get(i).isUpload()) {
                            ServerLatencyTask newTask = new ServerLatencyTask(false, serverList.get(i), activity);
                            workerList.add(newTask);
                            threadList.add(new Thread(workerList.get(workerList.size() - 1)));
                        }
                    }

                    // run thread pool
                    for (int i = 0; i < threadList.size(); i++) {
                        if (threadList.get(i) != null) {
                            threadList.get(i).start();
                        }
                    }

                    // Probes get at most 3000 ms, checked every 100 ms. Threads still running at
                    // the deadline are not stopped, but their answers are not counted, because the
                    // tally below runs right away.
                    long t1 = System.currentTimeMillis();

                    // wait for all workers to finish or deadline to be met
                    while (!activity.allPingWorkersDone(workerList)) {
                        if (System.currentTimeMillis() - t1 < 3000) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            break;
                        }
                    }

                    int earlySocketCount = 0;
                    int downloadSocketCount = 0;
                    int pingSocketCount = 0;
                    int downloadTotalCount = 0;
                    int totalUploadCount = 0;
                    int downloadHttpCount = 0;
                    int uploadHttpCount = 0;
                    int uploadSocketCount = 0;
                    int pingHttpCount = 0;
                    // calculate parameters for tests based on successful socket/http connections
                    for (int i = 0; i < listSize; i++) {
                        if (!serverList.get(i).isUpload()) {
                            ServerTarget site = serverList.get(i);

                            if (site.getState() == ServerTarget.STATE_WAITING) {
                                pingSocketCount++;
                                if (site.isHttpReachable()) {
                                    pingHttpCount++;
                                }

                                if (site.isSocketReachable()) {
                                    earlySocketCount++;
                                }
                            } else if (site.getState() == ServerTarget.STATE_TESTING) {
                                downloadTotalCount++;
                                if (site.isHttpReachable()) {
                                    downloadHttpCount++;
                                }

                                if (site.isSocketReachable()) {
                                    downloadSocketCount++;
                                }
                            } else if (site.getState() == ServerTarget.STATE_DONE) {
                                totalUploadCount++;
                                if (site.isHttpReachable()) {
                                    uploadHttpCount++;
                                }

                                if (site.isSocketReachable()) {
                                    uploadSocketCount++;
                                }
                            }
                        }
                    }

                    // Latency may use a target of any role. For example, if only a download target
                    // answered, and only over HTTP, latency becomes 0, download becomes 0 and
                    // upload becomes -1.
                    if (earlySocketCount >= 1 || downloadSocketCount >= 1 || uploadSocketCount >= 1) {
                        useSocketsLatency = 1;
                    } else {
                        if (pingHttpCount >= 1 || downloadHttpCount >= 1 || uploadHttpCount >= 1) {
                            useSocketsLatency = 0;
                        } else {
                            useSocketsLatency = -1;
                        }
                    }

                    // The download mode considers only download-role targets. Sockets win whenever
                    // at least one socket answered.
                    if (downloadSocketCount >= 1) {
                        useSocketsDownload = 1;
                    } else {
                        if (downloadHttpCount >= 1) {
                            useSocketsDownload = 0;
                        } else {
                            useSocketsDownload = -1;
                        }
                    }

                    // The upload mode considers only upload-role targets. It is -1 when none
                    // answered either way.
                    if (uploadSocketCount >= 1) {
                        useSocketsUpload = 1;
                    } else {
                        if (uploadHttpCount >= 1) {
                            useSocketsUpload = 0;
                        } else {
                            useSocketsUpload = -1;
                        }
                    }

                    if(MyBroadbandApp.debugLogging)Log.e("server test SUMMARY", "totalLatencyServers: " + pingSocketCount);
                    if(MyBroadbandApp.debugLogging)Log.e("server test SUMMARY", "totalDownloadServers: " + downloadTotalCount);
                    if(MyBroadbandApp.debugLogging)Log.e("server test SUMMARY", "totalUploadServers: " + totalUploadCount);

                    if(MyBroadbandApp.debugLogging)Log.e("server test SUMMARY", "socketLatencyServers: " + earlySocketCount);
                    if(MyBroadbandApp.debugLogging)Log.e("server test SUMMARY", "socketDownloadServers: " + downloadSocketCount);
                    if(MyBroadbandApp.debugLogging)Log.e("server test SUMMARY", "socketUploadServers: " + uploadSocketCount);

                    if(MyBroadbandApp.debugLogging)Log.e("server test SUMMARY", "httpLatencyServers: " + pingHttpCount);
                    if(MyBroadbandApp.debugLogging)Log.e("server test SUMMARY", "httpDownloadServers: " + downloadHttpCount);
                    if(MyBroadbandApp.debugLogging)Log.e("server test SUMMARY", "httpUploadServers: " + uploadHttpCount);

                    if(MyBroadbandApp.debugLogging)Log.e("server test SUMMARY", "useSocketsLatency: " + useSocketsLatency);
                    if(MyBroadbandApp.debugLogging)Log.e("server test SUMMARY", "useSocketsDownload: " + useSocketsDownload);
                    if(MyBroadbandApp.debugLogging)Log.e("server test SUMMARY", "useSocketsUpload: " + useSocketsUpload);

                    // The socket packets are built only when the entry at index 10 is empty, so
                    // repeated tests reuse them until finishTest clears them.
                    if(MyBroadbandApp.uploadPackets[10].length()==0)MyBroadbandApp.buildSocketPackets();

                    // if no servers available, select one from user list
                    if (useSocketsLatency == -1 && useSocketsDownload == -1 && useSocketsUpload == -1) {
                        userServerIndex = -1;
                        List<ServerPinger> serverWorkerList = new ArrayList<ServerPinger>();
                        List<Thread> serverThreadList = new ArrayList<Thread>();

                        for (int i = 0; i < Main.results.size(); i++) {
                            ServerPinger newTask = new ServerPinger(true, Main.results.get(i), activity);
                            serverWorkerList.add(newTask);
                            serverThreadList.add(new Thread(serverWorkerList
                                    .get(serverWorkerList.size() - 1)));
                        }

                        // run thread pool
                        for (int i = 0; i < serverThreadList.size(); i++) {
                            if (serverThreadList.get(i) != null) {
                                serverThreadList.get(i).start();
                            }
                        }
                        long t2 = System.currentTimeMillis();

                        // wait for all workers to finish or deadline to be met
                        while (!activity.allUserServersDone(serverWorkerList)) {
                            if (System.currentTimeMillis() - t2 < 3000) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                break;
                            }
                        }

                        // Picks the lowest non-negative latency, and the first working server is
                        // always accepted through the bestServer == -1 test. For latencies 40, -1
                        // and 25, index 2 with 25 ms wins and two servers count as working.
                        long minLatency = -1;
                        int workingUserServers = 0;
                        int bestServer = -1;
                        int bestIndex = -1;
                        // get closest server
                        for (int j = 0; j < Main.results.size(); j++) {
                            if (Main.results.get(j).getLatencyMs() >= 0) {
                                workingUserServers++;

                                if (Main.results.get(j).getLatencyMs() < minLatency || bestServer == -1) {
                                    bestServer = Main.results.get(j).getId();
                                    minLatency = Main.results.get(j).getLatencyMs();
                                    bestIndex = j;
                                }
                            }
                        }
                        if(MyBroadbandApp.debugLogging)Log.e("user server SUMMARY", "user servers working: " + workingUserServers);
                        if (workingUserServers > 0 && bestIndex != -1) {
                            // The chosen server id is stored as the new automatic server only when
                            // the setting is not "-1".
                            if(!Main.autoTestServer.equals("-1")) {
                                AppPrefs.setTestsServerWithAuto(activity, Integer.valueOf(bestServer).toString());
                                Main.autoTestServer = Integer.valueOf(bestServer).toString();
                            }

                            // The list is rebuilt so that the single best server fills all three
                            // roles. The download entry's host has "speedprobe.php" replaced by
                            // "simple.download.test".
                            serverList.clear();

                            //latency test
                            serverList.add(
                                    new ServerTarget(Main.results
                                            .get(bestIndex).getServer()
                                            .getHost(),
                                            Main.results.get(bestIndex)
                                                    .getServer().getPort(),
                                            ServerTarget.STATE_WAITING, true,
                                            false, Main.results.get(bestIndex).getLatencyMs(),false));

                            // download test
                            serverList.add(
                                    new ServerTarget(Main.results
                                            .get(bestIndex).getServer()
                                            .getHost()
                                            .replace("speedprobe.php", "simple.download.test"),
                                            Main.results.get(bestIndex)
                                                    .getServer().getPort(),
                                            ServerTarget.STATE_TESTING, true, false,
                                            Main.results.get(bestIndex).getLatencyMs(),false));

                            // upload test
                            serverList.add(
                                    new ServerTarget(Main.results
                                            .get(bestIndex).getServer()
                                            .getHost(),
                                            Main.results.get(bestIndex)
                                                    .getServer().getPort(),
                                            ServerTarget.STATE_DONE, true,
                                            false, Main.results.get(bestIndex).getLatencyMs(),false));

                            // All three modes are forced to 1, so selectServer and pickServers
                            // will take only targets that report socket reachability.
                            result = 1;
                            useSocketsLatency = 1;
                            useSocketsDownload = 1;
                            useSocketsUpload = 1;
                        } else {
                            result = 0;
                        }
                        // Mirrors the result, so the value is 1 when a user server was chosen and
                        // 0 when none worked.
                        userServerIndex = result;
                    } else {
                        // At least one phase has a working transport from the probe.
                        result=1;
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            callback.onResult(result);

            if (activityReference != null) {
                MainActivity activity = activityReference.get();
                if (activity != null) {
                    Button mButton = (Button) activity.findViewById(R.id.startButton);
                    if (mButton != null) {
                        mButton.setEnabled(true);
                        mButton
                                .setText(getResources().getString(R.string.startTxt));
                        mButton.setTextColor(Color
                                .parseColor("#FFFFFF"));
                    }
                    Button mButton2 = (Button) activity.findViewById(R.id.restartButton);
                    if (mButton2 != null) {
                        mButton2.setEnabled(true);
                        mButton2
                                .setText(getResources().getString(R.string.testAgainTxt));
                        mButton2.setTextColor(Color
                                .parseColor("#FFFFFF"));
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {

            if (activityReference != null) {
                MainActivity activity = activityReference.get();
                if (activity != null) {
                    Button mButton = (Button) activity.findViewById(R.id.startButton);
                    if (mButton != null) {
                        mButton.setEnabled(false);
                        mButton
                                .setText(getResources().getString(R.string.loadingTxt));
                        mButton.setTextColor(Color
                                .parseColor("#333333"));
                    }
                    Button mButton2 = (Button) activity.findViewById(R.id.restartButton);
                    if (mButton2 != null) {
                        mButton2.setEnabled(false);
                        mButton2
                                .setText(getResources().getString(R.string.loadingTxt));
                        mButton2.setTextColor(Color
                                .parseColor("#333333"));
                    }
                }
            }
        }
    }

    /**
     * Builds the screen: it attaches the shared handlers, resets the results, sizes the gauges
     * from the screen size, wires the buttons and the rating bar, registers for screen on/off
     * broadcasts and opens the permissions screen when any needed permission is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start_layout);

        // When the static handler survives from an earlier instance, attach re-points its weak
        // reference at this one.
        if(progressHandler==null) {
            progressHandler = new ProgressHandler(this);
        } else {
            progressHandler.attach(this);
        }

        if (speedHandler == null) {
            speedHandler = new SpeedNeedleHandler(this);
        } else {
            speedHandler.attach(this);
        }

        if (textHandler == null) {
            textHandler = new TextUpdateHandler(this);
        } else {
            textHandler.attach(this);
        }

        if (visibilityHandler == null) {
            visibilityHandler = new TextVisibilityHandler(this);
        } else {
            visibilityHandler.attach(this);
        }

        // A fresh server list is created for each activity instance.
        serverList = new ArrayList<ServerTarget>();

        // -1 marks every result as not measured yet.
        downloadKbps = -1;
        uploadKbps = -1;
        pingMillis = -1;
        downloadSize = -1;
        uploadSize = -1;
        downloadDone = false;
        uploadDone = false;
        pingDone = false;

        // The speedometer container is a square two thirds of the screen width wide, with a top
        // margin of 10% of the height. On a 1080 × 1920 screen that is 720 × 720 with a 192
        // margin.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.speedIndicatorLayout);
        RelativeLayout.LayoutParams mParams1 = new RelativeLayout.LayoutParams(layout.getLayoutParams());
        int width = Main.getScreenWidth(this) * 2 / 3;

        mParams1.width = width;
        mParams1.height = width;
        int height = Main.getScreenHeight(this) * 10 / 100;
        mParams1.setMargins(0, height, 0, 0);
        mParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);

        layout.setLayoutParams(mParams1);

        SpeedIndicator indicator = (SpeedIndicator) findViewById(R.id.speed_indicator);
        RelativeLayout.LayoutParams mParams2 = new RelativeLayout.LayoutParams(indicator.getLayoutParams());
        int width2 = Main.getScreenWidth(this) * 2 / 3;

        mParams2.width = width2;
        mParams2.height = width2;
        indicator.setPaddingBottom(0);
        indicator.setPaddingTop(0);
        indicator.setPaddingLeft(0);
        indicator.setPaddingRight(0);
        // Bar and background widths are a tenth of the side and the needle is a fortieth: for 720
        // that gives 72 and 18.
        indicator.setBarWidth(width2 / 10);
        indicator.setBgWidth(width2 / 10);
        indicator.setNeedleWidth(width2/40);
        mParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);

        indicator.setLayoutParams(mParams2);

        // The progress and rating layouts both sit directly below the speedometer.
        // ProviderLookupTask shows one and hides the other.
        RelativeLayout layoutProgress = (RelativeLayout) findViewById(R.id.progressIndicatorLayout);
        RelativeLayout.LayoutParams mParams3 = new RelativeLayout.LayoutParams(layoutProgress.getLayoutParams());
        mParams3.height = Main.getScreenHeight(this)/10;
        mParams3.width = Main.getScreenWidth(this) * 2 / 3;
        mParams3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mParams3.addRule(RelativeLayout.BELOW, R.id.speedIndicatorLayout);
        layoutProgress.setLayoutParams(mParams3);

        RelativeLayout layoutRate = (RelativeLayout) findViewById(R.id.rateProviderLayout);
        RelativeLayout.LayoutParams mParams4 = new RelativeLayout.LayoutParams(layoutRate.getLayoutParams());
        mParams4.height = Main.getScreenHeight(this)/10;
        mParams4.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        mParams4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mParams4.addRule(RelativeLayout.BELOW, R.id.speedIndicatorLayout);
        layoutRate.setLayoutParams(mParams4);

        RatingBar ratingBar = (RatingBar) findViewById(R.id.providerRatingBar);
        if (ratingBar != null) {
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                // rate the provider of the last test
                public void onRatingChanged(RatingBar ratingBar, float rating,
                                            boolean fromUser) {

                    // Only changes made by the user are submitted. The programmatic reset to 0 in
                    // ProviderLookupTask does not trigger a vote.
                    if(fromUser) {
                        new RatingSubmitTask(MainActivity.this, providerId, providerName, (int)rating).execute(new Void[]{null});
                    }
                }
            });
        }

        // The progress indicator is half the screen width and a tenth of the height, with padding
        // of a twentieth of its width on every side: 540 wide gives 27.
        ProgressIndicator indicator2 = (ProgressIndicator) findViewById(R.id.progress_indicator);
        RelativeLayout.LayoutParams mParams5 = new RelativeLayout.LayoutParams(indicator2.getLayoutParams());
        mParams5.height = Main.getScreenHeight(this)/10;
        mParams5.width = Main.getScreenWidth(this) * 2 / 4;

        indicator2.setPaddingBottom(mParams5.width/20);
        indicator2.setPaddingTop(mParams5.width/20);
        indicator2.setPaddingLeft(mParams5.width/20);
        indicator2.setPaddingRight(mParams5.width/20);

        mParams5.addRule(RelativeLayout.CENTER_IN_PARENT);

        indicator2.setLayoutParams(mParams5);

        // The speed info block is 80% of the width and 20% of the height, placed below the
        // progress area.
        RelativeLayout speedInfoLayout = (RelativeLayout) findViewById(R.id.speedInfo);
        RelativeLayout.LayoutParams mParams6 = new RelativeLayout.LayoutParams(speedInfoLayout.getLayoutParams());
        mParams6.height = Main.getScreenHeight(this)/5;
        mParams6.width = Main.getScreenWidth(this)*8/10;
        mParams6.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mParams6.addRule(RelativeLayout.BELOW, R.id.progressIndicatorLayout);

        speedInfoLayout.setLayoutParams(mParams6);

        Button restartButton = (Button)findViewById(R.id.restartButton);
        RelativeLayout.LayoutParams mParams7 = new RelativeLayout.LayoutParams(restartButton.getLayoutParams());
        mParams7.width =  android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        mParams7.height =  android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        int height2 = Main.getScreenHeight(this) * 1 / 100;
        mParams7.setMargins(0, 0, 0, height2);
        mParams7.addRule(RelativeLayout.CENTER_IN_PARENT);

        restartButton.setLayoutParams(mParams7);

        TextView valueTxt = (TextView)findViewById(R.id.valueTxt);
        RelativeLayout.LayoutParams mParams8 = new RelativeLayout.LayoutParams(valueTxt.getLayoutParams());
        mParams8.width =  android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        mParams8.height =  android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        int height3 = Main.getScreenHeight(this) * 4 / 100;
        mParams8.setMargins(0, 0, 0, height3);
        mParams8.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mParams8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        valueTxt.setLayoutParams(mParams8);

        //start test
        Button testButton = (Button) findViewById(R.id.startButton);

        // Both buttons lead to the same start path.
        if (testButton != null) {
            testButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    onStartClicked();
                }
            });
        }

        //start test
        if (restartButton != null) {
            restartButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    onStartClicked();
                }
            });
        }

        // Receives screen on/off broadcasts. The receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOnOff = new ScreenMonitor();
        registerReceiver(screenOnOff, intentFilter);

        // Sends a screen-view hit, then clears the screen name so that later events are not tagged
        // with it.
        com.google.android.gms.analytics.Tracker tracker = ((MyBroadbandApp) getApplication())
                .getTracker(MyBroadbandApp.TrackerType.APP_TRACKER);
        tracker.setScreenName("start");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        tracker.setScreenName(null);

        // Opens the permissions screen if any of the three permissions is missing. NO_HISTORY
        // keeps that screen out of the back stack.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent(null, null, this, PermissionsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(i);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the font library's wrapper, so that views inflated here get
        // its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {

        // The handlers are static and outlive this instance, so pending messages are removed
        // rather than delivered to a destroyed screen.
        progressHandler.removeCallbacksAndMessages(null);
        speedHandler.removeCallbacksAndMessages(null);
        textHandler.removeCallbacksAndMessages(null);
        visibilityHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(screenOnOff);

        if (db != null) {
            db.close();
        }

        Main.releaseDrawables(this);

        super.onDestroy();
    }

    /**
     * The first press of back opens the home screen instead of finishing the activity, which keeps
     * this instance and any running test alive.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent startMain = new Intent();
            startMain.setAction(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {

        // SignalTimer sees this on its next tick and cancels itself.
        inForeground = false;

        // The CPU statistics are cleared when the app leaves the foreground while the screen is
        // on.
        if (ScreenMonitor.screenOn) {
            maxCpuStart = 0;
            maxCpuEnd = 0;
            maxCpuSum = 0;
            maxCpuAttempts = 0;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        inForeground = true;

        // A new signal poller starts on each resume, first running after 500 ms and then every
        // 2000 ms.
        signalTimer = new SignalTimer(500, 2000, this);

        // The menu and header views belong to the parent activity hosting this one, so they are
        // looked up through getParent().
        ImageView startImage = (ImageView) getParent().findViewById(R.id.startMenuBtn);
        ImageView resultsImage = (ImageView) getParent().findViewById(R.id.wynikiMenuBtn);
        ImageView signalImage = (ImageView) getParent().findViewById(R.id.sygnalMenuBtn);
        ImageView settingsImage = (ImageView) getParent().findViewById(R.id.ustawieniaMenuBtn);

        if (startImage != null && resultsImage != null && signalImage != null && settingsImage != null) {
            startImage.setImageDrawable(getResources().getDrawable(R.drawable.start_btn_act));
            resultsImage.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
            signalImage.setImageDrawable(getResources().getDrawable(R.drawable.signal_btn));
            settingsImage.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));
        }

        TextView header = (TextView) getParent().findViewById(R.id.header_txt);
        ImageView btn = (ImageView) getParent().findViewById(R.id.header_btn);
        ImageView trash = (ImageView) getParent().findViewById(R.id.trash_btn);
        if (header != null) {
            header.setText(getResources().getString(R.string.startTabTxt));
        }
        if (btn != null) {
            btn.setVisibility(View.GONE);
        }
        if (trash != null) {
            trash.setVisibility(View.GONE);
        }
        LinearLayout secondaryMenu = (LinearLayout) getParent().findViewById(R.id.secondary_menu_layout);
        if (secondaryMenu != null) {
            secondaryMenu.setVisibility(View.GONE);
        }

        // Skipped while a test runs. As a whole, the condition reloads the config when more than
        // 15 minutes have passed since the last load, when the device country changed, or when the
        // connection type changed.
        if (!testRunning) {
            sendProgress("progress_upload", 0);
            if ((System.currentTimeMillis()-cacheTime > minuteInMillis*15 && TextUtils.isEmpty(userIsp)) || System.currentTimeMillis()-cacheTime > minuteInMillis*15 || !cachedIsp.equals(NetworkHelper.getDeviceCountry(getApplicationContext())) || cachedSim != NetworkHelper.getConnectionType(getApplicationContext())) {
                new ConfigLoadTask(MainActivity.this).execute(new Void[0]);
            }
        }

        long currentTimestamp = System.currentTimeMillis();

        // Device details and a fresh location are collected only when the last location callback
        // is more than two minutes old.
        if(lastTestTime+minuteInMillis*2 < currentTimestamp) {
            collectDeviceInfo();

            requestLocation();

        }

        super.onResume();
    }

    /**
     * Fixed-rate UI animator for a running test. On each tick it reads the static monitor of the
     * current phase and posts needle, progress and value-text updates, and it cancels itself once
     * no phase is active.
     */
    private class SpeedUpdateTimer {
        Timer timer;

        private final WeakReference<MainActivity> activityReference;

        public SpeedUpdateTimer(int startDelayMillis, int intervalMillis, MainActivity context) {
            timer = new Timer();
            // The task is scheduled before the other fields are set. Its first run comes after
            // startDelayMillis.
            timer.scheduleAtFixedRate(new SpeedUpdateTask(), startDelayMillis, intervalMillis);
            activityReference = new WeakReference<MainActivity>(context);
            ticks = 0;
        }

        /**
         * Counts the ticks, so the numeric text is refreshed only on every fifth one. With a 100
         * ms interval, the text would change every 500 ms while the needle moves every 100 ms.
         */
        private long ticks = 0;
        private class SpeedUpdateTask extends TimerTask {
            public void run() {
                ticks++;


                // Phases are checked in test order, and a phase is current until its done flag is
                // set or it is cancelled. The final else branch stops the timer once all three are
                // done or cancelled.
                if(!LatencyTask.cancelled && !pingDone) {

                    LatencyTask.monitor.step();

                    sendProgress("progress_ping", (Double.valueOf(LatencyTask.monitor.getProgress()).intValue()));
                    if(ticks % 5 == 0) {
                        sendText("value_txt", Long.valueOf(LatencyTask.monitor.getJitteredLatency()).toString());
                    }

                    // With no latency transport, a dash is shown instead of a number.
                    if(useSocketsLatency == -1) {
                        sendText("pingTxt", "<big>-</big>");
                    }

                } else if(!DownloadTask.cancelled && !downloadDone) {

                    // When the download reports that it should not continue, the tick ends without
                    // any update and the timer keeps running.
                    if(DownloadTask.shouldContinue() == false) {
                        return;
                    }
                    if(Main.optimizeData)DownloadTask.adjustLimits();


                    // During the first tenth of the time limit, the shown speed is scaled by
                    // elapsed/(0.1 × limit) to soften the start. With a limit of 9000 the ramp
                    // lasts 900, so at 450 elapsed a measured 20000 is shown as 10000.
                    double speed = 0;
                    double limit = DownloadTask.timeLimit;
                    double adjusted = 0.1 * limit;
                    double elapsed = DownloadTask.speedMonitor.getElapsedTime();
                    if(elapsed < adjusted) {
                        speed = DownloadTask.speedMonitor.updateSpeed() * (elapsed / adjusted);
                    } else {
                        speed = DownloadTask.speedMonitor.updateSpeed();
                    }

                    // Progress is the share of the time limit used: 4500 of 9000 gives 50.
                    // sendProgress caps values above 100.
                    sendProgress("progress_download", Double.valueOf((elapsed * 100 / limit)).intValue());
                    DecimalFormat format = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    // The decimal separator is forced to '.' whatever the device locale.
                    symbols.setDecimalSeparator('.');
                    format.setDecimalFormatSymbols(symbols);
                    DecimalFormat nf = new DecimalFormat("#");

                    // The needle always receives speed × 1000. The text shows whole units when
                    // unit is 0, and speed/1000 with two decimals when it is 1: 12345.6 becomes
                    // "12346" or "12.35".
                    if (Main.unit == 0) {
                        sendSpeed("speed", (int) (speed * 1000));
                        if(ticks % 5 == 0) {
                            sendText("value_txt", nf.format(speed));
                        }
                    } else if (Main.unit == 1) {
                        sendSpeed("speed", (int) (speed * 1000));
                        if(ticks % 5 == 0) {
                            sendText("value_txt", format.format((speed / 1000)));
                        }
                    }

                } else if(!UploadTask.stopFlag && !uploadDone){

                    // Mirrors the download branch: the tick ends without an update when the upload
                    // reports it should not continue.
                    if(UploadTask.shouldContinue() == false) {
                        return;
                    }

                    if(Main.optimizeData)UploadTask.adjustLimits();

                    double speed = 0;
                    double limit = UploadTask.timeLimitMs;
                    // Same start ramp as the download: the first 10% of the upload time limit
                    // scales the shown speed linearly.
                    double adjusted = 0.1 * limit;
                    double elapsed = UploadTask.speedMonitor.getElapsedMs();
                    if(elapsed < adjusted) {
                        speed = UploadTask.speedMonitor.calculateSpeed() * (elapsed / adjusted);
                    } else {
                        speed = UploadTask.speedMonitor.calculateSpeed();
                    }

                    // Upload progress is elapsed × 100 / limit, capped at 100 by sendProgress.
                    sendProgress("progress_upload", Double.valueOf((elapsed * 100 / limit)).intValue());
                    DecimalFormat format = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    format.setDecimalFormatSymbols(symbols);
                    DecimalFormat nf = new DecimalFormat("#");

                    if (Main.unit == 0) {
                        sendSpeed("speed", (int) (speed * 1000));
                        if(ticks % 5 == 0) {
                            sendText("value_txt", nf.format(speed));
                        }
                    } else if (Main.unit == 1) {
                        sendSpeed("speed", (int) (speed * 1000));
                        if(ticks % 5 == 0) {
                            sendText("value_txt", format.format(speed / 1000));
                        }
                    }
                } else {
                    // No phase is active, so the timer thread is stopped.
                    timer.cancel();
                }

            }
        }
    }

    /**
     * Posts one key/value pair to the text handler. The key selects the view, and values that are
     * null or empty are ignored there, which is why callers pass " " when they only want a
     * trigger.
     */
    public void sendText(String name, String text) {
        Message msg = textHandler.obtainMessage();
        Bundle text2 = new Bundle();
        text2.putString(name, text);
        msg.setData(text2);
        textHandler.sendMessage(msg);
    }

    /**
     * Posts one key and a visibility value to the visibility handler. The value must be the number
     * of a View visibility constant, written as text.
     */
    public void sendStatusText(String name, String text) {
        Message msg = visibilityHandler.obtainMessage();
        Bundle text2 = new Bundle();
        text2.putString(name, text);
        msg.setData(text2);
        visibilityHandler.sendMessage(msg);
    }

    /**
     * Values above 100 are clamped. Negative values pass through and the handler ignores them,
     * since it acts only on values of 0 or more.
     */
    public void sendProgress(String name, int progress) {
        Message msg = progressHandler.obtainMessage();
        Bundle bundle = new Bundle();
        if(progress > 100) {
            progress = 100;
        }
        bundle.putInt(name, progress);
        msg.setData(bundle);
        progressHandler.sendMessage(msg);
    }

    /**
     * The needle position goes to the speed handler under the given key. The handler reads only
     * "speed" and uses 0 when that key is missing.
     */
    public void sendSpeed(String name, int speed) {
        Message msg = speedHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt(name, speed);
        msg.setData(bundle);
        speedHandler.sendMessage(msg);
    }

    /**
     * Applies progress updates on the UI thread. Each key selects a drawing mode: ping draws
     * forward, download in reverse and upload statically. Keys that are absent default to -1 and
     * are skipped.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference<MainActivity> activityReference;

        public ProgressHandler(MainActivity context) {
            activityReference = new WeakReference<MainActivity>(context);
        }
        /**
         * Swaps the weak reference to a new activity instance, so that a handler which survived a
         * recreation updates the current views.
         */
        public void attach(MainActivity context) {
            activityReference.clear();
            activityReference = new WeakReference<MainActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityReference != null) {
                MainActivity activity = activityReference.get();
                if (activity != null) {
                    Bundle data = msg.getData();

                    ProgressIndicator mIndicator = (ProgressIndicator) activity.findViewById(R.id.progress_indicator);

                    int value1 = data.getInt("progress_ping", -1);
                    if (value1 >= 0 && mIndicator != null) {
                        mIndicator.setProgress(value1, ProgressIndicator.MODE_FORWARD);
                    }
                    int value2 = data.getInt("progress_download", -1);
                    if (value2 >= 0 && mIndicator != null) {
                        mIndicator.setProgress(value2, ProgressIndicator.MODE_REVERSE);
                    }
                    int value3 = data.getInt("progress_upload", -1);
                    if (value3 >= 0 && mIndicator != null) {
                        mIndicator.setProgress(value3, ProgressIndicator.MODE_STATIC);
                    }
                }
            }
        }
    }

    /**
     * Applies text updates on the UI thread. The ping, download and upload texts are rendered as
     * HTML so that their big tags take effect, while the value text is set as plain text. The
     * blink keys restart a blink animation, and the clear keys stop it.
     */
    private static class TextUpdateHandler extends Handler {
        private WeakReference<MainActivity> activityReference;

        public TextUpdateHandler(MainActivity context) {
            activityReference = new WeakReference<MainActivity>(context);
        }
        /**
         * Re-points the weak reference at the current activity instance.
         */
        public void attach(MainActivity context) {
            activityReference.clear();
            activityReference = new WeakReference<MainActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityReference != null) {
                MainActivity activity = activityReference.get();
                if (activity != null) {
                    Bundle data = msg.getData();

                    String pingTxt = data.getString("pingTxt");
                    if (pingTxt != null && pingTxt.length() > 0) {
                        TextView pingTxtView = (TextView) activity.findViewById(R.id.pingTxt);
                        if (pingTxtView != null) {
                            pingTxtView.setText(Html.fromHtml(pingTxt));
                        }
                    }

                    String downloadTxt = data.getString("downloadTxt");
                    if (downloadTxt != null && downloadTxt.length() > 0) {
                        TextView downloadTxtView = (TextView) activity.findViewById(R.id.downloadTxt);
                        if (downloadTxtView != null) {
                            downloadTxtView.setText(Html.fromHtml(downloadTxt));
                        }
                    }

                    String uploadTxt = data.getString("uploadTxt");
                    if (uploadTxt != null && uploadTxt.length() > 0) {
                        TextView uploadTxtView = (TextView) activity.findViewById(R.id.uploadTxt);
                        if (uploadTxtView != null) {
                            uploadTxtView.setText(Html.fromHtml(uploadTxt));
                        }
                    }

                    String valueTxt = data.getString("value_txt");
                    if (valueTxt != null && valueTxt.length() > 0) {
                        TextView valueTxtView = (TextView) activity.findViewById(R.id.valueTxt);
                        if (valueTxtView != null) {
                            valueTxtView.setText(valueTxt);
                        }
                    }

                    String pingBlink = data.getString("pingHeaderBlink");
                    if (pingBlink != null && pingBlink.length() > 0) {
                        TextView pingHeader = (TextView) activity.findViewById(R.id.pingHeader);
                        if (pingHeader != null) {
                            // Clearing the animation first makes a repeated blink request start
                            // over instead of stacking.
                            pingHeader.clearAnimation();
                            pingHeader.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink));
                        }
                    }

                    String downloadBlink = data.getString("downloadHeaderBlink");
                    if (downloadBlink != null && downloadBlink.length() > 0) {
                        TextView downloadHeader = (TextView) activity.findViewById(R.id.downloadHeader);
                        if (downloadHeader != null) {
                            downloadHeader.clearAnimation();
                            downloadHeader.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink));
                        }
                    }

                    String uploadBlink = data.getString("uploadHeaderBlink");
                    if (uploadBlink != null && uploadBlink.length() > 0) {
                        TextView uploadHeader = (TextView) activity.findViewById(R.id.uploadHeader);
                        if (uploadHeader != null) {
                            uploadHeader.clearAnimation();
                            uploadHeader.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink));
                        }
                    }

                    String pingClear = data.getString("pingHeaderClearAnimation");
                    if (pingClear != null && pingClear.length() > 0) {
                        TextView pingHeader = (TextView) activity.findViewById(R.id.pingHeader);
                        if (pingHeader != null) {
                            pingHeader.clearAnimation();
                        }
                    }

                    String downloadClear = data.getString("downloadHeaderClearAnimation");
                    if (downloadClear != null && downloadClear.length() > 0) {
                        TextView downloadHeader = (TextView) activity.findViewById(R.id.downloadHeader);
                        if (downloadHeader != null) {
                            downloadHeader.clearAnimation();
                        }
                    }

                    String uploadClear = data.getString("uploadHeaderClearAnimation");
                    if (uploadClear != null && uploadClear.length() > 0) {
                        TextView uploadHeader = (TextView) activity.findViewById(R.id.uploadHeader);
                        if (uploadHeader != null) {
                            uploadHeader.clearAnimation();
                        }
                    }

                    String providerRating = data.getString("providerRatingTxt");
                    if (providerRating != null && providerRating.length() > 0) {
                        TextView providerRatingTxtView = (TextView) activity.findViewById(R.id.providerRatingTxt);
                        if (providerRatingTxtView != null) {
                            providerRatingTxtView.setText(providerRating);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the speedometer needle on the UI thread. A message without "speed" sets the needle to
     * 0.
     */
    private static class SpeedNeedleHandler extends Handler {
        private WeakReference<MainActivity> activityReference;

        public SpeedNeedleHandler(MainActivity context) {
            activityReference = new WeakReference<MainActivity>(context);
        }
        /**
         * Re-points the weak reference at the current activity instance.
         */
        public void attach(MainActivity context) {
            activityReference.clear();
            activityReference = new WeakReference<MainActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityReference != null) {
                MainActivity activity = activityReference.get();
                if (activity != null) {
                    Bundle data = msg.getData();
                    int speed = data.getInt("speed", 0);
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if (indicator != null) {

                        indicator.setNeedlePosition(speed);
                    }
                }
            }
        }
    }

    /**
     * Applies visibility changes on the UI thread. Every value is parsed with Integer.valueOf, so
     * senders pass 0, 4 or 8 (VISIBLE, INVISIBLE, GONE) as text. Only the keys checked below have
     * an effect.
     */
    private static class TextVisibilityHandler extends Handler {
        private WeakReference<MainActivity> activityReference;

        public TextVisibilityHandler(MainActivity context) {
            activityReference = new WeakReference<MainActivity>(context);
        }
        /**
         * Re-points the weak reference at the current activity instance.
         */
        public void attach(MainActivity context) {
            activityReference.clear();
            activityReference = new WeakReference<MainActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityReference != null) {
                MainActivity activity = activityReference.get();
                if (activity != null) {
                    Bundle data = msg.getData();

                    String pingTxt = data.getString("pingTxt");
                    if (pingTxt != null && pingTxt.length() > 0) {
                        TextView pingTxtView = (TextView) activity.findViewById(R.id.pingTxt);
                        if (pingTxtView != null) {
                            pingTxtView.setVisibility(Integer.valueOf(pingTxt));
                        }
                    }

                    String downloadTxt = data.getString("downloadTxt");
                    if (downloadTxt != null && downloadTxt.length() > 0) {
                        TextView downloadTxtView = (TextView) activity.findViewById(R.id.downloadTxt);
                        if (downloadTxtView != null) {
                            downloadTxtView.setVisibility(Integer.valueOf(downloadTxt));
                        }
                    }

                    String uploadTxt = data.getString("uploadTxt");
                    if (uploadTxt != null && uploadTxt.length() > 0) {
                        TextView uploadTxtView = (TextView) activity.findViewById(R.id.uploadTxt);
                        if (uploadTxtView != null) {
                            uploadTxtView.setVisibility(Integer.valueOf(uploadTxt));
                        }
                    }

                    String speedInfo = data.getString("speedInfo");
                    if (speedInfo != null && speedInfo.length() > 0) {
                        RelativeLayout speedInfoView = (RelativeLayout) activity.findViewById(R.id.speedInfo);
                        if (speedInfoView != null) {
                            speedInfoView.setVisibility(Integer.valueOf(speedInfo));
                        }
                    }

                    String speedIndicator = data.getString("speed_indicator");
                    if (speedIndicator != null && speedIndicator.length() > 0) {
                        SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                        if (indicator != null) {

                            indicator.setVisibility(Integer.valueOf(speedIndicator));
                        }
                    }

                    String progressInfo = data.getString("progressIndicatorLayout");
                    if (progressInfo != null && progressInfo.length() > 0) {
                        RelativeLayout indicatorLayout = (RelativeLayout) activity.findViewById(R.id.progressIndicatorLayout);
                        if (indicatorLayout != null) {

                            indicatorLayout.setVisibility(Integer.valueOf(progressInfo));
                        }
                    }

                    String providerRating = data.getString("rateProviderLayout");
                    if (providerRating != null && providerRating.length() > 0) {
                        RelativeLayout indicatorLayout = (RelativeLayout) activity.findViewById(R.id.rateProviderLayout);
                        if (indicatorLayout != null) {

                            indicatorLayout.setVisibility(Integer.valueOf(providerRating));
                        }
                    }

                    String beforeTest = data.getString("beforeTestLayout");
                    if (beforeTest != null && beforeTest.length() > 0) {
                        RelativeLayout indicatorLayout = (RelativeLayout) activity.findViewById(R.id.beforeTestLayout);
                        if (indicatorLayout != null) {
                            indicatorLayout.setVisibility(Integer.valueOf(beforeTest));
                        }
                    }

                    String restartButton = data.getString("restartButton");
                    if (restartButton != null && restartButton.length() > 0) {
                        Button antButton = (Button) activity.findViewById(R.id.restartButton);
                        if (antButton != null) {
                            antButton.setVisibility(Integer.valueOf(restartButton));
                        }
                    }

                    String valueTxt = data.getString("value_txt");
                    if (valueTxt != null && valueTxt.length() > 0) {
                        TextView valueText = (TextView) activity.findViewById(R.id.valueTxt);
                        if (valueText != null) {
                            valueText.setVisibility(Integer.valueOf(valueTxt));
                        }
                    }
                }
            }
        }
    }

    /**
     * Periodic signal sampler. Each tick it records CPU usage during a test, grades the wifi
     * signal, reads the cellular signal level and stores the grade for the current connection in
     * signalQuality. It cancels itself once the activity is gone or out of the foreground.
     */
    private static class SignalTimer {
        Timer timer;
        WifiManager ifManager;

        private final WeakReference<MainActivity> activityReference;

        public SignalTimer(int startDelayMillis, int intervalMillis, MainActivity context) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new SignalPollTask(), startDelayMillis, intervalMillis);
            activityReference = new WeakReference<MainActivity>(context);
            if (activityReference != null) {
                MainActivity activity = activityReference.get();
                if (activity != null) {
                    // The wifi manager is taken from the application context, and only if the
                    // activity still exists when the timer is built.
                    ifManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                }
            }
        }

        private class SignalPollTask extends TimerTask {
            public void run() {
                if (activityReference != null) {
                    MainActivity activity = activityReference.get();
                    if (activity != null) {
                        int quality = 0;
                        int level;
                        int wifiQuality = -1;

                        // CPU usage as a whole percent. During a test it adds to the sum and the
                        // sample count that collectDeviceInfo averages.
                        int cpu = Math.round(NetworkInfoCollector.getCpuUsage()*100);
                        if(testRunning) {
                            MainActivity.maxCpuSum = maxCpuSum+cpu;
                            MainActivity.maxCpuAttempts = maxCpuAttempts+1;
                        }

                        if(ifManager != null && ifManager.isWifiEnabled()) {
                            WifiInfo info =
                                    ifManager.getConnectionInfo();
                            if(info != null) {
                                // Stays -1 when wifi is off or no connection info is available,
                                // and that leaves the wifi grade at 0.
                                wifiQuality = NetworkInfoCollector.getWifiSignal(activity.getApplicationContext(), info, 1, null);
                            }
                        }

                        // Without a phone-state listener the cellular level is 0.
                        if(Main.signalListener != null) {
                            int signalPercent = NetworkInfoCollector.getSignalPercent(Main.signalListener.signalAsuLevel, MyBroadbandApp.getAppContext());

                            // levels above 5 are capped, negative ones count as no signal
                            level = Main.signalListener.signalLevel > 5 ? 5 : 0;
                            if (Main.signalListener.signalLevel >= 0 && Main.signalListener.signalLevel <= 5) {
                                level = Main.signalListener.signalLevel;
                                // A GSM level of 4 is promoted to 5 when the ASU-based
                                // percentage is at least 40.
                                if (Main.signalListener.signalLevel == 4 && signalPercent >= 40) {
                                    level = 5;
                                }
                            }
                        } else {
                            level = 0;
                        }
                        // Wifi quality is graded below 50 as 1, from 50 to 79 as 2, and 80 or more
                        // as 3. For example, 65 gives grade 2.
                        if(wifiQuality>=0) {

                            if (wifiQuality < 50) {
                                quality = 1;
                            } else if (wifiQuality < 80) {
                                quality = 2;
                            } else {
                                quality = 3;
                            }
                        }

                        // The grade is updated only while online. Connection types 2 and 3 take
                        // the cellular level and every other type takes the wifi grade. Offline,
                        // the previous value stays.
                        if (NetworkHelper.isOnline(MyBroadbandApp.getAppContext())) {
                            int conn = NetworkHelper.getConnectionType(MyBroadbandApp.getAppContext());
                            if(conn != 3 && conn != 2) {
                                signalQuality = quality;
                            } else {
                                signalQuality = level;
                            }
                        }

                        // Returning keeps the timer alive. Reaching the end of the method, because
                        // the activity is gone or in the background, cancels it.
                        if(inForeground) {
                            return;
                        }
                    }
                }
                timer.cancel();
            }
        }
    }

    /**
     * Chooses up to three latency servers from the shared list. Entries excluded by isUpload and
     * entries in STATE_IDLE are skipped, entries with a probe URL and port already chosen are
     * skipped, and an entry must be reachable in the current latency mode. When useSocketsLatency
     * is -1, no entry qualifies and the list is empty.
     */
    private ArrayList<ServerTarget> pickServers() {
        ArrayList<ServerTarget> servers = new ArrayList<ServerTarget>();

        for (int i = 0; i < serverList.size(); i++) {
            ServerTarget server = serverList.get(i);
            if(servers.size() < 3 && !isServerDuplicate(servers, server) && !server.isUpload() && server.getState() != ServerTarget.STATE_IDLE
                    && (server.isSocketReachable() && useSocketsLatency == 1 || server.isHttpReachable() && useSocketsLatency == 0)) {
                servers.add(server);
            }
        }

        return servers;
    }

    /**
     * Offline variant of the server setup. It fills serverList from the saved server results, but
     * only when at least one of them is selected. Latency hosts are added as returned, while
     * download and upload hosts are re-created with their role state and an already-listed flag.
     */
    private void loadServerList() {
        ArrayList<ServerTarget> latList = new ArrayList<ServerTarget>();
        ArrayList<ServerTarget> dwList = new ArrayList<ServerTarget>();
        ArrayList<ServerTarget> upList = new ArrayList<ServerTarget>();

        if(Main.results != null && SpeedTestApi.anySelected(Main.results)) {

            latList = ServerList.findHosts(Main.autoTestServer, ServerList.MODE_PROBE);
            dwList = ServerList.findHosts(Main.autoTestServer, ServerList.MODE_SIMPLE);
            upList = ServerList.findHosts(Main.autoTestServer, ServerList.MODE_FULL);
        }

        for(int i = 0; i < latList.size(); i++) {
            serverList.add(latList.get(i));
        }

        for(int i =0; i < dwList.size();  i++) {
            // A new address is built from each result's URL and port, so the entry added to the
            // list is a new object in the role state.
            ServerAddress tester = new ServerAddress(dwList.get(i).getUrl(), dwList.get(i).getPort());
            if(!isServerListed(tester, ServerTarget.STATE_TESTING)) {
                serverList.add(new ServerTarget(tester, ServerTarget.STATE_TESTING, false));
            } else {
                serverList.add(new ServerTarget(tester, ServerTarget.STATE_TESTING, true));
            }
        }

        for(int i = 0; i < upList.size();  i++) {
            ServerAddress tester = new ServerAddress(upList.get(i).getUrl(), upList.get(i).getPort());
            if(!isServerListed(tester, ServerTarget.STATE_DONE)) {
                serverList.add(new ServerTarget(tester, ServerTarget.STATE_DONE, false));
            } else {
                serverList.add(new ServerTarget(tester, ServerTarget.STATE_DONE, true));
            }
        }
    }

    /**
     * True once no probe reports running. An empty list counts as done at once.
     */
    private boolean allPingWorkersDone(List<ServerLatencyTask> workers) {
        boolean threadResult = true;

        for (int i = 0; i < workers.size(); i++) {
            if(workers.get(i).running) {
                threadResult = false;
            }
        }

        return threadResult;
    }

    /**
     * True once none of the user-server pingers reports running. An empty list counts as done.
     */
    private boolean allUserServersDone(List<ServerPinger> workers) {
        boolean threadResult = true;

        for (int i = 0; i < workers.size(); i++) {
            if(workers.get(i).running) {
                threadResult = false;
            }
        }

        return threadResult;
    }

    /**
     * True once no download worker reports running. It is polled every 100 ms by the download
     * phase.
     */
    private boolean allDownloadsDone(List<DownloadTask> workers) {
        boolean threadResult = true;

        for (int i = 0; i < workers.size(); i++) {
            if(workers.get(i).running) {
                threadResult = false;
            }
        }

        return threadResult;
    }

    /**
     * True once no upload worker reports running. It is polled every 100 ms by the upload phase.
     */
    private boolean allUploadsDone(List<UploadTask> workers) {
        boolean threadResult = true;

        for (int i = 0; i < workers.size(); i++) {
            if(workers.get(i).running) {
                threadResult = false;
            }
        }

        return threadResult;
    }

    /**
     * Checks whether serverList already has an entry whose URL equals the host and whose port and
     * state match. The first match ends the search.
     */
    private boolean isServerListed(ServerAddress tester, int type) {
        boolean uploadTesterIsListed = false;

        for (int i = 0; i < serverList.size(); i++) {
            if (serverList.get(i).getUrl()
                    .equals(tester.getHost())
                    && serverList.get(i).getPort() == tester.getPort() && serverList.get(i).getState() == type) {
                uploadTesterIsListed = true;
                break;
            }
        }
        return uploadTesterIsListed;
    }

    /**
     * Unlike isServerListed, this compares probe URL and port only and ignores the state, so the
     * same host in two roles counts as one latency server.
     */
    private boolean isServerDuplicate(ArrayList<ServerTarget> servers, ServerTarget tester) {
        boolean uploadTesterIsListed = false;

        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).getProbeUrl()
                    .equals(tester.getProbeUrl()) && servers.get(i).getPort() == tester.getPort()) {
                uploadTesterIsListed = true;
                break;
            }
        }
        return uploadTesterIsListed;
    }

    /**
     * Resets all per-test state, switches the screen into test mode, starts the animation timer
     * and then launches the ping phase, which chains into download and upload. It must run after a
     * successful ServerSelectTask, since the phases read serverList and the useSockets* modes.
     */
    private void startTest(String arg) {
        testRunning = true;
        maxCpuStart = Math.round(NetworkInfoCollector.getCpuUsage()*100);

        // The chained assignment zeroes the end sample, the sum and the count together, so the CPU
        // average covers only this test.
        maxCpuEnd = maxCpuSum = maxCpuAttempts = 0;


        // "8" is GONE.
        sendStatusText("startButton", "8");
        sendStatusText("restartButton", "8");
        // "0" is VISIBLE: the value text is shown during the test.
        sendStatusText("value_txt", "0");
        sendText("pingTxt", " ");
        sendText("downloadTxt", " ");
        sendText("uploadTxt", " ");
        // The time limits are static, shared by all workers of a phase, and set again at every
        // start.
        DownloadTask.timeLimit=9000;
        DownloadTask.timeoutFactor=9;
        UploadTask.timeLimitMs = 9000;
        UploadTask.sampleCount=9;

        downloadKbps = -1;
        uploadKbps = -1;
        pingMillis = -1;
        downloadSize = -1;
        uploadSize = -1;
        downloadDone = false;
        uploadDone = false;
        pingDone = false;

        startTimestamp = System.currentTimeMillis()/1000;
        uploadAttempts = downloadAttempts = 0;

        providerId = -1;
        providerName = "";
        serverName = "";

        sendProgress("progress_upload", 0);

        // The cancel flags are static and are cleared before any phase starts. Otherwise a phase
        // cancelled in an earlier run would end at once.
        DownloadTask.cancelled = false;
        UploadTask.stopFlag = false;
        LatencyTask.cancelled = false;

        // The connection type, SIM state and country are captured once, so the workers and the
        // saved result all use the values from the start of the test.
        connectionType = NetworkHelper.getConnectionType(getApplicationContext());
        simState = NetworkHelper.getSimState(getApplicationContext());
        deviceCountry = NetworkHelper.getDeviceCountry(getApplicationContext());

        ((MyBroadbandApp) getApplication())
                .getTracker(MyBroadbandApp.TrackerType.APP_TRACKER)
                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("t_begin").build());

        // The constant is turned into text with + "" because the visibility handler parses
        // strings.
        sendStatusText("speedInfo", RelativeLayout.VISIBLE + "");
        sendStatusText("progressIndicatorLayout", RelativeLayout.VISIBLE + "");
        sendStatusText("rateProviderLayout", RelativeLayout.INVISIBLE + "");
        sendStatusText("beforeTestLayout", RelativeLayout.GONE + "");

        // The timer interval comes from preferences, with the first tick after 100 ms. It starts
        // before the ping thread so that progress shows from the start.
        speedTimer = new SpeedUpdateTimer(100, AppPrefs.getAnimationDelay(getApplicationContext()), this);
        runPingTest(arg);
    }

    /**
     * Finishes a complete test: it collects fresh device details, then asks for a location on the
     * main thread. Whether or not a location arrives, it records how long locating took, saves the
     * result locally and uploads it through ProviderLookupTask.
     */
    private void runSpeedTest(final int ping, final int download, final int upload, final int connType, final String country) {
        collectDeviceInfo();

        boolean permissionsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        final boolean permissionsGrantedFinal = permissionsGranted;
        // Start time used to measure how long locating takes.
        final long t = System.currentTimeMillis();
        // The location request is posted to the main looper because this method is called from the
        // upload worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                LocationFinder finder = new LocationFinder(permissionsGrantedFinal);
                finder.locate(MainActivity.this, new LocationFinder.LocationCallback() {
                    @Override
                    public void onLocation(double lat, double lon, float acc, long loc, int p, boolean network, int bearing) {
                        latitude = lat;
                        longitude = lon;
                        accuracy = acc;
                        ageMillis = loc;
                        provider = p;
                        lastTestTime = System.currentTimeMillis();

                        // Milliseconds from the request to the callback. It is stored in
                        // paramsJson together with the location age.
                        testTime = lastTestTime - t;

                        if (paramsJson != null) {
                            try {
                                paramsJson.put("36", testTime);
                                paramsJson.put("37", ageMillis);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Saving comes before the upload. The upload task reads the location
                        // fields that were just assigned.
                        saveResult(ping, download, upload, connType, country);

                        new ProviderLookupTask(MainActivity.this,
                                NetworkInfoCollector.getCountryCode(getApplicationContext()),
                                longitude, latitude, accuracy, provider, ping, download, upload, downloadSize, uploadSize,
                                useSocketsLatency == 0 && useSocketsDownload == 0 && useSocketsUpload == 0, (downloadAttempts + uploadAttempts),
                                paramsJson.toString()).execute(new Void[]{null});
                    }

                    // Without a fix, the coordinates are reset to the out-of-range values 91 and
                    // 181 and the result is still saved and sent.
                    @Override
                    public void onNoLocation() {
                        latitude = 91.0d;
                        longitude = 181.0d;
                        accuracy = 0.0d;
                        ageMillis = 0.0d;
                        provider = 0;
                        lastTestTime = System.currentTimeMillis();

                        testTime = lastTestTime - t;

                        if (paramsJson != null) {
                            try {
                                paramsJson.put("36", testTime);
                                paramsJson.put("37", ageMillis);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        saveResult(ping, download, upload, connType, country);

                        new ProviderLookupTask(MainActivity.this,
                                NetworkInfoCollector.getCountryCode(getApplicationContext()),
                                longitude, latitude, accuracy, provider, ping, download, upload, downloadSize, uploadSize,
                                useSocketsLatency == 0 && useSocketsDownload == 0 && useSocketsUpload == 0, (downloadAttempts + uploadAttempts),
                                paramsJson.toString()).execute(new Void[]{null});
                    }
                });
            }
        });


    }

    /**
     * Writes one row to the local results database, but only when ping, download and upload were
     * all measured. The date is formatted as dd.MM.yy HH:mm in the default locale.
     */
    private void saveResult(int ping, int download, int upload, int connType, String country) {

        if (downloadKbps != -1 && uploadKbps != -1 && pingMillis != -1) {

            Calendar mCalendar = Calendar.getInstance();

            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
            String date = df.format(mCalendar.getTime());
            // The connection code packs the signal grade into the tens digit: connection type 3
            // with grade 2 is stored as 23.
            int dbConnection = connType + (signalQuality*10);

            // A new database helper is opened for each save and closed right after. onDestroy
            // closes the last one again if it is set.
            db = new ResultsDatabase(getApplicationContext());
            db.open();
            db.insert(
                    Integer.valueOf(download).toString(),
                    Integer.valueOf(upload).toString(),
                    Integer.valueOf(ping).toString(),
                    date, country,
                    Integer.valueOf(dbConnection).toString(),
                    Double.valueOf(latitude).toString(),
                    Double.valueOf(longitude).toString());
            db.close();
        }

    }

    /**
     * Runs the latency phase on a new thread. The latency task runs synchronously, and the thread
     * then waits while it is running or its progress is at least 5, up to the latency time limit.
     * A phase that was not cancelled records its result and, if the test is still running, starts
     * the download phase.
     */
    private void runPingTest(final String args) {
        Runnable pingRunnable = new Runnable() {
            @Override
            public void run() {
                long t1 = System.currentTimeMillis();
                // Starts the ping header blinking and stops any blink on the other two headers.
                sendText("pingHeaderBlink", " ");
                sendText("downloadHeaderClearAnimation", " ");
                sendText("uploadHeaderClearAnimation", " ");

                // The servers come from pickServers, so an empty list is passed when no transport
                // is available for latency.
                LatencyTask ping = new LatencyTask(useSocketsLatency, pickServers(), connectionType, getApplicationContext());

                // run() is called directly, not started on a thread, so it executes on this phase
                // thread.
                ping.run();

                while ((ping.running || LatencyTask.monitor.getProgress() >= 5.0)
                        && System.currentTimeMillis() - t1 < LatencyTask.timeLimit) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // If the phase was cancelled, nothing is recorded and the chain stops, so download
                // and upload never start.
                if(!LatencyTask.cancelled) {
                    // A latency above 0 is shown and stored. Otherwise 0 is stored when a
                    // transport existed, or -1 with a dash when none did, and -1 later keeps the
                    // result from being saved or uploaded.
                    if (LatencyTask.monitor.getLatency() > 0) {
                        pingDone = true;
                        sendProgress("progress_ping", 100);
                        ((MyBroadbandApp) getApplication())
                                .getTracker(MyBroadbandApp.TrackerType.APP_TRACKER)
                                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("t_ping").setValue(useSocketsLatency).build());
                        sendText("pingTxt", "<big>" + Long.valueOf(LatencyTask.monitor.getLatency()).toString() + "</big>" + getResources().getString(R.string.msTxt));
                        pingMillis = (int) LatencyTask.monitor.getLatency();
                    } else {
                        pingDone = true;
                        sendProgress("progress_ping", 100);
                        ((MyBroadbandApp) getApplication())
                                .getTracker(MyBroadbandApp.TrackerType.APP_TRACKER)
                                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("t_ping_err").setValue(useSocketsLatency).build());
                        if (useSocketsLatency != -1) {
                            sendText("pingTxt", "<big>0</big>");
                            pingMillis = 0;
                        } else {
                            sendText("pingTxt", "<big>-</big>");
                            pingMillis = -1;
                        }
                    }

                    // Marks the latency monitor as finished.
                    LatencyTask.monitor.setCancelled(true);

                    if(testRunning) {
                        runDownloadTest(args);
                    }
                }
            }
        };

        Thread pingThread = new Thread(pingRunnable);
        pingThread.start();
    }

    /**
     * Runs the download phase on a new thread. It starts up to DownloadTask.maxRounds workers
     * against the download-role servers, waits until all finish or the phase reports it should
     * stop, then records speed and bytes and starts the upload phase if the test is still running.
     */
    private void runDownloadTest(final String args) {
        Runnable downloadRunnable = new Runnable() {
            @Override
            public void run() {
                sendText("pingHeaderClearAnimation", " ");
                sendText("downloadHeaderBlink", " ");
                sendText("uploadHeaderClearAnimation", " ");
                sendStatusText("speed_indicator", RelativeLayout.VISIBLE+"");
                sendProgress("progress_download", 0);

                // One worker per round. Rounds without a usable server are skipped.
                int listSize = DownloadTask.maxRounds;

                List<DownloadTask> downloadList = new ArrayList<DownloadTask>();
                List<Thread> threadList = new ArrayList<Thread>();

                for (int i = 0; i < listSize; i++) {
                    // Round i gets the i-th valid server, or a random one once i passes the number
                    // of valid servers.
                    ServerTarget firstServer = selectServer(ServerTarget.STATE_TESTING, i, useSocketsDownload);

                    if(firstServer != null && !TextUtils.isEmpty(firstServer.getUrl())) {
                        String url = firstServer.getUrl();
                        String number = Integer.valueOf(i+1).toString();

                        // The number appended to the URL runs from 1 to maxRounds, so every round
                        // requests a distinct URL. The round gets a copy, so the listed server
                        // keeps its URL for the rounds that pick it again.
                        url = url + "?nocache=" + number;
                        firstServer = new ServerTarget(new ServerAddress(url, firstServer.getPort()), firstServer.getState(), false);

                        // Counted only for workers actually created. The sum of both phases is
                        // sent with the result.
                        downloadAttempts++;
                        DownloadTask downToTest = new DownloadTask(useSocketsDownload, firstServer, i + 1, connectionType, getApplicationContext(), false);
                        downloadList.add(downToTest);
                        threadList.add(new Thread(downloadList.get(downloadList.size() - 1)));
                    }
                }

                for (int i = 0; i < threadList.size(); i++) {
                    if (threadList.get(i) != null) {
                        threadList.get(i).start();
                    }
                }

                // There is no fixed deadline here. The loop ends when every worker stops or
                // shouldContinue turns false.
                while (!allDownloadsDone(downloadList)) {
                    if(DownloadTask.shouldContinue()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }

                // Results are recorded only when the phase was not cancelled. A cancelled phase
                // ends the chain here.
                if(!DownloadTask.cancelled) {
                    sendProgress("progress_download", 100);

                    DecimalFormat format = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    format.setDecimalFormatSymbols(symbols);
                    DecimalFormat nf = new DecimalFormat("#");
                    double mbpsDownload = DownloadTask.speedMonitor.getCurrentSpeed();

                    // Success is judged by bytes received, not by the speed value. With 0 bytes,
                    // the result is 0 when a transport existed, or -1 and a dash when none did.
                    if (DownloadTask.getBytesDownloaded() > 0) {

                        downloadKbps = Double.valueOf(mbpsDownload).intValue();

                        downloadDone = true;

                        if (Main.unit == 0) {
                            // Unit 0 shows whole kbps and unit 1 shows Mbps with two decimals:
                            // 15432.7 becomes "15433" or "15.43".
                            sendText("downloadTxt", "<big>" + nf.format(mbpsDownload) + "</big>" + getResources().getString(R.string.kbpsTxt));
                        } else if (Main.unit == 1) {
                            sendText("downloadTxt", "<big>" + format.format(mbpsDownload / 1000) + "</big>" + getResources().getString(R.string.mbpsTxt));
                        }

                        ((MyBroadbandApp) getApplication())
                                .getTracker(MyBroadbandApp.TrackerType.APP_TRACKER)
                                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("t_download").setValue(useSocketsDownload).build());

                    } else {
                        downloadDone = true;
                        ((MyBroadbandApp) getApplication())
                                .getTracker(MyBroadbandApp.TrackerType.APP_TRACKER)
                                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("t_download_err").setValue(useSocketsDownload).build());

                        if (useSocketsDownload != -1) {
                            sendText("downloadTxt", "<big>0</big>");
                            downloadKbps = 0;
                        } else {
                            sendText("downloadTxt", "<big>-</big>");
                            downloadKbps = -1;
                        }

                    }
                    // The byte count is stored whether or not the download succeeded.
                    downloadSize = DownloadTask.getBytesDownloaded();

                    // Marks the download monitor as finished.
                    DownloadTask.speedMonitor.setCancelled(true);

                    if(testRunning) {
                        runUploadTest(args);
                    }
                }
            }
        };

        Thread downloadThread = new Thread(downloadRunnable);
        downloadThread.start();
    }

    /**
     * Runs the upload phase on a new thread in the same way as the download phase. Workers take
     * the upload-role servers, and round indexes here start at 0. When it completes, it records
     * speed and bytes, pauses 100 ms and finishes the test if it is still running.
     */
    private void runUploadTest(final String args) {
        Runnable uploadRunnable = new Runnable() {
            @Override
            public void run() {
                sendText("pingHeaderClearAnimation", " ");
                sendText("downloadHeaderClearAnimation", " ");
                sendText("uploadHeaderBlink", " ");
                sendProgress("progress_upload", 0);

                int listSize = UploadTask.maxRounds;

                List<UploadTask> uploadList = new ArrayList<UploadTask>();
                List<Thread> threadList = new ArrayList<Thread>();

                for (int i = 0; i < listSize; i++) {
                    // The same selection rule as the download phase, applied to STATE_DONE servers
                    // with the upload mode.
                    ServerTarget firstServer = selectServer(ServerTarget.STATE_DONE, i, useSocketsUpload);

                    if (firstServer != null && !TextUtils.isEmpty(firstServer.getUrl())) {
                        uploadAttempts++;
                        UploadTask upToTest = new UploadTask(useSocketsUpload, firstServer, i, connectionType, getApplicationContext(), 0, false);
                        uploadList.add(upToTest);
                        threadList.add(new Thread(uploadList.get(uploadList.size() - 1)));
                    }
                }

                for (int i = 0; i < threadList.size(); i++) {
                    if (threadList.get(i) != null) {
                        threadList.get(i).start();
                    }
                }

                if(MyBroadbandApp.debugLogging)Log.e("socket upload", "socket MAIN upload time diff: " + UploadTask.speedMonitor.getElapsedMs());
                if(MyBroadbandApp.debugLogging)Log.e("socket upload", "socket MAIN upload tests finished: " + allUploadsDone(uploadList));
                // Waits until no upload worker is running, or until the phase reports that it
                // should stop.
                while (!allUploadsDone(uploadList)) {
                    if(UploadTask.shouldContinue()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                if(MyBroadbandApp.debugLogging)Log.e("socket upload", "socket upload MAIN finished");

                // A stopped upload records nothing and never reaches finishTest.
                if(!UploadTask.stopFlag) {
                    // Upload progress is reset to 0 on completion, not set to 100.
                    sendProgress("progress_upload", 0);

                    DecimalFormat format = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    format.setDecimalFormatSymbols(symbols);
                    DecimalFormat nf = new DecimalFormat("#");
                    double mbpsUpload = UploadTask.speedMonitor.calculateSpeed();
                    // The speed is stored before the byte check. The failure branch below
                    // overwrites it with 0 or -1.
                    uploadKbps = Double.valueOf(mbpsUpload).intValue();

                    // Success is judged by bytes sent. The failure handling matches the download
                    // phase.
                    if (UploadTask.getBytesSent() > 0) {

                        uploadDone = true;
                        if (Main.unit == 0) {
                            sendText("uploadTxt", "<big>" + nf.format(mbpsUpload) + "</big>" + getResources().getString(R.string.kbpsTxt));
                        } else if (Main.unit == 1) {
                            sendText("uploadTxt", "<big>" + format.format(mbpsUpload / 1000) + "</big>" + getResources().getString(R.string.mbpsTxt));
                        }

                        ((MyBroadbandApp) getApplication())
                                .getTracker(MyBroadbandApp.TrackerType.APP_TRACKER)
                                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("t_upload").setValue(useSocketsUpload).build());

                    } else {
                        uploadDone = true;

                        ((MyBroadbandApp) getApplication())
                                .getTracker(MyBroadbandApp.TrackerType.APP_TRACKER)
                                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("t_upload_err").setValue(useSocketsUpload).build());

                        if (useSocketsUpload != -1) {
                            sendText("uploadTxt", "<big>0</big>");
                            uploadKbps = 0;
                        } else {
                            sendText("uploadTxt", "<big>-</big>");
                            uploadKbps = -1;
                        }

                    }
                    // The byte count is stored whether or not the upload succeeded.
                    uploadSize = UploadTask.getBytesSent();

                    // Marks the upload monitor as stopped.
                    UploadTask.speedMonitor.setStopped(true);

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if(testRunning) {
                        finishTest(args);
                    }
                }
            }
        };

        Thread uploadThread = new Thread(uploadRunnable);
        uploadThread.start();
    }

    /**
     * Ends a test. A fully measured result is passed to runSpeedTest for saving and upload, and
     * that work continues on the main thread after this method returns. The test is then marked as
     * over, the socket packets are released and the screen returns to its idle layout.
     */
    private void finishTest(final String args) {
        // Any -1 left by a failed phase keeps the result from being saved or uploaded.
        if (downloadKbps != -1 && uploadKbps != -1 && pingMillis != -1) {
            runSpeedTest(pingMillis, downloadKbps, uploadKbps, connectionType, deviceCountry);
        }

        testRunning = false;
        // Releases the packets that ServerSelectTask built lazily. The next selection builds them
        // again.
        MyBroadbandApp.clearSocketPackets();

        sendText("pingHeaderClearAnimation", " ");
        sendText("downloadHeaderClearAnimation", " ");
        sendText("uploadHeaderClearAnimation", " ");
        sendProgress("progress_upload", 0);
        sendSpeed("speed", 0);
        sendText("value_txt", "0");
        // The value text is hidden (8), the restart button shown (0) and the speedometer made
        // invisible (4).
        sendStatusText("value_txt", "8");

        sendStatusText("restartButton", "0");
        sendStatusText("speed_indicator", "4");

        ((MyBroadbandApp) getApplication())
                .getTracker(MyBroadbandApp.TrackerType.APP_TRACKER)
                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("t_end").build());
    }

    /**
     * Returns a server for one round of a phase. It keeps the servers in the given role state that
     * are reachable in the preferred mode. A mode of -1 matches nothing, so an empty ServerTarget
     * is returned and callers skip it because its URL is empty. For example, with two valid
     * servers and four rounds, rounds 0 and 1 get them in order and rounds 2 and 3 get random
     * picks.
     */
    private ServerTarget selectServer(int state, int selection, int preferredOption) {
        List<ServerTarget> validServers = new ArrayList<ServerTarget>();

        for(int j=0; j < serverList.size(); j++) {
            ServerTarget server = serverList.get(j);
            if(server.getState()==state) {
                if (server.isSocketReachable() && preferredOption == 1) {
                    validServers.add(server);
                } else if (server.isHttpReachable() && preferredOption == 0) {
                    validServers.add(server);
                }
            }
        }

        ServerTarget download = new ServerTarget();
        if(validServers.size() > 0) {
            download = (selection < validServers.size())?validServers.get(selection):validServers.get(new Random().nextInt(validServers.size()));
        }

        // The server's display name is recorded only once per test, from the first round that
        // finds a matching host and port in Main.results.
        if(TextUtils.isEmpty(serverName) && Main.results != null && !TextUtils.isEmpty(download.getUrl())) {

            for(int i = 0; i < Main.results.size(); i++) {
                if(Main.results.get(i).getServer().getHost().equals(download.getUrl()) && Main.results.get(i).getServer().getPort() == download.getPort()) {
                    serverName = Main.results.get(i).getName();
                    break;
                }

            }

        }


        return download;
    }

    /**
     * Handles a start press. When online, it runs server selection and, on result 1, starts the
     * test if the screen is still in the foreground. Otherwise it shows a toast. Each outcome
     * sends its own analytics event.
     */
    private void onStartClicked() {
        ((MyBroadbandApp) getApplication())
                .getTracker(MyBroadbandApp.TrackerType.APP_TRACKER)
                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("i_start").build());

        //first we test if user is connected to the internet
        if (NetworkHelper.isOnline(getApplicationContext())) {
            new ServerSelectTask(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    // The result is an Integer, so equals(1) compares it with the boxed 1. A null
                    // or 0 result counts as no usable server.
                    if(result==null || !result.equals(1)) {
                        ((MyBroadbandApp) getApplication())
                                .getTracker(MyBroadbandApp.TrackerType.APP_TRACKER)
                                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("conn_err_server").build());
                        showToast(getResources().getString(R.string.brakPolaczeniaSerwerTxt));
                    } else {
                        if(inForeground) startTest(result.toString());
                    }
                }
            }, this).execute(new Void[0]);

        } else {
            //if not connected, show warning
            ((MyBroadbandApp) getApplication())
                    .getTracker(MyBroadbandApp.TrackerType.APP_TRACKER)
                    .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setAction("conn_err_device").build());
            showToast(getResources().getString(R.string.brakPolaczeniaTxt));
        }
    }

    /**
     * Shows a short message at the bottom of the screen using the app's custom toast layout
     * instead of the default one.
     */
    private void showToast(CharSequence text) {
        View layout = getLayoutInflater().inflate(R.layout.custom_toast_layout,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView textView = (TextView) layout.findViewById(R.id.toastText);
        textView.setText(text);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Receives the outcome of ServerSelectTask on the UI thread.
     */
    public interface ResultCallback {
        public void onResult(Object result);
    }

    /**
     * Replaces paramsJson with a fresh object holding SIM and network operator data, wifi details,
     * device model, traffic, cell information, signal values, app version, IP, OS, roaming and
     * memory data, the CPU statistics and the server names. The location callbacks add to this
     * same object later.
     */
    private void collectDeviceInfo() {

        cellIndex = 0;
        cellCount = 0;
        // The end-of-test CPU sample is taken here, since this runs right after the test finishes.
        maxCpuEnd = Math.round(NetworkInfoCollector.getCpuUsage()*100);

        paramsJson = new JSONObject();
        NetworkInfoCollector.putDeviceId(MainActivity.this, paramsJson);
        NetworkInfoCollector.putSubscriberId(MainActivity.this, paramsJson);
        NetworkInfoCollector.putSimOperatorName(MainActivity.this, paramsJson);
        NetworkInfoCollector.putSimOperator(MainActivity.this, paramsJson);
        NetworkInfoCollector.putSimCountryIso(MainActivity.this, paramsJson);
        NetworkInfoCollector.putNetworkOperatorName(MainActivity.this, paramsJson);
        NetworkInfoCollector.putNetworkOperator(MainActivity.this, paramsJson);
        NetworkInfoCollector.putNetworkCountryIso(MainActivity.this, paramsJson);

        WifiManager mgr =  (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if(mgr != null && mgr.isWifiEnabled()) {
            WifiInfo info =
                    mgr.getConnectionInfo();
            if(info != null) {
                // The wifi collector is called three times, with modes 0, 1 and 2, and each call
                // writes into the same object.
                NetworkInfoCollector.getWifiSignal(this, info, 0, paramsJson);
                NetworkInfoCollector.getWifiSignal(this, info, 1, paramsJson);
                NetworkInfoCollector.getWifiSignal(this, info, 2, paramsJson);
            }
        }

        NetworkInfoCollector.putStringOrEmpty(Build.MANUFACTURER, paramsJson, "22");
        NetworkInfoCollector.putStringOrEmpty(Build.MODEL, paramsJson, "23");
        NetworkInfoCollector.putTrafficStats(paramsJson);
        NetworkInfoCollector.putCellLocation(this, paramsJson, cellIndex, cellCount);
        NetworkInfoCollector.putNeighboringCells(this, paramsJson, cellIndex, cellCount);
        NetworkInfoCollector.putCellSignals(this, paramsJson, cellIndex, cellCount);

        // The signal dBm and ASU values are added only when a phone-state listener exists.
        if(Main.signalListener != null) {
            NetworkInfoCollector.putSignalDbm(paramsJson, Main.signalListener.signalDbm);
            NetworkInfoCollector.putSignalAsuLevel(paramsJson, Main.signalListener.signalAsuLevel);
        }

        NetworkInfoCollector.putAppVersionName(this, paramsJson);
        NetworkInfoCollector.putAppTraffic(this, paramsJson);
        NetworkInfoCollector.putIpAddress(paramsJson);
        NetworkInfoCollector.putOsVersion(paramsJson);
        NetworkInfoCollector.putRoamingState(this, paramsJson);
        NetworkInfoCollector.putMemoryInfo(this, paramsJson);

        if (paramsJson != null) {
            try {
                paramsJson.put("40", -1);
                paramsJson.put("41", -1);
                paramsJson.put("42", maxCpuStart);
                paramsJson.put("43", maxCpuEnd);
                // Average CPU usage over the test, using integer division: a sum of 250 over 4
                // samples gives 62. It is 0 when no sample was taken.
                if (maxCpuAttempts != 0) {
                    paramsJson.put("44", maxCpuSum / maxCpuAttempts);
                } else {
                    paramsJson.put("44", 0);
                }
                paramsJson.put("48", NetworkInfoCollector.getAppVersion(getApplicationContext()));
                // Defaults to the automatic-selection label, and is replaced by the name of the
                // saved server whose id matches Main.autoTestServer.
                String serverString = getResources().getString(R.string.auto_select_server_txt);
                if(Main.autoTestServer!= null && Main.results != null) {
                    if(!TextUtils.isEmpty(Main.autoTestServer)) {
                        String tmp = Main.autoTestServer;
                        for(int i =0; i < Main.results.size(); i++) {
                            if(Integer.valueOf(Main.results.get(i).getId()).toString().equals(tmp)) {
                                serverString = Main.results.get(i).getName();
                                break;
                            }
                        }
                    }
                }
                paramsJson.put("49", "1");
                paramsJson.put("50", serverString);
                paramsJson.put("51", NetworkHelper.getIsp(this));
                paramsJson.put("53", LatencyTask.maxJitter);
                paramsJson.put("54", serverName);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Takes a location outside of a test and stores it with the time taken to locate. Unlike
     * runSpeedTest, it neither saves nor sends anything. Without a fix, the out-of-range
     * coordinates 91 and 181 are stored.
     */
    private void requestLocation() {

        boolean permissionsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        final boolean permissionsGrantedFinal = permissionsGranted;

        final long t = System.currentTimeMillis();
        // Posted to the main looper, the same way runSpeedTest requests its location.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LocationFinder finder = new LocationFinder(30000, 500, permissionsGrantedFinal, true);
                finder.locate(MainActivity.this, new LocationFinder.LocationCallback() {
                    @Override
                    public void onLocation(double lat, double lon, float acc, long loc, int p, boolean network, int bearing) {
                        latitude = lat;
                        longitude = lon;
                        accuracy = acc;
                        ageMillis = loc;
                        provider = p;
                        // This also refreshes lastTestTime, so the next resume within two minutes
                        // skips collecting again.
                        lastTestTime = System.currentTimeMillis();
                        testTime = lastTestTime - t;
                        if (paramsJson != null) {
                            try {
                                paramsJson.put("36", testTime);
                                paramsJson.put("37", ageMillis);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onNoLocation() {
                        latitude = 91.0d;
                        longitude = 181.0d;
                        accuracy = 0.0d;
                        ageMillis = 0.0d;
                        provider = 0;
                        lastTestTime = System.currentTimeMillis();
                        testTime = lastTestTime - t;
                        if (paramsJson != null) {
                            try {
                                paramsJson.put("36", testTime);
                                paramsJson.put("37", ageMillis);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * Schedules the signal-monitoring broadcast after the default background interval, given in
     * minutes and converted to milliseconds. Request code 10 and the same target class must match
     * cancelAlarm, so that cancelling finds this PendingIntent.
     */
    private void scheduleAlarm() {
        Context context = getBaseContext();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10, new Intent(context, SignalMonitoringServiceAlarmReceiver.class), 0);

        // Android 6.0 and later use an exact alarm allowed during idle, 4.4 and later use an exact
        // alarm, and older versions use a plain set. All of them count elapsed realtime and wake
        // the device.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+AppPrefs.getDefaultBgInterval()*minuteInMillis, pendingIntent);
        } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+AppPrefs.getDefaultBgInterval()*minuteInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+AppPrefs.getDefaultBgInterval()*minuteInMillis, pendingIntent);
        }
    }

    /**
     * Builds a PendingIntent equal to the one in scheduleAlarm, with the same request code and
     * target, so the alarm manager cancels the pending alarm.
     */
    private void cancelAlarm() {
        Context context = getBaseContext();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10, new Intent(context, SignalMonitoringServiceAlarmReceiver.class), 0);
        alarmManager.cancel(pendingIntent);
    }
}
