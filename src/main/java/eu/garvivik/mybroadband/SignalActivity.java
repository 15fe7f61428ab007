/*
 * Shows the current mobile signal as a progress bar, a dBm value and a min/max range inside the
 * tab host returned by getParent(). While the screen is resumed, a SignalPoller timer thread reads
 * the shared listener in Main every few seconds. It turns each reading into one-key messages
 * through sendSignalValue. The static UiHandler applies those messages on the main thread to
 * whichever SignalActivity it currently points at.
 */
package eu.garvivik.mybroadband;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignalActivity extends Activity {

	private static SignalPoller poller;
	/**
	 * Read by the poll task on the timer thread; once false, the task cancels its own timer at the
	 * end of its next run.
	 */
	private static boolean visible = false;
	/**
	 * Created by the first onCreate, which runs on the main thread, so every message is handled
	 * there.
	 */
	private static UiHandler handler;
	
	/**
	 * Requires the parent to be a Main instance; any other parent throws ClassCastException on the
	 * cast.
	 */
	public void switchToTab(int tab) {
		((Main)this.getParent()).selectTab(tab);
	}
	
	/**
	 * Posts one message carrying a single key, so UiHandler can tell which value arrived by the
	 * key present. Callable from the timer thread. Throws NullPointerException if called before
	 * the first onCreate has set the handler.
	 */
	public void sendSignalValue(String key, int value) {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt(key, value);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	protected void attachBaseContext(Context newBase) {
	    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	/**
	 * Drops both the current entry and the one it returns to before switching. Example: history
	 * [0, 2, 1] becomes [0] and tab 2 is selected. With one entry or none nothing happens and
	 * super is not called, so back never closes this screen.
	 */
	public void onBackPressed() {
		if (Main.tabHistory != null && Main.tabHistory.size() > 1){
			Main.tabHistory.remove(Main.tabHistory.size() - 1);
			int id = Main.tabHistory.get(Main.tabHistory.size() - 1);
			Main.tabHistory.remove(Main.tabHistory.size() - 1);
			switchToTab(id);
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A recreated activity re-points the existing handler at itself, so messages from a poller
		// started earlier land on the live views.
		if(SignalActivity.handler == null) {
			SignalActivity.handler = new UiHandler(this);	
		} else {
			SignalActivity.handler.setActivity(this);
		}

		setContentView(R.layout.activity_signal);

		ProgressBar signalBar = (ProgressBar)this.findViewById(R.id.signalBar);
		TextView signalWeakTxt = (TextView)this.findViewById(R.id.signalWeakTxt);
		TextView signalStrongTxt = (TextView)this.findViewById(R.id.signalStrongTxt);
		TextView signalMinTxt = (TextView)this.findViewById(R.id.signalMinTxt);
		TextView signalMaxTxt = (TextView)this.findViewById(R.id.signalMaxTxt);
		
		// The bar is sized from the screen in whole pixels by integer division. Example on a
		// 1080x1920 screen: height 38, width 864, top margin 76, bottom margin 57.
		if(signalBar != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(signalBar.getLayoutParams());
			params.height = Main.getScreenHeight(this) * 2 / 100;
			params.width = Main.getScreenWidth(this) * 80 / 100;
			params.setMargins(0, Main.getScreenHeight(this) * 4 / 100, 0, Main.getScreenHeight(this) * 3 / 100);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			signalBar.setLayoutParams(params);	
		}

		// Each label under the bar is inset a tenth of the screen width from its side, e.g. 108 px
		// on a 1080 px wide screen; the min and max labels stack below these.
		if(signalWeakTxt != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(signalWeakTxt.getLayoutParams());
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.setMargins(Main.getScreenWidth(this) * 10 / 100, 0, 0, 0);
			params.addRule(RelativeLayout.BELOW, R.id.signalBar);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			signalWeakTxt.setLayoutParams(params);
		}
		
		if(signalStrongTxt != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(signalStrongTxt.getLayoutParams());
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.setMargins(0, 0, Main.getScreenWidth(this) * 10 / 100, 0);
			params.addRule(RelativeLayout.BELOW, R.id.signalBar);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			signalStrongTxt.setLayoutParams(params);	
		}
		
		if(signalMinTxt != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(signalMinTxt.getLayoutParams());
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.setMargins(Main.getScreenWidth(this) * 10 / 100, 0, 0, 0);
			params.addRule(RelativeLayout.BELOW, R.id.signalWeakTxt);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			signalMinTxt.setLayoutParams(params);
		}
		
		if(signalMaxTxt != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(signalMaxTxt.getLayoutParams());
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.setMargins(0, 0, Main.getScreenWidth(this) * 10 / 100, 0);
			params.addRule(RelativeLayout.BELOW, R.id.signalStrongTxt);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			signalMaxTxt.setLayoutParams(params);
		}

		// The screen name is cleared after the hit so later hits on the shared tracker are not
		// tagged with this screen.
		com.google.android.gms.analytics.Tracker tracker = ((MyBroadbandApp) this.getApplication()).getTracker(MyBroadbandApp.TrackerType.APP_TRACKER);
		tracker.setScreenName("signal");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		tracker.setScreenName(null);
	}
	
	protected void onDestroy() {
		// The handler is static and outlives this instance, so pending updates are dropped rather
		// than delivered after destruction.
		SignalActivity.handler.removeCallbacksAndMessages(null); 
		
		Main.releaseDrawables(this);

		super.onDestroy();
	}

	protected void onPause() {
		SignalActivity.visible = false;
		if (poller != null) {
			poller.timer.cancel();
		}
		super.onPause();
	}
	
	protected void onResume() {
		SignalActivity.visible = true;
		
		// Menu and header views belong to the parent tab host, so they are looked up there; the
		// signal button gets the active image.
		ImageView startBtn = (ImageView)this.getParent().findViewById(R.id.startMenuBtn);
		ImageView wynikiBtn = (ImageView)this.getParent().findViewById(R.id.wynikiMenuBtn);
		ImageView sygnalBtn = (ImageView)this.getParent().findViewById(R.id.sygnalMenuBtn);
		ImageView ustawieniaBtn = (ImageView)this.getParent().findViewById(R.id.ustawieniaMenuBtn);
		
		if(startBtn != null && wynikiBtn != null && sygnalBtn != null && ustawieniaBtn != null) {
			startBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.start_btn));
			wynikiBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.results_btn));
			sygnalBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.signal_btn_act));
			ustawieniaBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.settings_btn));
		}
		
		TextView headerTxt = (TextView)this.getParent().findViewById(R.id.header_txt);
		ImageView headerBtn = (ImageView)this.getParent().findViewById(R.id.header_btn);
		ImageView deleteBtn = (ImageView)this.getParent().findViewById(R.id.trash_btn);
		
		if(headerTxt != null) {
			headerTxt.setText(this.getResources().getString(R.string.sygnalTabTxt));
		}
		
		if(headerBtn != null) {
			headerBtn.setVisibility(View.GONE);
		}
		
		if(deleteBtn != null) {
			deleteBtn.setVisibility(View.GONE);
		}
		
		LinearLayout secondaryMenu = (LinearLayout)this.getParent().findViewById(R.id.secondary_menu_layout);
		if(secondaryMenu != null) {
			secondaryMenu.setVisibility(View.GONE);
		}
		
		// Starts a fresh poll with the first read after 500 ms, then every 5000 ms. The unknown
		// message blanks the bar and labels until that first read arrives.
		poller = new SignalPoller(500, 5000, this);
		sendSignalValue("signal_unknown", -1);

		super.onResume();
	}
	
	/**
	 * Owns one Timer thread per instance and holds the activity only weakly. The task stops the
	 * timer once that reference is empty or the screen is hidden.
	 */
	private static class SignalPoller {
		private final WeakReference<SignalActivity> activityRef;
		Timer timer = new Timer();
		
		public SignalPoller(int delay, int period, SignalActivity activity) {
			timer.scheduleAtFixedRate(new PollTask(), delay, period);
			activityRef = new WeakReference<>(activity);
		}


		private class PollTask extends TimerTask {
			public void run() {
				if (SignalPoller.this.activityRef != null) {
					SignalActivity activity = SignalPoller.this.activityRef.get();
					if (activity != null) {
						// Without a listener in Main, dbm stays 0, which passes the dbm check
						// below, and percent stays 0.
						int dbm = 0;
						int percent = 0;
						if (Main.signalListener != null) {
							dbm = Main.signalListener.signalDbm;
							percent = NetworkInfoCollector.getSignalPercent(Main.signalListener.signalAsuLevel, MyBroadbandApp.getAppContext());
						}
						// A reading counts as valid only when dbm is below 99 and the network type
						// is not negative. A valid reading sends three messages; the network type
						// goes out as signal_min_max to pick the range labels.
						if (dbm < 99 && NetworkHelper.getMobileNetworkType(MyBroadbandApp.getAppContext()) >= 0) {
							activity.sendSignalValue("signal", percent);
							activity.sendSignalValue("signal_dbm", dbm);
							activity.sendSignalValue("signal_min_max", NetworkHelper.getMobileNetworkType(MyBroadbandApp.getAppContext()));
						} else {
							activity.sendSignalValue("signal_unknown", -1);
						}
						if (SignalActivity.visible == false) {
							timer.cancel();
						}
					} else {
						timer.cancel();
					}
				} else {
					timer.cancel();
				}
			}
		}
	}
	
	/**
	 * Holds its activity weakly and looks every view up again per message, so it only touches the
	 * current views and does nothing once the activity is gone.
	 */
	private static class UiHandler extends Handler {

		private WeakReference<SignalActivity> activityRef;

		public UiHandler(SignalActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		public void setActivity(SignalActivity activity) {
			activityRef.clear();
			activityRef = new WeakReference<>(activity);
		}

		public void handleMessage (Message msg){
			if (activityRef != null) {
				SignalActivity activity = activityRef.get();
				if (activity != null) {
					Bundle data = msg.getData();
					
					// Each key is read with its own default that a sent value never reaches, so a
					// missing key is skipped. Percent must be 0 or more, dbm above -10000, type
					// above -100000, unknown above -200000.
					int signal = data.getInt("signal", -1);
					if (signal >= 0) {
						ProgressBar signalBar = (ProgressBar) activity.findViewById(R.id.signalBar);
						if (signalBar != null) {
							signalBar.setProgress(signal);
						}
					}

					int signal_dbm = data.getInt("signal_dbm", -10000);
					if (signal_dbm > -10000) {
						TextView signalValueTxt = (TextView) activity.findViewById(R.id.signalValueTxt);
						if (signalValueTxt != null) {
							signalValueTxt.setText( Integer.valueOf(signal_dbm).toString());
						}
					}

					int signal_min_max = data.getInt("signal_min_max", -100000);
					if (signal_min_max > -100000) {
						TextView signalMinTxt = (TextView) activity.findViewById(R.id.signalMinTxt);
						TextView signalMaxTxt = (TextView) activity.findViewById(R.id.signalMaxTxt);
						// The range labels follow the network type: 3 gives -121 to -25 dBm, 13 or
						// 19 gives -140 to -44 dBm, and any other value gives -113 to -51 dBm.
						if (signal_min_max == 3) {
							if (signalMinTxt != null) {
								signalMinTxt.setText("-121dBm");
							}
							if (signalMaxTxt != null) {
								signalMaxTxt.setText("-25dBm");
							}
						} else if (signal_min_max == 13 || signal_min_max == 19) {
							if (signalMinTxt != null) {
								signalMinTxt.setText("-140dBm");
							}
							if (signalMaxTxt != null) {
								signalMaxTxt.setText("-44dBm");
							}
						} else {
							if (signalMinTxt != null) {
								signalMinTxt.setText("-113dBm");
							}
							if (signalMaxTxt != null) {
								signalMaxTxt.setText("-51dBm");
							}
						}
					}

					int signal_unknown = data.getInt("signal_unknown", -200000);
					if (signal_unknown > -200000) {
						TextView signalMinTxt = (TextView) activity.findViewById(R.id.signalMinTxt);
						TextView signalMaxTxt = (TextView) activity.findViewById(R.id.signalMaxTxt);
						TextView signalValueTxt = (TextView) activity.findViewById(R.id.signalValueTxt);
						ProgressBar signalBar = (ProgressBar) activity.findViewById(R.id.signalBar);
						if (signalBar != null) {
							signalBar.setProgress(0);
						}
						if (signalValueTxt != null) {
							signalValueTxt.setText("");
						}
						if (signalMinTxt != null) {
							signalMinTxt.setText("");
						}
						if (signalMaxTxt != null) {
							signalMaxTxt.setText("");
						}
					}
				}
			}
		} 
	}
}
