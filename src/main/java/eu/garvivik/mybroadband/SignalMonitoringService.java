/*
 * Runs one round of background signal collection each time it is started. It listens for signal
 * strength changes, holds Wi-Fi and partial wake locks, re-arms a one-shot alarm whose receiver
 * starts it again, then asks LocationFinder for a position. A location result stores a sample
 * through AppPrefs when the device has moved. Either result uploads the stored samples once the
 * send interval has passed; otherwise the service stops itself. Stopping releases the locks and
 * listener in onDestroy.
 */
package eu.garvivik.mybroadband;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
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

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalMonitoringService extends Service {

	/**
	 * Per-instance guard: a start that arrives while a round is still running skips the setup and
	 * only completes the wakeful intent.
	 */
	private boolean started = false;
	/**
	 * Milliseconds in a minute; getDefaultBgInterval() is multiplied by it, so that interval is
	 * taken as minutes.
	 */
	private static int alarmIntervalMs = 60 * 1000;
	private static int secondsPerMinute = 60;
	private static int secondsPerHour = 60 * 60;
	/**
	 * Read by recordSample for dBm and quality; it exists only after the first onStartCommand.
	 */
	public SignalListener signalListener;
	
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding returns no interface.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		wifiLock = null;
		wakeLock = null;
	}
	
	@Override
	public void onDestroy() {
		// The locks and listener exist only after onStartCommand has set them up, hence the null
		// and held checks.
		if(wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		
		if(signalListener != null) {
			((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.signalListener, PhoneStateListener.LISTEN_NONE);
		}
		
		super.onDestroy();
	}
	
	private void requestLocationAndUpload(final SignalMonitoringService service) {
		// The location request is posted to the main looper; the upload itself runs later in an
		// AsyncTask off that thread.
		Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
            	boolean fine = ContextCompat.checkSelfPermission(SignalMonitoringService.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				LocationFinder finder = new LocationFinder(15 * 1000, 500, fine, true);
				
				finder.locate(service, new LocationFinder.LocationCallback() {

				    @Override
				    public void onLocation(double latitude, double longitude, float accuracy, long milestone, int gnsslocatorId, boolean final_, int progress) {
				    	
				    	long now = System.currentTimeMillis() / 1000L;
				    	long lastSend = AppPrefs.getLastSendSignalsTimestamp(service);
				      
						recordSample(service, now, latitude, longitude, accuracy);
			    	    // The interval preference is in minutes and the timestamps are in seconds.
			    	    // Example: interval 30 and last send at 10000 s means an upload from 11800
			    	    // s on; earlier runs only store the sample and stop.
			    	    if (now - lastSend >= AppPrefs.getBgSendInterval(service) * secondsPerMinute) {
							UploadTask checker = new UploadTask(service);
							checker.execute();
			    	    } else {
			    	    	stopSelf();
			    	    }
				    }
				    
				    @Override
				    public void onNoLocation() {
				    	long now = System.currentTimeMillis() / 1000L;
				    	if (now - AppPrefs.getLastSendSignalsTimestamp(service) >= AppPrefs.getBgSendInterval(service) * secondsPerMinute) {
							UploadTask checker = new UploadTask(service);
							checker.execute();
			    	    } else {
			    	    	stopSelf();
			    	    }
				    }
				});
            }
        });
	}
	
	/**
	 * Builds a sample from the current radio state and the fix and appends it to the stored list;
	 * the distance test keeps a stationary device from adding repeated samples.
	 */
	private void recordSample(Context ctx, long timestamp, double latitude, double longitude, float accuracy) {
		SignalSample prevSignal = AppPrefs.getLastSignal(ctx);
		
		// store a new sample only when there is no previous location or the device has moved far enough
		if(!prevSignal.hasLocation() || prevSignal.isFarEnough(ctx, latitude, longitude)) {

			// These values go to the SignalSample constructor by position, so their order here
			// must match its parameters.
			String con = NetworkInfoCollector.putNetworkOperatorName(ctx, null);
			String operatorId = NetworkInfoCollector.putNetworkOperator(ctx, null);
			String node = NetworkInfoCollector.putNetworkCountryIso(ctx, null);
			String cellId = NetworkInfoCollector.getCellLocationCode(ctx, 0, 0);
			String MCC = NetworkInfoCollector.getCellCid(ctx, 0, 0);
			String deviceId = NetworkInfoCollector.getNeighboringRssi(ctx, 0, 0);
			String locationLatitude = NetworkInfoCollector.getCellSignalStrength(ctx, 0, 0, 0);
			String locationLongitude = NetworkInfoCollector.getCellSignalStrength(ctx, 0, 0, 1);
			String locationAccuracy = NetworkInfoCollector.getCellSignalStrength(ctx, 0, 0, 2);
			int networkType = NetworkHelper.getConnectionType(ctx);
			// Until the first signal callback these still hold the listener's start values of 99.
			int signalDbm = signalListener.signalDbm;
			int signalQuality = signalListener.signalQuality;
			int netSpeedScore = NetworkHelper.getMobileNetworkType(ctx);

			SignalSample signal = new SignalSample(timestamp, latitude, longitude, (int)accuracy, con, operatorId, node,
												cellId, MCC, deviceId, locationLatitude, locationLongitude, locationAccuracy,
												networkType, signalDbm, signalQuality, netSpeedScore);
			AppPrefs.appendSignal(ctx, signal);
		}
	}
	
	/**
	 * Collects device and SIM details under fixed numeric keys. If a put fails, the exception is
	 * printed and the body is returned with whatever was already added.
	 */
	private static String buildPayload(Context context) {
		JSONObject postBody = new JSONObject();
		NetworkInfoCollector.putRoamingState(context, postBody);
		NetworkInfoCollector.putSubscriberId(context, postBody);
		NetworkInfoCollector.putSimOperatorName(context, postBody);
		NetworkInfoCollector.putSimOperator(context, postBody);
		NetworkInfoCollector.putSimCountryIso(context, postBody);
		NetworkInfoCollector.putStringOrEmpty(android.os.Build.MANUFACTURER, postBody, "22"); // manufacturer
		NetworkInfoCollector.putStringOrEmpty(android.os.Build.MODEL, postBody, "23"); // model
		NetworkInfoCollector.putOsVersionAs(postBody, "38");
		
		try {
			postBody.put("48", NetworkInfoCollector.getAppVersion(context));
			postBody.put("51", NetworkHelper.getMobileNetworkType(context));
			postBody.put("52", NetworkInfoCollector.getCountryCode(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return postBody.toString();
	}
	
	private void scheduleAlarm() {
        Context context = getBaseContext();
		AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intentToFire = new Intent(context, SignalMonitoringServiceAlarmReceiver.class);
		// Request code 10 with the same receiver intent lets cancelAlarm build a matching
		// PendingIntent and cancel this exact alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10, intentToFire, 0);
		// The alarm fires once; each run re-arms it, forming a chain. Example: an interval of 15
		// gives 15 * 60000 = 900000 ms from now on the elapsed clock, which keeps counting during
		// sleep. From API 23 it may also fire in idle mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmService.setExactAndAllowWhileIdle(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AppPrefs.getDefaultBgInterval() * alarmIntervalMs,
				pendingIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmService.setExact(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AppPrefs.getDefaultBgInterval() * alarmIntervalMs,
				pendingIntent);
		} else {
			alarmService.set(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
			    SystemClock.elapsedRealtime() + AppPrefs.getDefaultBgInterval() * alarmIntervalMs,
			    pendingIntent);
		}
	}
	private void cancelAlarm() {
		Context context = getBaseContext();
		AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intentToFire = new Intent(context, SignalMonitoringServiceAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10, intentToFire, 0);
		alarmService.cancel(pendingIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		if(!started) {
			this.started = true;
			this.signalListener = new SignalListener();
			TelephonyManager telephonyService = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyService.listen(this.signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			
			// Acquire wifi lock on prepared to run service
			WifiManager wifiService = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
			this.wifiLock = wifiService.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLock");
			if(!this.wifiLock.isHeld()) { 
				this.wifiLock.acquire();
			}
			
			// Acquire wakelock on prepared to run service
			PowerManager powerService = (PowerManager)this.getSystemService(POWER_SERVICE);
			this.wakeLock = powerService.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock");
			if(!this.wakeLock.isHeld()) { 
				this.wakeLock.acquire();
			}
			
			// On the very first run the last-send time is seeded with now, so the first upload
			// waits a full send interval instead of happening at once.
			long now = System.currentTimeMillis() / 1000L;
			//set if not set
			if (AppPrefs.getLastSendSignalsTimestamp(this) == 0) {
				AppPrefs.setLastSendSignalsTimestamp(this, now);
			}
			AppPrefs.setSignalsServiceLastRun(this, now);
			
			//if background monitoring is enabled and the background signal setting is > 0
			if (AppPrefs.isBackgroundMonitoring(this) && AppPrefs.getBgSignal(this) > 0) {
				this.cancelAlarm();
				this.scheduleAlarm();
		    	
				this.requestLocationAndUpload(this);
			} else {
				this.cancelAlarm();
		    	this.stopSelf();
			}
		}
		// The alarm receiver's wake lock is released once this service holds its own. A sticky
		// restart passes no intent.
		if (intent != null) {
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
		
		return Service.START_STICKY;
	}

	/**
	 * Sends the stored samples off the main thread, then stops the service in onPostExecute
	 * whatever the result.
	 */
	private static class UploadTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<SignalMonitoringService> activityRef;

		UploadTask(SignalMonitoringService activity) {
			activityRef = new WeakReference<SignalMonitoringService>(activity);
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (activityRef != null) {
				SignalMonitoringService activity = activityRef.get();
				if (activity != null) {
					String ack = null;
					// Nothing is sent while offline or when no samples are stored.
					if(NetworkHelper.isConnected(activity) && !TextUtils.isEmpty(AppPrefs.getSignalsJson(activity))) {
						ack = SpeedTestApi.sendBackground(buildPayload(activity), AppPrefs.getSignalsJson(activity));
					}
					// Only an exact "ok" reply clears the stored samples and advances the send
					// time. Any other reply, or null, keeps them so the next run tries again.
					if(ack != null && ack.equals("ok")) {
						AppPrefs.setSignalsJson(activity,"");
						AppPrefs.setLastSendSignalsTimestamp(activity, System.currentTimeMillis() / 1000L);
					}
				}
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected void onPostExecute(Void result) {
			//Finish
			if (activityRef != null) {
				SignalMonitoringService activity = activityRef.get();
				if (activity != null) {
					activity.stopSelf();
				}
			}
		}
	}

	/**
	 * Keeps the latest reading in public fields read by recordSample; the start values hold until
	 * the first callback.
	 */
	public static class SignalListener extends PhoneStateListener {
		public int signalLevel;
		public int signalDbm;
		public int signalQuality;
		
		public SignalListener() {
			this.signalLevel = 0;
			this.signalDbm = 99;
			this.signalQuality = 99;
		}
		
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
	        super.onSignalStrengthsChanged(signalStrength);
	        // signalQuality receives the ASU level from getSignalAsuLevel.
	        this.signalLevel = NetworkInfoCollector.getSignalLevel(signalStrength);
	        this.signalDbm = NetworkInfoCollector.getSignalDbm(signalStrength);
	        this.signalQuality = NetworkInfoCollector.getSignalAsuLevel(signalStrength);
		}
	}
}
