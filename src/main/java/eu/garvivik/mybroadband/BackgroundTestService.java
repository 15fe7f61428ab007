/*
 * Runs one scheduled background speed test per start and arms the next one. onStartCommand takes
 * Wi-Fi and wake locks, re-arms a one-shot alarm and, when the configured interval has passed,
 * connects a Play services location client; the first location fix posts fetchConfig to the main
 * thread. ConfigFetchTask refreshes settings and the server list, then ServerProbeTask probes
 * candidate servers and sets the ping, download and upload availability fields, and a result of 1
 * starts beginTest. Latency, download and upload then run one after another, each phase on its own
 * thread that starts the next, sampling CPU load every 100 ms, and onTestsFinished saves and
 * submits results when all three exist. Failure paths end in stopSelf, and onDestroy releases the
 * locks and listeners.
 */
package eu.garvivik.mybroadband;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Google API client callback and fused location listener, so onConnected,
 * onConnectionFailed and onLocationChanged drive the start of a test. The fields hold the state of
 * one run and are written from the main thread, from AsyncTask worker threads and from the phase
 * threads.
 */
public class BackgroundTestService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {
    /**
     * Set by beginTest and cleared by onTestsFinished and onDestroy; being static it is shared by
     * every instance in the process. onLocationChanged stops the service instead of testing while
     * it is true, and the phase loops count CPU samples and move on to the next phase only while
     * it is true.
     */
    static boolean testRunning;
    private GoogleApiClient locationClient;
    /**
     * Static time of the last location request, subtracted from System.currentTimeMillis() in
     * onLocationChanged to give locationDelay in milliseconds.
     */
    private static long locationRequestTime;
    /**
     * Per-instance guard so the setup in onStartCommand runs once; a service instance the system
     * re-creates starts with it false again.
     */
    private boolean serviceStarted = false;
    /**
     * Availability per test type, set by ServerProbeTask: 1 when a target answered a socket probe,
     * 0 when only HTTP probes answered, -1 when none did. selectTargets and selectEndpoint use
     * these values as the mode, so -1 matches no target, and the same values are handed to
     * LatencyTask, DownloadTask and UploadTask.
     */
    private int pingAvailable = -1;
    private int downloadAvailable = -1;
    private int uploadAvailable = -1;
    private int fallbackMode = 0;
    /**
     * Set to -1 when the search over serverList starts, then 1 when a responding server was chosen
     * or 0 when none answered; stays -1 when the first probe found an available type.
     */
    private int serverSelectResult = -1;
    /**
     * Filled by SpeedTestApi.loadServerList in ConfigFetchTask; read for server names and as the
     * set pinged by ServerProbeTask when no target answers.
     */
    private ArrayList<ServerLatency> serverList = new ArrayList<>();
    /**
     * Candidate endpoints built by ServerProbeTask or loadServers. The state marks the role: the
     * probe counts STATE_WAITING entries for ping, STATE_TESTING for download and STATE_DONE for
     * upload, and selectEndpoint picks download and upload streams by the same states.
     */
    private ArrayList<ServerTarget> targets;
    /**
     * Server id string from prefs; the value "-1" makes ServerProbeTask skip parsing servers from
     * the init data.
     */
    private String serverId = "-1";
    /**
     * Init response from a successful fetch; it stays unset when the fetch failed, and
     * ServerProbeTask then builds targets with loadServers.
     */
    private String initData;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock fullWakeLock;
    /**
     * beginTest resets these three to -1. After a phase, -1 means nothing was measured and that
     * type was unavailable, and any -1 blocks saving and submitting.
     */
    private int downloadSpeed;
    private int uploadSpeed;
    private int latency;
    /**
     * Set to the byte totals from DownloadTask.getBytesDownloaded() and UploadTask.getBytesSent(),
     * and sent in the downloadTime and uploadTime arguments of SubmitResultsTask.
     */
    private long downloadTime;
    private long uploadTime;
    /**
     * Count only the streams that received a URL; their sum is sent as taskCount.
     */
    private int uploadTaskCount;
    private int downloadTaskCount;
    private long startTime;
    private int connectionType;
    private int connectionSubtype;
    private String networkName;
    private JSONObject resultJson = new JSONObject();
    /**
     * 181 and 91 lie outside the valid longitude and latitude ranges and remain in place when no
     * fix, or a null fix, arrives.
     */
    private double longitude = 181d;
    private double latitude = 91d;
    private double accuracy = 0d;
    private double locationTimestamp = 0d;
    private long locationDelay = 0;
    /**
     * Code from locationProviderCode, 0 until a fix arrives.
     */
    private int locationProvider = 0;
    public SignalStrengthListener signalListener;
    private int signalLevel = 0;
    private int signalType = 0;
    /**
     * CPU load in percent: the start value is sampled in beginTest, the end value in
     * collectDeviceInfo, and the sum and count grow every 100 ms in the phase loops while
     * testRunning is true.
     */
    private int startCpuLoad = 0;
    private int endCpuLoad = 0;
    private int cpuLoadSum = 0;
    private int cpuSampleCount = 0;
    private ResultsDatabase resultStore;
    /**
     * Static, so when updateSignalTier sees no connection a value from an earlier run in the same
     * process stays in place.
     */
    private static int wifiSignalTier;
    private static int MILLIS_PER_SECOND = 1000;
    private static int MILLIS_PER_MINUTE = 60000;
    private static int MILLIS_PER_HOUR = 3600000;
    private static int MILLIS_PER_DAY = 86400000;
    private static int SECONDS_PER_MINUTE = 60;
    /**
     * Reported as key 54 of resultJson; beginTest clears it and selectEndpoint fills it once per
     * test.
     */
    private String serverName = "";

    /**
     * Returns the index-th target with the given state that is reachable in the given mode (1
     * socket, 0 HTTP); an index past the matches picks one at random, and no match gives a default
     * ServerTarget whose URL callers check before use. Example: with 2 matching targets and 4
     * streams, streams 0 and 1 get them in order and streams 2 and 3 get random picks. Any other
     * mode, such as -1, matches nothing.
     */
    private ServerTarget selectEndpoint(int state, int index, int mode) {
        ArrayList<ServerTarget> localList = new ArrayList<>();
        for(int i = 0; i < targets.size(); i++) {
            ServerTarget useEntry = targets.get(i);
            if((useEntry.getState() == state) && ( ( useEntry.isSocketReachable() && mode == 1) || ( useEntry.isHttpReachable() && mode == 0))) {
                localList.add(useEntry);
            }
        }
        ServerTarget result = new ServerTarget();
        if(localList.size() > 0) {
            result = index < localList.size() ? localList.get(index) : localList.get(new Random().nextInt(localList.size()));
        }
        // The first chosen endpoint that matches a serverList entry on host and port names the
        // server; once serverName is set, later calls leave it.
        if(TextUtils.isEmpty(serverName)) {
            if (serverList != null && !TextUtils.isEmpty(result.getUrl())) {
                for(int i = 0; i < serverList.size(); i++) {
                    if((serverList.get(i).getServer().getHost().equals(result.getUrl())) && (serverList.get(i).getServer().getPort() == result.getPort())) {
                        serverName = serverList.get(i).getName();
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The service is started, not bound; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        targets = new ArrayList<>();
        wifiLock = null;
        wakeLock = null;
        fullWakeLock = null;
    }

    @Override
    public void onDestroy() {
        // A test that ended early stopped the service without clearing the flag.
        testRunning = false;
        // Undoes the registrations from onStartCommand: stops signal callbacks, disconnects the
        // location client and releases whichever locks are still held; the isHeld checks matter
        // because releasing a lock that is not held throws.
        if(signalListener != null) {
            ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_NONE);
        }
        if(locationClient != null) {
            if(locationClient.isConnected()) {
                locationClient.disconnect();
            }
        }
        if(wifiLock != null) {
            if(wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        if(wakeLock != null) {
            if(wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if(fullWakeLock != null) {
            if(fullWakeLock.isHeld()) {
                fullWakeLock.release();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Setup runs on the first start command of this instance; later commands only complete the
        // wakeful intent and return.
        if(!serviceStarted) {
            serviceStarted = true;//called multiple times
            signalListener = new SignalStrengthListener();
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // The signal callbacks keep signalListener's fields current for updateSignalTier and
            // collectDeviceInfo.
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

            WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi lock and partial wake lock are held from here until onDestroy, keeping the
            // radio and CPU awake through the whole test.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLockBackgroundTest");
            if(!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLockBackgroundTest");
            if(!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            // Background testing needs a positive interval, the background test pref switched on
            // and a positive bgTesting value; otherwise the alarm is cancelled and the service
            // stops.
            if((AppPrefs.getBgInterval(this) > 0) && AppPrefs.isBackgroundSpeedTest(this) && (AppPrefs.getBgTesting(this) > 0)) {
                // The alarm is re-armed before the checks below, so the next run is scheduled
                // whether or not this one tests.
                cancelAlarm();//cancel existing
                scheduleAlarm();//and create new
                long cts = System.currentTimeMillis() / 1000;//current timestamp
                // Tests only when the app is not in use, a connection exists, and either no
                // timestamp is stored or the interval has passed with 10 seconds of slack.
                // Example: an interval of 15 gives 900 s; a start 895 s after the stored time
                // passes (895 + 10 = 905 > 900), while one at 880 s does not (890).
                if((!AppPrefs.isAppWorking(this)) && NetworkHelper.isConnected(this) && ((AppPrefs.getPeriodicTestCoordinatesTimestamp(this) == 0) || ((cts - AppPrefs.getPeriodicTestCoordinatesTimestamp(this) + 10) > (SECONDS_PER_MINUTE * AppPrefs.getBgInterval(this))))) {
                    // Stored before the test starts, so a run that fails later still counts toward
                    // the interval.
                    AppPrefs.setPeriodicTestCoordinatesTimestamp(this, cts);
                    // On M and later the screen is woken briefly: the full wake lock with
                    // ACQUIRE_CAUSES_WAKEUP is acquired and released inside this block, and the
                    // keyguard is disabled and at once re-enabled.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        fullWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "FullWakeLockBackgroundTest");
                        if(!fullWakeLock.isHeld()) {
                            fullWakeLock.acquire();
                        }
                        final KeyguardManager.KeyguardLock keyguardLock = ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("TAG");
                        keyguardLock.disableKeyguard();
                        keyguardLock.reenableKeyguard();
                        if(fullWakeLock != null) {
                            if(fullWakeLock.isHeld()) {
                                fullWakeLock.release();
                            }
                        }
                    }
                    // Without Play services no location client is built, so no fix can come and the
                    // service stops.
                    if(isPlayServicesAvailable()) {
                        locationClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
                        if(locationClient != null) {
                            locationClient.connect();
                        }
                    } else {
                        stopSelf();
                    }
                    // stopSelf does not return, so these lines run even when Play services are
                    // missing.
                    android.util.Log.e("background test", "background test started");
                    serverId = AppPrefs.getTestsServerWithAuto(this);
                    // Builds resultJson now; submitResults rebuilds it later with the end-of-test
                    // CPU values.
                    collectDeviceInfo();
                } else {
                    android.util.Log.e("background test", "background testfailed or app working");
                    stopSelf();
                }
            } else {
                cancelAlarm();//cancel existing
                stopSelf();
            }
        }
        // The alarm receiver's wake lock is released once this service holds its own. A sticky
        // restart passes no intent.
        if(intent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
        // START_STICKY lets the system re-create the service, which then runs the setup above
        // again with a null intent.
        return START_STICKY;
    }

    /**
     * Called on the main thread from onLocationChanged; connection and app use are checked again
     * because time has passed while waiting for the fix.
     */
    private void fetchConfig() {
        if((!NetworkHelper.isConnected(this)) || AppPrefs.isAppWorking(this)) {
            android.util.Log.e("background test", "background test no connection device");
            stopSelf();
        } else {
            new ConfigFetchTask(this).execute();
        }
    }

    /**
     * Refreshes init data and settings on a worker thread, then starts ServerProbeTask from the
     * main thread. The weak reference lets a destroyed service be collected, and when get()
     * returns null the task does nothing.
     */
    private static class ConfigFetchTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<BackgroundTestService> serviceRef;

        public ConfigFetchTask(final BackgroundTestService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(serviceRef != null) {
                final BackgroundTestService service = serviceRef.get();
                if (service != null) {
                    String initData = null;
                    if (NetworkHelper.isConnected(service)) {
                        initData = SpeedTestApi.requestInit();
                    }
                    // A null or "error" response fills the server list from the init data cached
                    // in prefs; the initData field stays unset, so ServerProbeTask falls back to
                    // loadServers.
                    if ((initData == null) || (initData.equals("error"))) {
                        if (service.serverList != null) {
                            SpeedTestApi.loadServerList(service, AppPrefs.getInitData(service), service.serverList);
                        }
                    } else {
                        // SpeedTestApi parses the init response again during the probe.
                        service.initData = initData;
                        if (service.serverList != null) {
                            SpeedTestApi.loadServerList(service, initData, service.serverList);
                        }
                        // These settings take effect on later runs; the alarm for the next run was
                        // already scheduled with the previous interval in onStartCommand.
                        AppPrefs.setSocketTimeout(service, (float) SpeedTestApi.parseSocketTimeout(initData));
                        AppPrefs.setBgSendInterval(service, SpeedTestApi.parseBgSendInterval(initData));
                        AppPrefs.setMinBgDistance(service, SpeedTestApi.parseMinBgDistance(initData));
                        AppPrefs.setBgInterval(service, SpeedTestApi.parseBgInterval(initData));
                        AppPrefs.setBgTesting(service, SpeedTestApi.parseBgTesting(initData));
                        // Background monitoring changes only when bgSignal differs from its old
                        // value: 0 or below and 2 turn it off, 1 and 3 turn it on, and any other
                        // value leaves it as it was.
                        int oldBgSignal = AppPrefs.getBgSignal(service);
                        AppPrefs.setBgSignal(service, SpeedTestApi.parseBgSignal(initData));
                        if (oldBgSignal != SpeedTestApi.parseBgSignal(initData)) {
                            if ((AppPrefs.getBgSignal(service) <= 0) || (AppPrefs.getBgSignal(service) == 2)) {
                                AppPrefs.setBackgroundMonitoring(service, false);
                            } else {
                                if ((AppPrefs.getBgSignal(service) == 1) || (AppPrefs.getBgSignal(service) == 3)) {
                                    AppPrefs.setBackgroundMonitoring(service, true);
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(serviceRef != null) {
                final BackgroundTestService service = serviceRef.get();
                if (service != null) {
                    new ServerProbeTask(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            if((result != null) && (result.equals(1))) {
                                service.beginTest();
                            } else {
                                android.util.Log.e("background test", "background test no connection server");
                                service.stopSelf();
                            }
                        }
                    }, service).execute();
                }
            }
        }

    }

    /**
     * Called on the main thread from the probe callback. Resets the per-test counters, the static
     * limits and the cancel flags of DownloadTask, UploadTask and LatencyTask, then starts the
     * latency phase, which chains into download and upload.
     */
    private void beginTest() {
        testRunning = true;
        startCpuLoad = Math.round(NetworkInfoCollector.getCpuUsage() * 100);
        endCpuLoad = 0;
        cpuLoadSum = 0;
        cpuSampleCount = 0;
        // These static fields are shared with any other user of the task classes in the process,
        // so each test start sets them again.
        DownloadTask.timeLimit = 9000;
        DownloadTask.timeoutFactor = 9;
        UploadTask.timeLimitMs = 9000;
        UploadTask.sampleCount = 9;
        downloadSpeed = -1;
        uploadSpeed = -1;
        latency = -1;
        downloadTime = -1;
        uploadTime = -1;
        startTime = System.currentTimeMillis() / 1000;
        uploadTaskCount = 0;
        downloadTaskCount = 0;
        serverName = "";
        DownloadTask.cancelled = false;
        UploadTask.stopFlag = false;
        LatencyTask.cancelled = false;
        connectionType = NetworkHelper.getConnectionType(getApplicationContext());
        connectionSubtype = NetworkHelper.getConnectionSubtype(getApplicationContext());
        networkName = NetworkHelper.getNetworkName(getApplicationContext());
        runLatencyTest();
    }

    /**
     * Picks up to 3 latency targets in list order: no two with the same probe URL and port, none
     * with isUpload() true or in STATE_IDLE, and each reachable in the mode set by pingAvailable
     * (1 socket, 0 HTTP). With pingAvailable -1 the list is empty.
     */
    private ArrayList<ServerTarget> selectTargets() {
        final ArrayList<ServerTarget> bestEndpoints = new ArrayList<>();
        for(int i = 0; i < targets.size(); i++) {
            ServerTarget useRef = targets.get(i);
            if ((bestEndpoints.size() < 3) && (!containsEndpoint(bestEndpoints, useRef)) && (!useRef.isUpload()) && (useRef.getState() != ServerTarget.STATE_IDLE) && ((useRef.isSocketReachable() && (pingAvailable == 1)) || (useRef.isHttpReachable() && (pingAvailable == 0)))) {
                bestEndpoints.add(useRef);
            }
        }
        return bestEndpoints;
    }

    /**
     * The phase runs on a new thread so its waits stay off the main thread; its end either starts
     * the download phase or stops the service.
     */
    private void runLatencyTest() {
        final Runnable startPingTest = new Runnable() {
            @Override
            public void run() {
                final long testStartTime = System.currentTimeMillis();
                final LatencyTask latencyMonitor = new LatencyTask(pingAvailable, selectTargets(), connectionType, getApplicationContext());
                // run() is called on this thread itself; the loop after it waits while the monitor
                // still reports running, for at most LatencyTask.timeLimit ms, sampling CPU every
                // 100 ms.
                latencyMonitor.run();
                while (latencyMonitor.running && (!AppPrefs.isAppWorking(BackgroundTestService.this)) && ((System.currentTimeMillis() - testStartTime) < LatencyTask.timeLimit)) {
                    try {
                        int cpuUsage = Math.round(NetworkInfoCollector.getCpuUsage() * 100);
                        if(testRunning) {
                            cpuLoadSum += cpuUsage;
                            cpuSampleCount++;
                        }
                        Thread.sleep(100);
                    } catch (InterruptedException timeoutException) {
                        timeoutException.printStackTrace();
                    }
                }
                // A cancelled latency run stops the service. Otherwise the measured latency is
                // used when positive; without one it is -1 when no ping type was available and 0
                // when probes had answered.
                if (!LatencyTask.cancelled) {
                    if (LatencyTask.LatencyMonitor.getLatency() > 0) {
                        latency = (int) LatencyTask.LatencyMonitor.getLatency();
                    } else {
                        latency = (pingAvailable == -1) ? -1 : 0;
                    }
                    LatencyTask.LatencyMonitor.setCancelled(true);
                    android.util.Log.e("background test", "background test latency: " + latency);
                    // The app being in use, or the test flag being cleared, ends the run here
                    // instead of starting the download phase.
                    if(testRunning && !AppPrefs.isAppWorking(BackgroundTestService.this)) {
                        runDownloadTest(initData);
                    } else {
                        stopSelf();
                    }
                } else {
                    stopSelf();
                }
            }
        };
        final Thread backgroundTestJob = new Thread(startPingTest);
        backgroundTestJob.start();
    }

    /**
     * Returns true for an empty list, so a phase that started no tasks leaves its wait loop at
     * once; the three helpers below follow the same rule.
     */
    private boolean allLatencyDone(List<ServerPinger> pingTasks) {
        boolean isDone = true;
        for(int i = 0; i < pingTasks.size(); i++) {
            if (pingTasks.get(i).running) {
                isDone = false;
                break;
            }
        }
        return isDone;
    }

    private boolean allPingsDone(List<ServerLatencyTask> pingTasks) {
        boolean isDone = true;
        for(int i = 0; i < pingTasks.size(); i++) {
            if (pingTasks.get(i).running) {
                isDone = false;
                break;
            }
        }
        return isDone;
    }

    private boolean allDownloadsDone(List<DownloadTask> downloadTasks) {
        boolean isDone = true;
        for(int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).running) {
                isDone = false;
                break;
            }
        }
        return isDone;
    }

    private boolean allUploadsDone(List<UploadTask> uploadTasks) {
        boolean isDone = true;
        for(int i = 0; i < uploadTasks.size(); i++) {
            if (uploadTasks.get(i).running) {
                isDone = false;
                break;
            }
        }
        return isDone;
    }

    /**
     * Opens up to DownloadTask.maxRounds streams, each on its own thread, against STATE_TESTING
     * targets chosen by selectEndpoint in downloadAvailable's mode; with downloadAvailable -1 no
     * stream opens. The supervising thread then waits and records the result.
     */
    private void runDownloadTest(String initData) {
        final Runnable startDownloadTest = new Runnable() {
            @Override
            public void run() {
                final int downloadStreamCount = DownloadTask.maxRounds;
                final List<Thread> tasks = new ArrayList<>();
                final List<DownloadTask> downloadTasks = new ArrayList<>();
                for(int i = 0; i < downloadStreamCount; i++) {
                    ServerTarget downloadEntry = selectEndpoint(ServerTarget.STATE_TESTING, i, downloadAvailable);
                    if ((downloadEntry != null) && (!TextUtils.isEmpty(downloadEntry.getUrl()))) {
                        // Gives each stream its own 1-based query value, on a copy, so the listed
                        // target keeps its URL for the streams that pick it again.
                        downloadEntry = new ServerTarget(new ServerAddress(downloadEntry.getUrl() + "?nocache=" + Integer.valueOf(i + 1).toString(), downloadEntry.getPort()), downloadEntry.getState(), false);
                        downloadTaskCount++;
                        // Download streams are numbered from 1 in the task and in the query
                        // suffix.
                        downloadTasks.add(new DownloadTask(downloadAvailable, downloadEntry, i + 1, connectionType, getApplicationContext(), false));
                        tasks.add(new Thread(downloadTasks.get(downloadTasks.size() - 1)));
                    }
                }
                for(int i = 0; i < tasks.size(); i++) {
                    if (tasks.get(i) != null) {
                        tasks.get(i).start();
                    }
                }
                // Waits while any stream runs, DownloadTask.shouldContinue() allows it and the app
                // is not in use, refreshing the speed monitor and sampling CPU every 100 ms; with
                // the data-saving pref on, adjustLimits is called on each pass.
                while ((!allDownloadsDone(downloadTasks)) && DownloadTask.shouldContinue() && (!AppPrefs.isAppWorking(BackgroundTestService.this))) {
                    try {
                        if(AppPrefs.isOptimizeData(BackgroundTestService.this)) {
                            DownloadTask.adjustLimits();
                        }
                        int cpuUsage = Math.round(NetworkInfoCollector.getCpuUsage() * 100);
                        if(testRunning) {
                            cpuLoadSum += cpuUsage;
                            cpuSampleCount++;
                        }
                        DownloadTask.speedMonitor.updateSpeed();
                        Thread.sleep(100);
                    } catch (InterruptedException timeoutException) {
                        timeoutException.printStackTrace();
                    }
                }
                if(!DownloadTask.cancelled) {
                    // The monitor's current speed is truncated to int; zero bytes downloaded gives
                    // -1 when download was unavailable and 0 otherwise.
                    double downloadSpeedAverage = DownloadTask.speedMonitor.getCurrentSpeed();
                    if (DownloadTask.getBytesDownloaded() > 0) {
                        downloadSpeed = Double.valueOf(downloadSpeedAverage).intValue();
                    } else {
                        downloadSpeed = (downloadAvailable == -1) ? -1 : 0;
                    }
                    downloadTime = DownloadTask.getBytesDownloaded();
                    // The monitor is marked cancelled once its value has been read.
                    DownloadTask.speedMonitor.setCancelled(true);
                    android.util.Log.e("background test", "background test download: " + downloadSpeed);
                    if(testRunning && !AppPrefs.isAppWorking(BackgroundTestService.this)) {
                        runUploadTest(initData);
                    } else {
                        stopSelf();
                    }
                } else {
                    stopSelf();
                }
            }
        };
        final Thread downloadTestJob = new Thread(startDownloadTest);
        downloadTestJob.start();
    }

    /**
     * Same shape as runDownloadTest, using STATE_DONE targets in uploadAvailable's mode and
     * passing each target unchanged, without a query suffix.
     */
    private void runUploadTest(String initData) {
        final Runnable startUploadTest = new Runnable() {
            @Override
            public void run() {
                // The stream count is read from UploadTask.maxRounds. Upload streams use
                // 0-based indexes, unlike the 1-based download streams.
                final int uploadStreamCount = UploadTask.maxRounds;
                final List<Thread> tasks = new ArrayList<>();
                final List<UploadTask> uploadTasks = new ArrayList<>();
                for(int i = 0; i < uploadStreamCount; i++) {
                    ServerTarget uploadEntry = selectEndpoint(ServerTarget.STATE_DONE, i, uploadAvailable);
                    if ((uploadEntry != null) && (!TextUtils.isEmpty(uploadEntry.getUrl()))) {
                        uploadTaskCount++;
                        uploadTasks.add(new UploadTask(uploadAvailable, uploadEntry, i, connectionType, getApplicationContext(), 0, false));
                        tasks.add(new Thread(uploadTasks.get(uploadTasks.size() - 1)));
                    }
                }
                for(int i = 0; i < tasks.size(); i++) {
                    if (tasks.get(i) != null) {
                        tasks.get(i).start();
                    }
                }
                while ((!allUploadsDone(uploadTasks)) && UploadTask.shouldContinue() && (!AppPrefs.isAppWorking(BackgroundTestService.this))) {
                    try {
                        if(AppPrefs.isOptimizeData(BackgroundTestService.this)) {
                            UploadTask.adjustLimits();
                        }
                        int cpuUsage = Math.round(NetworkInfoCollector.getCpuUsage() * 100);
                        if(testRunning) {
                            cpuLoadSum += cpuUsage;
                            cpuSampleCount++;
                        }
                        Thread.sleep(100);
                    } catch (InterruptedException timeoutException) {
                        timeoutException.printStackTrace();
                    }
                }
                if(!UploadTask.stopFlag) {
                    // Runs shorter than 10% of timeLimitMs (900 ms with the 9000 set by beginTest)
                    // have their speed scaled by elapsed time over that threshold. Example: 450 ms
                    // elapsed and a calculated 20000 give 20000 × 450 / 900 = 10000; at 900 ms or
                    // more the calculated speed is used as it is.
                    double uploadSpeedAverage = UploadTask.timeLimitMs * 0.1;
                    if(UploadTask.speedMonitor.getElapsedMs() >= uploadSpeedAverage) {
                        uploadSpeedAverage = UploadTask.speedMonitor.calculateSpeed();
                    } else {
                        uploadSpeedAverage = UploadTask.speedMonitor.calculateSpeed() * (UploadTask.speedMonitor.getElapsedMs() * 1.0 / uploadSpeedAverage * 1.0);
                    }
                    uploadSpeed = Double.valueOf(uploadSpeedAverage).intValue();
                    // Zero bytes sent overrides the computed speed: -1 when upload was
                    // unavailable, 0 otherwise.
                    if (UploadTask.getBytesSent() <= 0) {
                        uploadSpeed = (uploadAvailable == -1) ? -1 : 0;
                    }
                    uploadTime = UploadTask.getBytesSent();
                    UploadTask.speedMonitor.setStopped(true);
                    android.util.Log.e("background test", "background test upload: " + uploadSpeed);
                    if(testRunning && !AppPrefs.isAppWorking(BackgroundTestService.this)) {
                        onTestsFinished(initData);
                    } else {
                        stopSelf();
                    }
                } else {
                    stopSelf();
                }
            }
        };
        final Thread uploadTestJob = new Thread(startUploadTest);
        uploadTestJob.start();
    }

    private void onTestsFinished(String initData) {
        // Releases MyBroadbandApp's socket packets once the upload phase is over; ServerProbeTask
        // builds them again when the first packet slot it checks is empty.
        MyBroadbandApp.clearSocketPackets();
        // Results are submitted only when all three measurements exist, else the service stops
        // here; testRunning is cleared either way.
        if((downloadSpeed != -1) && (uploadSpeed != -1) && (latency != -1)) {
            submitResults(latency, downloadSpeed, uploadSpeed, connectionType, networkName);
        } else {
            stopSelf();
        }
        testRunning = false;
    }

    /**
     * Rebuilds resultJson through collectDeviceInfo so it carries the end CPU load and average,
     * adds the location delay, location timestamp and LatencyTask.maxJitter, stores a local row,
     * then sends everything with SubmitResultsTask, which stops the service afterwards.
     */
    private void submitResults(final int latency, final int downloadSpeed, final int uploadSpeed, final int connectionType, final String networkName) {
        collectDeviceInfo();
        if(resultJson != null) {
            try {
                resultJson.put("36", locationDelay);
                resultJson.put("37", locationTimestamp);
                resultJson.put("53", LatencyTask.maxJitter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        saveResults(latency, downloadSpeed, uploadSpeed, connectionType, networkName);
        // The country code fills the deviceId slot; noTypesAvailable is true only when ping,
        // download and upload availability are all 0, and taskCount is the number of download and
        // upload streams opened.
        new SubmitResultsTask(this, NetworkInfoCollector.getCountryCode(getApplicationContext()), longitude, latitude, accuracy, locationProvider, latency, downloadSpeed, uploadSpeed, downloadTime, uploadTime, pingAvailable == 0 && downloadAvailable == 0 && uploadAvailable == 0, downloadTaskCount + uploadTaskCount, resultJson.toString()).execute();
    }

    /**
     * Takes every result as a constructor value, so the worker thread reads no service fields. It
     * sends only when connected and stops the service afterwards whether or not it sent.
     */
    public class SubmitResultsTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<BackgroundTestService> serviceRef;
        private final String deviceId;
        private final double longitude;
        private final double latitude;
        private final double accuracy;
        private final int locationProvider;
        private final int latency;
        private final int downloadSpeed;
        private final int uploadSpeed;
        private final long downloadTime;
        private final long uploadTime;
        private final boolean noTypesAvailable;
        private final int taskCount;
        private final String resultJson;

        SubmitResultsTask(final BackgroundTestService service, String deviceId, double longitude, double latitude, double accuracy, int locationProvider, int latency, int downloadSpeed, int uploadSpeed, long downloadTime, long uploadTime, boolean noTypesAvailable, int taskCount, String resultJson) {
            this.serviceRef = new WeakReference<>(service);
            this.deviceId = deviceId;
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.locationProvider = locationProvider;
            this.latency = latency;
            this.downloadSpeed = downloadSpeed;
            this.uploadSpeed = uploadSpeed;
            this.downloadTime = downloadTime;
            this.uploadTime = uploadTime;
            this.noTypesAvailable = noTypesAvailable;
            this.taskCount = taskCount;
            this.resultJson = resultJson;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(serviceRef != null) {
                final BackgroundTestService service = serviceRef.get();
                if (service != null) {
                    if (NetworkHelper.isConnected(service)) {
                        SpeedTestApi.sendResult(deviceId, longitude, latitude, accuracy, locationProvider, latency, downloadSpeed, uploadSpeed, downloadTime, uploadTime, noTypesAvailable, taskCount, resultJson);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(serviceRef != null) {
                final BackgroundTestService service = serviceRef.get();
                if (service != null) {
                    service.stopSelf();
                }
            }
        }
    }

    /**
     * The -1 check reads the fields; the parameters carry the same values from onTestsFinished, so
     * both agree. The stored row gets a date stamp in the device locale and the connection type
     * combined with the signal tier.
     */
    private void saveResults(int latency, int downloadSpeed, int uploadSpeed, int connectionType, String networkName) {
        if((this.downloadSpeed == -1) || (this.uploadSpeed == -1) || (this.latency == -1)) {
            return;
        }
        final Calendar datetime = Calendar.getInstance();
        final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
        final String executionTime = formatter.format(datetime.getTime());
        updateSignalTier();
        // Packs the tier into the tens digit: connection type 1 with tier 3 is stored as 31.
        connectionType = connectionType + (wifiSignalTier * 10);
        // A new database helper is opened and closed for each save.
        resultStore = new ResultsDatabase(getApplicationContext());
        resultStore.open();
        resultStore.insert(Integer.valueOf(downloadSpeed).toString(), Integer.valueOf(uploadSpeed).toString(), Integer.valueOf(latency).toString(), executionTime, networkName, Integer.valueOf(connectionType).toString(), Double.valueOf(latitude).toString(), Double.valueOf(longitude).toString());
        resultStore.close();
    }

    /**
     * Wi-Fi signal maps to 0 when below 0, 1 when below 50, 2 from 50 and 3 from 80. The mobile
     * tier is the signal level clamped to 5, with level 4 raised to 5 when signalPercent is 40 or
     * more; negative levels give 0. Types 2 and 3 take the mobile tier and all others take the
     * Wi-Fi tier.
     */
    private void updateSignalTier() {
        // Stays -1, which gives Wi-Fi tier 0, when Wi-Fi is off, the manager is missing or it has
        // no connection info.
        int wifiSignal = -1;
        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if((wifiManager != null) && (wifiManager.isWifiEnabled())) {
            final WifiInfo wifiStatus = wifiManager.getConnectionInfo();
            if(wifiStatus != null) {
                wifiSignal = NetworkInfoCollector.getWifiSignal(getApplicationContext(), wifiStatus, 1, null);
            }
        }
        // Stays 0 without a listener or with a negative signal level.
        int mobileSignal = 0;
        if(signalListener != null) {
            int signalPercent = NetworkInfoCollector.getSignalPercent(signalListener.signalAsuLevel, MyBroadbandApp.getAppContext());
            if(signalListener.signalLevel > 5) {
                mobileSignal = 5;
            }
            if((signalListener.signalLevel >= 0) && (signalListener.signalLevel <= 5)) {
                mobileSignal = signalListener.signalLevel;
                if((signalListener.signalLevel == 4) && (signalPercent >= 40)) {
                    mobileSignal = 5;
                }
            }
        }
        int wifiLevel = 1;
        if(wifiSignal < 0) {
            wifiLevel = 0;
        } else {
            if(wifiSignal >= 50) {
                wifiLevel = 2;
            }
            if(wifiSignal >= 80) {
                wifiLevel = 3;
            }
        }
        // Without a connection, wifiSignalTier keeps its previous static value.
        if(NetworkHelper.isConnected(MyBroadbandApp.getAppContext())) {
            final int connectionType = NetworkHelper.getConnectionType(MyBroadbandApp.getAppContext());
            if((connectionType == 3) || (connectionType == 2)) {
                wifiSignalTier = mobileSignal;
            } else {
                wifiSignalTier = wifiLevel;
            }
        }
    }

    /**
     * Arms a one-shot alarm on the elapsed-realtime clock that fires
     * BackgroundTestServiceAlarmReceiver after the background interval in minutes; an interval of
     * 15 gives 900000 ms. Each start with background testing enabled re-arms it, which makes the
     * runs periodic. Request code 1 and flags 0 must match the PendingIntent built in cancelAlarm.
     */
    private void scheduleAlarm() {
        final Context context = getBaseContext();
        final AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        final Intent alarmIntent = new Intent(context, BackgroundTestServiceAlarmReceiver.class);
        final PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, 0);
        // setExactAndAllowWhileIdle lets the alarm fire while the device idles on M and later;
        // from KitKat setExact is used, since plain set may be deferred there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + (AppPrefs.getBgInterval(context) * MILLIS_PER_MINUTE)), alarmPendingIntent);
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + (AppPrefs.getBgInterval(context) * MILLIS_PER_MINUTE)), alarmPendingIntent);
            } else {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + (AppPrefs.getBgInterval(context) * MILLIS_PER_MINUTE)), alarmPendingIntent);
            }
        }
    }

    /**
     * Rebuilds an equal PendingIntent (same receiver, request code 1, flags 0) so AlarmManager
     * finds the scheduled alarm, then cancels the PendingIntent itself as well.
     */
    private void cancelAlarm() {
        final Context context = getBaseContext();
        final AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        final Intent alarmIntent = new Intent(context, BackgroundTestServiceAlarmReceiver.class);
        final PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, 0);
        alarmMgr.cancel(alarmPendingIntent);
        alarmPendingIntent.cancel();
    }

    private void requestLocationUpdates() {
        // Without fine location permission no updates are requested, so no fix can start the test
        // and the service stops.
        final boolean hasLocationPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(locationClient != null) {
            if(locationClient.isConnected()) {
                if(hasLocationPermissions) {
                    final LocationRequest request = new LocationRequest();
                    request.setInterval(MILLIS_PER_SECOND * 60);
                    request.setFastestInterval(MILLIS_PER_SECOND * 120);
                    request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    // Stored just before the request so onLocationChanged can report how long the
                    // fix took.
                    locationRequestTime = System.currentTimeMillis();
                    // onLocationChanged removes the updates on the first fix, so a single fix is
                    // used per run.
                    LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, request, this);
                } else {
                    stopSelf();
                }
            }
        }
    }

    private void removeLocationUpdates() {
        if(locationClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
        }
    }

    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * The first fix ends location updates and starts the test chain; a null location leaves the
     * earlier values in place, yet the chain still starts. fetchConfig is posted to the main
     * looper because it starts AsyncTasks, which must be executed from the main thread.
     */
    @Override
    public void onLocationChanged(Location location) {
        removeLocationUpdates();
        android.util.Log.e("background test", "background test location changed");
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Elapsed realtime of the fix in nanoseconds, stored as a double; it stays 0 below
                // JELLY_BEAN_MR1.
                locationTimestamp = location.getElapsedRealtimeNanos();
            }
            locationProvider = locationProviderCode(location.getProvider());
            locationDelay = System.currentTimeMillis() - locationRequestTime;
            android.util.Log.e("background test", "background test location not null");
        }
        // A fix arriving while testRunning is true stops this service instead of starting a second
        // test.
        if(!testRunning) {
            android.util.Log.e("background test", "background test location fresh");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fetchConfig();
                }
            });
        } else {
            android.util.Log.e("background test", "background test location not fresh");//test running
            stopSelf();
        }
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        android.util.Log.e("background test", "background test services connected");
        requestLocationUpdates();
    }

    /**
     * Reconnects; onConnected then requests location updates again.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        if(locationClient != null) {
            locationClient.connect();
        }
    }

    /**
     * No fix follows, so this start command begins no test and the service stops.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        android.util.Log.e("background test", "background test services not connected");
        stopSelf();
    }

    /**
     * Matches on probe URL and port only, ignoring state; selectTargets uses it to keep duplicate
     * latency targets out.
     */
    private boolean containsEndpoint(ArrayList<ServerTarget> currentTargets, ServerTarget server) {
        boolean hasServer = false;
        for(int i = 0; i < currentTargets.size(); i++) {
            if((currentTargets.get(i).getProbeUrl().equals(server.getProbeUrl())) && (currentTargets.get(i).getPort() == server.getPort())) {
                hasServer = true;
                break;
            }
        }
        return hasServer;
    }

    /**
     * Matches host, port and state against targets; callers pass its result as the third
     * ServerTarget constructor argument.
     */
    private boolean hasEndpoint(ServerAddress server, int state) {
        boolean hasServer = false;
        for(int i = 0; i < targets.size(); i++) {
            if((targets.get(i).getUrl().equals(server.getHost())) && (targets.get(i).getPort() == server.getPort()) && (targets.get(i).getState() == state)) {
                hasServer = true;
                break;
            }
        }
        return hasServer;
    }

    /**
     * Fallback source of targets when no init data was fetched. ServerList is asked only when
     * serverList has a selected entry; otherwise nothing is added, the probe counts nothing and
     * moves on to pinging serverList. Probe hosts are added as returned, MODE_SIMPLE hosts become
     * STATE_TESTING entries used for download and MODE_FULL hosts become STATE_DONE entries used
     * for upload.
     */
    private void loadServers() {
        ArrayList<ServerTarget> probeTargets = new ArrayList<>();
        ArrayList<ServerTarget> latencyTargets = new ArrayList<>();
        ArrayList<ServerTarget> downloadTargets = new ArrayList<>();
        if ((serverList != null) && (SpeedTestApi.anySelected(serverList))) {
            probeTargets = ServerList.findHosts(serverId, ServerList.MODE_PROBE);
            latencyTargets = ServerList.findHosts(serverId, ServerList.MODE_SIMPLE);
            downloadTargets = ServerList.findHosts(serverId, ServerList.MODE_FULL);
        }
        for(int i = 0; i < probeTargets.size(); i++) {
            targets.add(probeTargets.get(i));
        }
        for(int i = 0; i < latencyTargets.size(); i++) {
            final ServerAddress latencyEntry = new ServerAddress(latencyTargets.get(i).getUrl(), latencyTargets.get(i).getPort());
            if(!hasEndpoint(latencyEntry, ServerTarget.STATE_TESTING)) {
                targets.add(new ServerTarget(latencyEntry, ServerTarget.STATE_TESTING, false));
            } else {
                targets.add(new ServerTarget(latencyEntry, ServerTarget.STATE_TESTING, true));
            }
        }
        for(int i = 0; i < downloadTargets.size(); i++) {
            final ServerAddress uploadEntry = new ServerAddress(downloadTargets.get(i).getUrl(), downloadTargets.get(i).getPort());
            if(!hasEndpoint(uploadEntry, ServerTarget.STATE_DONE)) {
                targets.add(new ServerTarget(uploadEntry, ServerTarget.STATE_DONE, false));
            } else {
                targets.add(new ServerTarget(uploadEntry, ServerTarget.STATE_DONE, true));
            }
        }
    }

    /**
     * Builds a new resultJson on each call, so keys added earlier are dropped; submitResults adds
     * its own keys after calling it. signalLevel and signalType are reset to 0 before they are
     * passed to the cell helpers, and the three getWifiSignal calls with 0, 1 and 2 write into
     * resultJson.
     */
    private void collectDeviceInfo() {
        signalLevel = 0;
        signalType = 0;
        endCpuLoad = Math.round(NetworkInfoCollector.getCpuUsage() * 100);
        resultJson = new JSONObject();
        NetworkInfoCollector.putDeviceId(this, resultJson);
        NetworkInfoCollector.putSubscriberId(this, resultJson);
        NetworkInfoCollector.putSimOperatorName(this, resultJson);
        NetworkInfoCollector.putSimOperator(this, resultJson);
        NetworkInfoCollector.putSimCountryIso(this, resultJson);
        NetworkInfoCollector.putNetworkOperatorName(this, resultJson);
        NetworkInfoCollector.putNetworkOperator(this, resultJson);
        NetworkInfoCollector.putNetworkCountryIso(this, resultJson);
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if((wifiManager != null) && (wifiManager.isWifiEnabled())) {
            WifiInfo wifiStatus = wifiManager.getConnectionInfo();
            if(wifiStatus != null) {
                NetworkInfoCollector.getWifiSignal(this, wifiStatus, 0, resultJson);
                NetworkInfoCollector.getWifiSignal(this, wifiStatus, 1, resultJson);
                NetworkInfoCollector.getWifiSignal(this, wifiStatus, 2, resultJson);
                if(resultJson != null) {
                    try {
                        resultJson.put("52", NetworkInfoCollector.getWifiMacAddress(this, wifiStatus));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        NetworkInfoCollector.putStringOrEmpty(Build.MANUFACTURER, resultJson, "22");
        NetworkInfoCollector.putStringOrEmpty(Build.MODEL, resultJson, "23");
        NetworkInfoCollector.putTrafficStats(resultJson);
        NetworkInfoCollector.putCellLocation(this, resultJson, signalLevel, signalType);
        NetworkInfoCollector.putNeighboringCells(this, resultJson, signalLevel, signalType);
        NetworkInfoCollector.putCellSignals(this, resultJson, signalLevel, signalType);
        if(signalListener != null) {
            NetworkInfoCollector.putSignalDbm(resultJson, signalListener.signalDbm);
            NetworkInfoCollector.putSignalAsuLevel(resultJson, signalListener.signalAsuLevel);
        }
        NetworkInfoCollector.putAppVersionName(this, resultJson);
        NetworkInfoCollector.putAppTraffic(this, resultJson);
        NetworkInfoCollector.putIpAddress(resultJson);
        NetworkInfoCollector.putOsVersion(resultJson);
        NetworkInfoCollector.putRoamingState(this, resultJson);
        NetworkInfoCollector.putMemoryInfo(this, resultJson);
        if(resultJson != null) {
            try {
                resultJson.put("42", startCpuLoad);
                resultJson.put("43", endCpuLoad);
                // The average uses integer division: a sum of 1234 over 40 samples gives 30, and
                // no samples gives 0.
                if (cpuSampleCount != 0) {
                    resultJson.put("44", (cpuLoadSum / cpuSampleCount));
                } else {
                    resultJson.put("44", 0);
                }
                resultJson.put("48", NetworkInfoCollector.getAppVersion(getApplicationContext()));
                // Reports "Auto" unless serverId matches an id in serverList, in which case that
                // server's name is reported.
                String serverNameValue = "Auto";
                if ((serverId != null) && (serverList != null) && (!TextUtils.isEmpty(serverId))) {
                    String useServerId = serverId;
                    for(int i = 0; i < serverList.size(); i++) {
                        if (Integer.valueOf(serverList.get(i).getId()).toString().equals(useServerId)) {
                            serverNameValue = serverList.get(i).getName();
                            break;
                        }
                    }
                }
                resultJson.put("49", "1");
                resultJson.put("50", serverNameValue);
                resultJson.put("51", NetworkHelper.getNetworkMode(this));
                resultJson.put("54", serverName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the provider to 1 for GPS, 2 for network and 3 for passive; fused gives 4 with both GPS
     * and network enabled, 5 with GPS only, 6 with network only and 7 with neither; any other name
     * gives 0.
     */
    private int locationProviderCode(String provider) {
        int providerCode = 0;
        if(provider.equals(LocationManager.GPS_PROVIDER)) {
            providerCode = 1;
        }
        if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
            providerCode = 2;
        }
        if(provider.equals(LocationManager.PASSIVE_PROVIDER)) {
            providerCode = 3;
        }
        if(provider.equals("fused")) {
            providerCode = 4;
            boolean hasGps = false;
            boolean hasNetwork = false;
            LocationManager systemService = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if(systemService != null) {
                hasGps = systemService.isProviderEnabled(LocationManager.GPS_PROVIDER);
                hasNetwork = systemService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            if(hasGps && hasNetwork) {
                providerCode = 4;
            } else {
                if(hasNetwork) {
                    if(!hasGps) {
                        providerCode = 6;
                    }
                }
                if(hasGps) {
                    if(!hasNetwork) {
                        providerCode = 5;
                    }
                }
                if(!hasGps) {
                    if(!hasNetwork) {
                        providerCode = 7;
                    }
                }
            }
        }
        return providerCode;
    }

    /**
     * Receives ServerProbeTask's Integer result on the main thread; the caller compares it with
     * equals(1), which a boxed 1 satisfies.
     */
    public interface ResultCallback {
        void onResult(Object value);
    }

    /**
     * Builds the target list, probes it in parallel and derives the three availability fields,
     * returning 1 when a test can run and 0 otherwise. When nothing answers, it pings every
     * serverList entry and rebuilds the targets around the fastest one.
     */
    private static class ServerProbeTask extends AsyncTask<Void, Void, Integer> {
        ResultCallback callback;
        private final WeakReference<BackgroundTestService> serviceRef;

        public ServerProbeTask(ResultCallback callback, final BackgroundTestService service) {
            this.callback = callback;
            this.serviceRef = new WeakReference<>(service);
        }
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Void... params) {
            if(serviceRef != null) {
                final BackgroundTestService service = serviceRef.get();
                if (service != null) {
                    service.pingAvailable = -1;
                    service.downloadAvailable = -1;
                    service.uploadAvailable = -1;
                    service.fallbackMode = 0;
                    // Availability and targets are rebuilt from scratch on each probe.
                    service.targets.clear();
                    // An empty initData means the config fetch failed, so targets come from the
                    // cached server list instead (fallbackMode 1).
                    if (TextUtils.isEmpty(service.initData)) {
                        service.fallbackMode = 1;
                        service.loadServers();
                    } else {
                        // With serverId "-1" no targets are parsed from initData, so the probe
                        // finds none and the serverList search decides.
                        if (!service.serverId.equals("-1")) {
                            // parseIntSafe converts serverId for the three parsers; each parsed
                            // entry is added only when its host is non-empty.
                            final ServerAddress latencyEntry = SpeedTestApi.parseLatencyServer(service.initData, SpeedTestApi.parseIntSafe(service.serverId));
                            if ((latencyEntry != null) && (!TextUtils.isEmpty(latencyEntry.getHost()))) {
                                service.targets.add(new ServerTarget(latencyEntry, ServerTarget.STATE_WAITING, false));
                            }
                            final ServerAddress downloadEntry = SpeedTestApi.parseDownloadServer(service.initData, SpeedTestApi.parseIntSafe(service.serverId));
                            if ((downloadEntry != null) && (!TextUtils.isEmpty(downloadEntry.getHost()))) {
                                // The third constructor argument is true when an entry with the
                                // same host, port and state is already listed, as hasEndpoint
                                // reports.
                                if (!service.hasEndpoint(downloadEntry, ServerTarget.STATE_TESTING)) {
                                    service.targets.add(new ServerTarget(downloadEntry, ServerTarget.STATE_TESTING, false));
                                } else {
                                    service.targets.add(new ServerTarget(downloadEntry, ServerTarget.STATE_TESTING, true));
                                }
                            }
                            final ServerAddress uploadEntry = SpeedTestApi.parseUploadServer(service.initData, SpeedTestApi.parseIntSafe(service.serverId));
                            if ((uploadEntry != null) && (!TextUtils.isEmpty(uploadEntry.getHost()))) {
                                if (!service.hasEndpoint(uploadEntry, ServerTarget.STATE_DONE)) {
                                    service.targets.add(new ServerTarget(uploadEntry, ServerTarget.STATE_DONE, false));
                                } else {
                                    service.targets.add(new ServerTarget(uploadEntry, ServerTarget.STATE_DONE, true));
                                }
                            }
                        }
                    }
                    final int taskSize = service.targets.size();
                    final List<Thread> pingerJobs = new ArrayList<>();
                    final List<ServerLatencyTask> pingers = new ArrayList<>();
                    // Each target whose isUpload() is false gets two ServerLatencyTask probes, one
                    // built with true and one with false, each on its own thread.
                    for(int i = 0; i < taskSize; i++) {
                        if(!service.targets.get(i).isUpload()) {
                            pingers.add(new ServerLatencyTask(true, service.targets.get(i), service));
                            pingerJobs.add(new Thread(pingers.get(pingers.size() - 1)));
                        }
                        if(!service.targets.get(i).isUpload()) {
                            pingers.add(new ServerLatencyTask(false, service.targets.get(i), service));
                            pingerJobs.add(new Thread(pingers.get(pingers.size() - 1)));
                        }
                    }
                    for(int i = 0; i < pingerJobs.size(); i++) {
                        if (pingerJobs.get(i) != null) {
                            pingerJobs.get(i).start();
                        }
                    }
                    long startTime = System.currentTimeMillis();
                    // Waits until all probes finish or 3 seconds pass, whichever comes first.
                    while ((!service.allPingsDone(pingers)) && ((System.currentTimeMillis() - startTime) < 3000)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException timeoutException) {
                            timeoutException.printStackTrace();
                        }
                    }
                    int pingSockets = 0;
                    int downloadSockets = 0;
                    int uploadSockets = 0;
                    int pingHttp = 0;
                    int downloadHttp = 0;
                    int uploadHttp = 0;
                    // Counts HTTP and socket successes per role by state: STATE_WAITING for ping,
                    // STATE_TESTING for download, STATE_DONE for upload.
                    for(int i = 0; i < taskSize; i++) {
                        if(!service.targets.get(i).isUpload()) {
                            final ServerTarget server = service.targets.get(i);
                            if(server.getState() == ServerTarget.STATE_WAITING) {
                                if(server.isHttpReachable()) {
                                    pingHttp++;
                                }
                                if(server.isSocketReachable()) {
                                    pingSockets++;
                                }
                            } else if(server.getState() == ServerTarget.STATE_TESTING)  {
                                if(server.isHttpReachable()) {
                                    downloadHttp++;
                                }
                                if(server.isSocketReachable()) {
                                    downloadSockets++;
                                }
                            } else if(server.getState() == ServerTarget.STATE_DONE)  {
                                if(server.isHttpReachable()) {
                                    uploadHttp++;
                                }
                                if(server.isSocketReachable()) {
                                    uploadSockets++;
                                }
                            }
                        }
                    }
                    // pingAvailable becomes 1 when a target in any role answered a socket probe, 0
                    // when only HTTP probes answered and -1 when none did; download and upload use
                    // only their own role's counts. Example: only the download target answers on a
                    // socket, giving ping 1, download 1, and upload -1 if its target failed both
                    // probes.
                    if ((pingSockets < 1) && (downloadSockets < 1) && (uploadSockets < 1)) {
                        if ((pingHttp < 1) && (downloadHttp < 1) && (uploadHttp < 1)) {
                            service.pingAvailable = -1;
                        } else {
                            service.pingAvailable = 0;
                        }
                    } else {
                        service.pingAvailable = 1;
                    }
                    if (downloadSockets>= 1) {
                        service.downloadAvailable = 1;
                    } else {
                        if (downloadHttp >= 1) {
                            service.downloadAvailable = 0;
                        } else {
                            service.downloadAvailable = -1;
                        }
                    }
                    if (uploadSockets >= 1) {
                        service.uploadAvailable = 1;
                    } else {
                        if (uploadHttp >= 1) {
                            service.uploadAvailable = 0;
                        } else {
                            service.uploadAvailable = -1;
                        }
                    }
                    // Prepares MyBroadbandApp's socket packets before a test can use them;
                    // onTestsFinished clears them again.
                    if (MyBroadbandApp.uploadPackets[10].length() == 0) {
                        MyBroadbandApp.buildSocketPackets();
                    }
                    // The search over serverList runs only when all three types are unavailable;
                    // any available type returns 1 with the targets already built.
                    if ((service.pingAvailable == -1) && (service.downloadAvailable == -1) && (service.uploadAvailable == -1)) {//servers down, test all user selected
                        service.serverSelectResult = -1;
                        List<Thread> pingerJobs2 = new ArrayList<>();
                        List<ServerPinger> pingers2 = new ArrayList<>();
                        // Each serverList entry is pinged on its own thread under the same
                        // 3-second cap; the latencies are then read back from the entries with
                        // getLatencyMs.
                        for (int i = 0; i < service.serverList.size(); i++) {
                            pingers2.add(new ServerPinger(true, service.serverList.get(i), service));
                            pingerJobs2.add(new Thread(pingers2.get(pingers2.size() - 1)));
                        }
                        for (int i = 0; i < pingerJobs2.size(); i++) {
                            if (pingerJobs2.get(i) != null) {
                                pingerJobs2.get(i).start();
                            }
                        }
                        long startTime2 = System.currentTimeMillis();
                        while ((!service.allLatencyDone(pingers2)) && ((System.currentTimeMillis() - startTime2) < 3000)) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException timeoutException) {
                                timeoutException.printStackTrace();
                            }
                        }
                        // Picks the lowest non-negative latency: the first working server seeds
                        // the choice and ties keep the earlier entry. Example: latencies -1, 40,
                        // 25, 25 choose index 2.
                        long bestLatency = -1;
                        int bestServerId = -1;
                        int pingableServers = 0;
                        int bestServerId4 = -1;
                        for (int i = 0; i < service.serverList.size(); i++) {
                            if (service.serverList.get(i).getLatencyMs() >= 0) {//only working servers
                                pingableServers++;
                                if ((service.serverList.get(i).getLatencyMs() < bestLatency) || (bestServerId4 == -1)) {
                                    bestServerId4 = service.serverList.get(i).getId();
                                    bestLatency = service.serverList.get(i).getLatencyMs();
                                    bestServerId = i;
                                }
                            }
                        }
                        android.util.Log.e("background test", "background test user servers working: " + pingableServers);
                        if ((pingableServers > 0) && (bestServerId != -1)) {
                            // The chosen id is saved to prefs only when the stored choice is not
                            // "-1".
                            if (!AppPrefs.getTestsServerWithAuto(service).equals("-1")) {
                                AppPrefs.setTestsServerWithAuto(service, Integer.valueOf(bestServerId4).toString());
                                service.serverId = Integer.valueOf(bestServerId4).toString();
                            }
                            // Replaces the targets with three entries for the chosen server in the
                            // latency, download and upload roles, the download host having
                            // speedprobe.php replaced by simple.download.test, and sets all three
                            // availability fields to 1.
                            service.targets.clear();
                            service.targets.add(new ServerTarget(service.serverList.get(bestServerId).getServer().getHost(), service.serverList.get(bestServerId).getServer().getPort(), ServerTarget.STATE_WAITING, true, false, service.serverList.get(bestServerId).getLatencyMs(), false));
                            service.targets.add(new ServerTarget(service.serverList.get(bestServerId).getServer().getHost().replace("speedprobe.php", "simple.download.test"), service.serverList.get(bestServerId).getServer().getPort(), ServerTarget.STATE_TESTING, true, false, service.serverList.get(bestServerId).getLatencyMs(), false));
                            service.targets.add(new ServerTarget(service.serverList.get(bestServerId).getServer().getHost(), service.serverList.get(bestServerId).getServer().getPort(), ServerTarget.STATE_DONE, true, false, service.serverList.get(bestServerId).getLatencyMs(), false));
                            service.pingAvailable = 1;
                            service.downloadAvailable = 1;
                            service.uploadAvailable = 1;
                            service.serverSelectResult = 1;
                            return 1;
                        } else {
                            service.serverSelectResult = 0;
                            return 0;
                        }
                    } else {
                        return 1;
                    }
                }
            }

            // Reached only when the service has already been collected.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread and hands the result to the callback built in
            // ConfigFetchTask.
            callback.onResult(result);
        }

    }

    /**
     * Stores the latest level, dBm and ASU readings from NetworkInfoCollector; the fields keep
     * their initial values until the first callback and are read by updateSignalTier and
     * collectDeviceInfo.
     */
    public static class SignalStrengthListener extends PhoneStateListener {
        public int signalLevel = 0;
        public int signalDbm = 99;
        public int signalAsuLevel = 99;

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            signalLevel = NetworkInfoCollector.getSignalLevel(signalStrength);
            signalDbm = NetworkInfoCollector.getSignalDbm(signalStrength);
            signalAsuLevel = NetworkInfoCollector.getSignalAsuLevel(signalStrength);
        }
    }

}
