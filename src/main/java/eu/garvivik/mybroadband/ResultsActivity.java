/*
 * Shows saved speed-test results inside a tab hosted by a parent Main activity, either as a
 * sortable list or as clustered markers on a Google map, and wires the parent's header and menu
 * buttons while the tab is showing. Each onResume attaches listeners and starts a
 * ResultsLoaderTask. That task calls database.delete with its id, reads every row in the stored
 * sort order into the static results list, builds the list adapter and, in map mode, asks the map
 * fragment for onMapReady, which fills a ClusterManager. The map, cluster manager, clicked cluster
 * or item and zoom values are static, so the static info-window adapters, renderer and camera
 * listener can read them. onPause detaches all of this and clears that state, so the next resume
 * rebuilds it.
 */
package eu.garvivik.mybroadband;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class ResultsActivity extends FragmentActivity implements OnMapReadyCallback,
				ClusterManager.OnClusterClickListener<MapResultItem>, 
				ClusterManager.OnClusterInfoWindowClickListener<MapResultItem>, 
				ClusterManager.OnClusterItemClickListener<MapResultItem>, 
				ClusterManager.OnClusterItemInfoWindowClickListener<MapResultItem> {

	/**
	 * Built by the loader over the current results. The share button and list taps read it; it is
	 * null until the first load finishes, and again after onPause.
	 */
	private SpeedResultsAdapter resultsAdapter;
	/**
	 * Opened by the loader on each reload and closed there, in onPause and in onDestroy.
	 */
	private ResultsDatabase database;
	/**
	 * Static so that the static nested adapters, renderer and camera listener can reach map state
	 * without an activity reference. Set in onMapReady.
	 */
	private static GoogleMap map;
	/**
	 * Created anew in each onMapReady and set to null in onPause. ClusterMarkerRenderer's
	 * constructor reads it, so it must be assigned before the renderer is built.
	 */
	private static ClusterManager<MapResultItem> clusterManager;
	/**
	 * Set by the cluster click listener and read by AverageInfoWindowAdapter. While it is null,
	 * both group counts stay 0 and the cluster window is an empty layout.
	 */
	private static Cluster<MapResultItem> selectedCluster;
	/**
	 * Set by the single-marker click listener. ResultInfoWindowAdapter shows its placeholder texts
	 * while this is null.
	 */
	private static MapResultItem selectedItem;
	/**
	 * Filled by ResultsLoaderTask and read by the list adapter and onMapReady. onPause sets it to
	 * null, so every reader must check it first.
	 */
	private static ArrayList<SpeedResult> results = new ArrayList<SpeedResult>();
	/**
	 * Both zoom values are written by the camera listener and compared in shouldRenderAsCluster.
	 */
	private static float currentZoom = 15;
	private static float maxZoom = 30;
	/**
	 * Replaced by each loader's onPreExecute and dismissed in onPostExecute or onPause.
	 */
	Dialog progressDialog;
	/**
	 * Only one delete confirmation is kept. showDeleteDialog returns early while it is showing.
	 */
	Dialog deleteDialog;	
	
	// last digit: 1 = Wi-Fi, 2 or 3 = mobile; tens digit selects the icon level
	public static int getConnectionIcon(int type) {

		// Codes 1 and 2/3 give the level-0 icons. Wi-Fi has icon levels 1 to 3 only, and mobile
		// has levels 1 to 5. Example: 32 gives map_icon_mobile3, while 41 has no Wi-Fi level-4
		// icon and falls through to map_blank, as do 0 and any other unlisted code.
		if (type == 1) {
			return R.drawable.map_icon_wlan0;
			
		} else if (type == 2 || type == 3) {
			return R.drawable.map_icon_mobile0;
			
		} else if (type == 11) {
			return R.drawable.map_icon_wlan1;
			
		} else if (type == 21) {
			return R.drawable.map_icon_wlan2;
			
		} else if (type == 31) {
			return R.drawable.map_icon_wlan3;
			
		} else if (type == 12 || type == 13) {
			return R.drawable.map_icon_mobile1;
			
		} else if (type == 22 || type == 23) {
			return R.drawable.map_icon_mobile2;
			
		} else if (type == 32 || type == 33) {
			return R.drawable.map_icon_mobile3;
			
		} else if (type == 42 || type == 43) {
			return R.drawable.map_icon_mobile4;
			
		} else if (type == 52 || type == 53) {
			return R.drawable.map_icon_mobile5;
			
		} else {
			return R.drawable.map_blank;
		}
	}
	
	
	/**
	 * Wraps the base context with Calligraphy so that views inflated by this activity get its font
	 * handling. This has to happen before onCreate inflates the layout.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	
	/**
	 * Casts getParent() to Main, so this works only while the activity runs inside that host.
	 */
	public void switchTab(int tab) {
		((Main)getParent()).selectTab(tab);
	}
	
	
	/**
	 * Steps back through Main.tabHistory instead of finishing. It drops the current entry, reads
	 * the entry before it, drops that one too and selects it. Example: [0, 2, 1] becomes [0] and
	 * tab 2 is selected. With no history or a single entry, back does nothing, because
	 * super.onBackPressed() is never called.
	 */
	@Override
	public void onBackPressed() {
		if (Main.tabHistory != null) {
			if (Main.tabHistory.size() > 1) {
				Main.tabHistory.remove(Main.tabHistory.size()-1);
				int toTab = Main.tabHistory.get(Main.tabHistory.size()-1);
				Main.tabHistory.remove(Main.tabHistory.size()-1);
				switchTab(toTab);
			}
		}
	}
	
	
	/**
	 * Only inflates the layout, styles the list and records a screen view. Listeners, header texts
	 * and data loading are left to onResume, so they are redone after every onPause.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listlayout);			
		ListView listView = (ListView)findViewById(R.id.scoresList);
		if (listView != null) {
			listView.setSelector(R.drawable.list_selector);
			listView.setDivider(null);
		}
		
		Tracker tracker = ((MyBroadbandApp) getApplication()).getTracker(MyBroadbandApp.TrackerType.APP_TRACKER);
		tracker.setScreenName("results");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Resetting the screen name after the send keeps later hits on this shared tracker from
		// carrying it.
		tracker.setScreenName(null);
		
	}

	
	@Override
	protected void onDestroy() {

		// Closes the database only if a load ever created one.
		Main.releaseDrawables(this);		
		if (database != null) database.close();
		
		super.onDestroy();
		
	}
	
	
	/**
	 * Undoes what onResume and onMapReady(GoogleMap) set up. Listeners are removed from this screen and
	 * from the parent's shared buttons, dialogs are closed, and the static map state and results
	 * are cleared, so each resume starts from a fresh load.
	 */
	@Override
	protected void onPause() {

		TextView tv1 = (TextView)findViewById(R.id.results_title_date_txt);
		TextView tv2 = (TextView)findViewById(R.id.results_title_ping_txt);
		TextView tv3 = (TextView)findViewById(R.id.results_title_download_txt);
		TextView tv4 = (TextView)findViewById(R.id.results_title_upload_txt);
		
		// These buttons belong to the parent's layout, which outlives this pause. Their listeners
		// capture this activity, so they are removed here.
		Button resListBtn = (Button)getParent().findViewById(R.id.resultsListBtn);
		Button resMapBtn = (Button)getParent().findViewById(R.id.resultsMapBtn);
		Button scoresGPSBtn = (Button)findViewById(R.id.scoresGPSButton);
		
		ImageView sortBtn = (ImageView)getParent().findViewById(R.id.header_btn);
		ImageView clearBtn = (ImageView)getParent().findViewById(R.id.trash_btn);
		
		if (tv1 != null) tv1.setOnClickListener(null);
		if (tv2 != null) tv2.setOnClickListener(null);
		if (tv3 != null) tv3.setOnClickListener(null);
		if (tv4 != null) tv4.setOnClickListener(null);

		if (resListBtn != null) resListBtn.setOnClickListener(null);
		if (resMapBtn != null) resMapBtn.setOnClickListener(null);
		if (scoresGPSBtn != null) scoresGPSBtn.setOnClickListener(null);

		if (sortBtn != null) sortBtn.setOnClickListener(null);
		if (clearBtn != null) clearBtn.setOnClickListener(null);
		
		if (database != null) database.close();
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		progressDialog = null;
		if (deleteDialog != null && deleteDialog.isShowing()) deleteDialog.dismiss();
		deleteDialog = null;

		// Removes all markers before the listeners go. onMapReady clears the map again and re-adds
		// items from the reloaded results.
		if (map != null) map.clear();
				
		if (clusterManager != null ) {
			clusterManager.setOnClusterClickListener(null);
			clusterManager.setOnClusterInfoWindowClickListener(null);
			clusterManager.setOnClusterItemClickListener(null);
			clusterManager.setOnClusterItemInfoWindowClickListener(null);
			// Both info-window adapters were set together in onMapReady, so they are removed
			// together.
			if (clusterManager.getClusterMarkerCollection() != null) {
				clusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(null);
				clusterManager.getMarkerCollection().setOnInfoWindowAdapter(null);
			}
		}	
		
		if (map != null) {
			map.setOnCameraChangeListener(null);
			map.setOnMarkerClickListener(null);
			map.setOnInfoWindowClickListener(null);
			map.setInfoWindowAdapter(null);
		}
		
		// clusterManager is static and was built with this activity. Clearing it keeps the field
		// from outliving this pause, and onMapReady(GoogleMap) builds a new one.
		if (clusterManager != null) clusterManager = null;
	
		if (selectedCluster != null) selectedCluster = null;
		if (selectedItem != null) selectedItem = null;
		
		ListView listView = (ListView)findViewById(R.id.scoresList);
		if (listView != null) {
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
		}

		// results is set to null here. The loader task replaces it with a new list, and
		// onMapReady(GoogleMap) checks it for null before reading.
		if (results != null) {
			results.clear();
			results = null;
		}
		
		if (resultsAdapter != null) {
			resultsAdapter.clear();
			resultsAdapter = null;
		}
		
		super.onPause();
		
	}
	
	
	/**
	 * A non-negative id comes from a list tap and selects the single-delete text. A negative id,
	 * such as -2 from the trash button, selects the delete-all text. The id is passed unchanged to
	 * ResultsLoaderTask, which hands it to database.delete before reloading.
	 */
	private void showDeleteDialog(final int id) {
		
		// A second request is ignored while a confirmation is visible, so repeated taps cannot
		// stack dialogs.
		if (deleteDialog != null && deleteDialog.isShowing()) return;
			
		deleteDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
		deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deleteDialog.setContentView(R.layout.delete_dialog);

		Button yesButton = (Button)deleteDialog.findViewById(R.id.yesDeleteDialogBtn);
		Button noButton = (Button)deleteDialog.findViewById(R.id.noDeleteDialogBtn);
		TextView deleteDialogText = (TextView)deleteDialog.findViewById(R.id.deleteDialogTxt);
		
		if (id >= 0) {
			deleteDialogText.setText(getResources().getString(R.string.czyNaPewnoUsunacTxt));
		} else {
			deleteDialogText.setText(getResources().getString(R.string.deleteAllResultsTxt));
		}
				
		noButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}				
		});
						
		yesButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
				// The confirmation is dismissed first; the task then shows its own progress dialog
				// while it deletes and reloads.
				new ResultsLoaderTask(id, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}				
		});
		
		// Showing is skipped when the activity is finishing, since its window may already be going
		// away.
		if (!isFinishing()) deleteDialog.show();
		
	}
	
	
	/**
	 * onPreExecute shows a non-cancelable progress dialog. doInBackground posts all database work
	 * to the UI thread. onPostExecute dismisses the dialog, builds the adapter and, in map mode,
	 * requests the map. Callers that only reload pass -1, and that value reaches database.delete
	 * unchanged.
	 */
	public class ResultsLoaderTask extends AsyncTask<Void, Void, Void> {
		
		private long resultId;
		
		/**
		 * A weak reference lets a task that outlives the activity avoid keeping it in memory.
		 * Every callback checks for null before using it.
		 */
		private final WeakReference<ResultsActivity> activityRef;
		
		public ResultsLoaderTask(long id, ResultsActivity act) {
			activityRef = new WeakReference<ResultsActivity>(act);
			resultId = id;
		}
		
		@Override
		protected Void doInBackground(Void... dummy) {
			
			if (activityRef != null) {
				ResultsActivity act = activityRef.get();
				if (act != null) {
					// The delete, the count, the query and the rebuild of results all run in this
					// Runnable on the UI thread. doInBackground only posts it and returns.
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
				
							// This assigns the outer activity's field on every reload, so onPause
							// and onDestroy close the most recent instance.
							database = new ResultsDatabase(getApplicationContext());
							database.open();
							database.delete(resultId);
							// The count is taken after the delete, so the loop reads only the rows
							// that remain.
							int n = database.count();
							
							// A new list is assigned rather than refilling the old one, because
							// onPause may have set the field to null.
							results = new ArrayList<SpeedResult>();
							results.clear();
							
							// Sorting by "date" is mapped to the id column, so date order follows
							// row ids. The other orders (latency, download, upload) pass through
							// as they are, with ASC or DESC.
							Cursor cursor = database.queryOrdered(Main.order.replace("date", "id"), Main.sortOrder);
							// Reads row i for each of the n rows. Rows that readResult returns as
							// null are skipped, so results can end up shorter than n.
							for (int i = 0; i < n; i++) {
								SpeedResult res = database.readResult(cursor, i);
								if (res != null) results.add(res);
							}
							
							cursor.close();
							database.close();
							
						}
					});
				}
			}
			
			return null;
			
		}
		
		@Override
		protected void onPreExecute() {
			
			// display progress dialog
			if (activityRef != null) {
				ResultsActivity act = activityRef.get();
				if (act != null) {
					// An earlier dialog is dismissed before the field is replaced; otherwise its
					// reference would be lost while it stays on screen.
					if (act.progressDialog != null && act.progressDialog.isShowing()) {
						act.progressDialog.dismiss();
					}
					act.progressDialog = new Dialog(act, R.style.Theme_Dialog_Translucent);
					act.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					act.progressDialog.setContentView(R.layout.progress_dialog);								
					// Not cancelable, so it stays up until onPostExecute or onPause dismisses it.
					act.progressDialog.setCancelable(false);
					TextView tv = (TextView)act.progressDialog.findViewById(R.id.progressDialogTxt);
					tv.setText(act.getResources().getString(R.string.ladowanieTxt));
					if (!act.isFinishing()) act.progressDialog.show();
				}
			}
			
		}
		
		@Override
		protected void onPostExecute(Void dummy) {
		
			// hide progress dialog and activate new array adapter
			if (activityRef != null) {
				ResultsActivity act = activityRef.get();
				if (act != null) {
					if (act.progressDialog != null) act.progressDialog.dismiss();
					// onPause may have cleared results after the reload ran; the next resume
					// loads them again.
					if (results != null) {
						// The adapter wraps the static results list and receives the current unit
						// for its number formatting.
						resultsAdapter = new SpeedResultsAdapter(
								act.getApplicationContext(), 
								R.layout.results_list_item, 
								results, 
								Main.unit);
						
						ListView listView = (ListView)act.findViewById(R.id.scoresList);
						if (listView != null) {
							listView.setAdapter(resultsAdapter);
							// Tapping a row opens the delete confirmation for that row's result
							// id.
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,View arg1,int position,long id) {
									if (resultsAdapter.getItem(position) != null) {
										final int resultId = ((SpeedResult) resultsAdapter.getItem(position)).getId();
										showDeleteDialog(resultId);
									}
								}
							});
						}
						
						// In map mode, markers are built only after this load has finished,
						// through getMapAsync calling onMapReady with the new results.
						if (!Main.showListResults) {
							SupportMapFragment fragment = (SupportMapFragment)act.getSupportFragmentManager().findFragmentById(R.id.scoresMap);
							fragment.getMapAsync(act);
						}
						
					}
				}
			}
			
		}
	}
	

	/**
	 * Returns false, so the click is not consumed.
	 */
	@Override
	public boolean onClusterClick(final Cluster<MapResultItem> cluster) {
		
		return false;
	
	}

	
	/**
	 * Returns false, so the click is not consumed.
	 */
	@Override
	public boolean onClusterItemClick(final MapResultItem item) {
		
		return false;
	
	}

	
	/**
	 * Info window for a single result marker. It reads the static selectedItem set by the click
	 * listener in onMapReady, not the Marker passed in.
	 */
	public static class ResultInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		public ResultInfoWindowAdapter() {
		}

		
		/**
		 * Returning null keeps the map's default window frame, so only getInfoContents supplies
		 * the inner view.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			
			return null;
			
		}

		
		@Override
		public View getInfoContents(Marker marker) {
			
			String text1 = MyBroadbandApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
			String text2 = MyBroadbandApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
			
			if (selectedItem != null) {
				text1 = selectedItem.getLabel();
				// A fixed '.' separator keeps the decimal point the same in every locale. For
				// example, 12.5 formats as "12.50".
				DecimalFormat df1 = new DecimalFormat("0.00");
				DecimalFormatSymbols decF1 = new DecimalFormatSymbols();						
				decF1.setDecimalSeparator('.');
				df1.setDecimalFormatSymbols(decF1);
				// Unit 0 shows download and upload as stored, in kbps. Unit 1 divides them by 1000
				// for Mbps, so 2500 becomes "2.50". Any other unit leaves the placeholder text.
				// Ping uses the item's own text in both cases.
				if (Main.unit == 0L) {											
					text2 = MyBroadbandApp.getAppContext().getResources().getString(R.string.siecTxt) + ": " + selectedItem.getNetwork() + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + selectedItem.getPingText() + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + df1.format(selectedItem.getDownload()) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.kbpsTxt) + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + df1.format(selectedItem.getUpload()) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.kbpsTxt);
				} else if (Main.unit == 1L) {											
					text2 = MyBroadbandApp.getAppContext().getResources().getString(R.string.siecTxt) + ": " + selectedItem.getNetwork() + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + selectedItem.getPingText() + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + df1.format(selectedItem.getDownload()/1000) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.mbpsTxt) + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + df1.format(selectedItem.getUpload()/1000) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.mbpsTxt);
				}
			}			
			
			// our custom info window
			LinearLayout ll = new LinearLayout(MyBroadbandApp.getAppContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundColor(Color.TRANSPARENT);
			
			TextView tv1 = new TextView(MyBroadbandApp.getAppContext());
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			tv1.setTextColor(Color.BLACK);
			tv1.setGravity(Gravity.CENTER);
			tv1.setTypeface(null, Typeface.BOLD);
			tv1.setText(text1);

			TextView tv2 = new TextView(MyBroadbandApp.getAppContext());
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			tv2.setGravity(Gravity.CENTER);
			tv2.setTextColor(Color.GRAY);
			tv2.setText(text2);
						
			ll.addView(tv1);
			ll.addView(tv2);
			
			return ll;
			
		}
	}

	
	/**
	 * Info window for a cluster marker. It averages ping, download and upload over the static
	 * selectedCluster, splitting mobile results from the rest into two sections.
	 */
	public static class AverageInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		public AverageInfoWindowAdapter() {
		}

		
		@Override
		public View getInfoWindow(Marker marker) {
			
			return null;
			
		}

		
		@Override
		public View getInfoContents(Marker marker) {

			int count1 = 0;
			int count2 = 0;
			double avgPing2 = 0;
			double avgPing1 = 0;
			double avgDown2 = 0;
			double avgDown1 = 0;
			double avgUp2 = 0;
			double avgUp1 = 0;
			String text1 = MyBroadbandApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
			String text2 = MyBroadbandApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
			String text3 = MyBroadbandApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
			String text4 = MyBroadbandApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
			
			// count average values for cluster
			if (selectedCluster != null && selectedCluster.getItems() != null && selectedCluster.getItems().size() > 0) {
				for (MapResultItem i: selectedCluster.getItems()) {
					// Type codes ending in 2 or 3 count as mobile (count1, the avg…1 sums). Every
					// other code goes to the first group (count2, the avg…2 sums). Example: types
					// 11, 32 and 23 give one result in the first group and two mobile.
					if ((i.getType() % 10) != 2
							&& (i.getType() % 10) != 3) {						
						avgPing2 += i.getPing();
						avgDown2 += i.getDownload();
						avgUp2 += i.getUpload();
						count2++;
					} else {
						avgPing1 += i.getPing();
						avgDown1 += i.getDownload();
						avgUp1 += i.getUpload();
						count1++;
					}
				}
				// Sums become means only for a non-empty group, which avoids dividing by zero. An
				// empty group keeps 0 and is later left out of the layout.
				if (count1 > 0) {
					avgPing1/=count1;
					avgDown1/=count1;
					avgUp1/=count1;
				}
				if (count2 > 0) {
					avgPing2/=count2;
					avgDown2/=count2;
					avgUp2/=count2;
				}
				// Each header carries its group size; the example above gives "(1)" for Wi-Fi and
				// "(2)" for mobile.
				text1 = MyBroadbandApp.getAppContext().getResources().getString(R.string.sredniWynikiWifiTxt) + " (" + count2 + ")";
				text3 = MyBroadbandApp.getAppContext().getResources().getString(R.string.sredniWynikiMobileTxt) + " (" + count1 + ")";
				DecimalFormat df1 = new DecimalFormat("0.00");
				DecimalFormatSymbols decF1 = new DecimalFormatSymbols();						
				decF1.setDecimalSeparator('.');
				df1.setDecimalFormatSymbols(decF1);
				if (Main.unit == 0L) {
					text2 = MyBroadbandApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + df1.format(avgPing2) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + df1.format(avgDown2) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.kbpsTxt) + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + df1.format(avgUp2) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.kbpsTxt);
					text4 = MyBroadbandApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + df1.format(avgPing1) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + df1.format(avgDown1) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.kbpsTxt) + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + df1.format(avgUp1) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.kbpsTxt);
				} else if (Main.unit == 1L) {
					// In Mbps mode, download and upload averages are divided by 1000, while the
					// ping average stays in ms with two decimals.
					text2 = MyBroadbandApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + df1.format(avgPing2) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + df1.format(avgDown2/1000) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.mbpsTxt) + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + df1.format(avgUp2/1000) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.mbpsTxt);
					text4 = MyBroadbandApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + df1.format(avgPing1) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + df1.format(avgDown1/1000) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.mbpsTxt) + "\n" + MyBroadbandApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + df1.format(avgUp1/1000) + " " + MyBroadbandApp.getAppContext().getResources().getString(R.string.mbpsTxt);
				}
			}
			
			LinearLayout ll = new LinearLayout(MyBroadbandApp.getAppContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundColor(Color.TRANSPARENT);

			TextView tv1 = new TextView(MyBroadbandApp.getAppContext());
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			tv1.setTextColor(Color.BLACK);
			tv1.setGravity(Gravity.CENTER);
			tv1.setTypeface(null, Typeface.BOLD);
			tv1.setText(text1);
			
			TextView tv2 = new TextView(MyBroadbandApp.getAppContext());
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			tv2.setGravity(Gravity.CENTER);
			tv2.setTextColor(Color.GRAY);
			tv2.setText(text2);
			
			TextView tv3 = new TextView(MyBroadbandApp.getAppContext());
			tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			tv3.setTextColor(Color.BLACK);
			tv3.setGravity(Gravity.CENTER);
			tv3.setTypeface(null, Typeface.BOLD);
			tv3.setText(text3);
			
			TextView tv4 = new TextView(MyBroadbandApp.getAppContext());
			tv4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			tv4.setGravity(Gravity.CENTER);
			tv4.setTextColor(Color.GRAY);
			tv4.setText(text4);
			
			// add to main linear layout all additional views
			if (count2 > 0) {
				ll.addView(tv1);
				ll.addView(tv2);
			}
			if (count1 > 0) {
				ll.addView(tv3);
				ll.addView(tv4);
			}
			
			return ll;
			
		}
	}
	
	
	/**
	 * Draws each single result with the icon that getConnectionIcon picks from its type. The
	 * constructor reads the static map and clusterManager, so it must be built after both are set,
	 * as onMapReady does.
	 */
	private static class ClusterMarkerRenderer extends DefaultClusterRenderer<MapResultItem> {

        public ClusterMarkerRenderer() {
            super(MyBroadbandApp.getAppContext(), map, clusterManager);
        }

        
        @Override
        protected void onBeforeClusterItemRendered(MapResultItem item, MarkerOptions markerOptions) {
        	
            super.onBeforeClusterItemRendered(item, markerOptions);
        	// Markers cannot be dragged and carry the item's title.
        	markerOptions.draggable(false);
            markerOptions.title(item.getTitle());            
            markerOptions.icon(BitmapDescriptorFactory.fromResource(getConnectionIcon(item.getType())));
            
        }

        
        @Override
        protected void onClusterItemRendered(MapResultItem item, Marker marker) {
        	
            super.onClusterItemRendered(item, marker);
            
        }
             

        /**
         * Returns true only when getSize() exceeds 1 and the zoom is below maxZoom; at or above maxZoom
         * it always returns false. Both values come from the camera listener. Before the first
         * camera change they keep their initial 15 and 30.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster<MapResultItem> cluster) {
			
        	// don't convert cluster to single markers at max zoom
        	if (cluster.getSize() > 1) { 
        		if (currentZoom < maxZoom) {
        			return true;
        		}
        	}
        	return false;
        	
        }
        
    }

	
	@Override
	public void onClusterInfoWindowClick(Cluster<MapResultItem> cluster) {
		
	}

	
	@Override
	public void onClusterItemInfoWindowClick(MapResultItem item) {
		
	}
	
	
	/**
	 * Static factory for the camera listener. The listener reads the static map and
	 * clusterManager, so both must be set before the camera moves; onMapReady sets them before
	 * installing it.
	 */
	private static GoogleMap.OnCameraChangeListener createCameraListener() {
	
	    return new GoogleMap.OnCameraChangeListener() {
	    	@Override
	    	public void onCameraChange(CameraPosition cameraPosition) {
				
	    		// The zoom values are stored before the cluster manager reclusters, because
	    		// shouldRenderAsCluster reads them during that pass.
	    		currentZoom = map.getCameraPosition().zoom;
				maxZoom = map.getMaxZoomLevel();
				// Forwarding the camera position lets the cluster manager recompute clusters for
				// the new zoom.
				clusterManager.onCameraChange(map.getCameraPosition());				
				
	    	};
		};
		
	}

	
	/**
	 * Creates a new ClusterManager and routes marker clicks and info windows through it. It then
	 * adds a cluster item for each located result. Finally it either moves the camera to the
	 * located result with the highest id, or shows the GPS panel when no result has a location.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		
		if (googleMap !=  null) {
			map = googleMap;
			UiSettings settings = map.getUiSettings();
			settings.a(true);
			settings.e(true);
			settings.f(true);
			settings.d(true);
	        settings.g(true);
	        settings.b(true);
	        settings.c(false);
			// Removes markers left from an earlier map session before new items are added.
			map.clear();
			
	        // The cluster manager is assigned before the renderer is constructed, because the
	        // renderer's constructor reads the static field.
	        clusterManager = new ClusterManager<MapResultItem>(this, map);
	        clusterManager.setRenderer(new ClusterMarkerRenderer());
			clusterManager.setOnClusterInfoWindowClickListener(this);
			map.setOnCameraChangeListener(createCameraListener());
			map.setOnMarkerClickListener(clusterManager);
			map.setOnInfoWindowClickListener(clusterManager);
			// The marker manager dispatches info windows per collection: cluster markers use
			// AverageInfoWindowAdapter and single markers use ResultInfoWindowAdapter.
			map.setInfoWindowAdapter(clusterManager.getMarkerManager());
			clusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new AverageInfoWindowAdapter());
			clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new ResultInfoWindowAdapter());
			clusterManager.setOnClusterItemClickListener(this);
			clusterManager.setOnClusterItemInfoWindowClickListener(this);			
			// This listener stores the clicked cluster for AverageInfoWindowAdapter and returns
			// false, so the click is not consumed and the info window can open.
			clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MapResultItem>() {
	            @Override
	            public boolean onClusterClick(Cluster<MapResultItem> cluster) {
	            	
	            	selectedCluster = cluster;
	            	return false;
	            
	            }
	        });
			// This listener stores the clicked item for ResultInfoWindowAdapter and also leaves
			// the click unconsumed.
			clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MapResultItem>() {
	            @Override
	            public boolean onClusterItemClick(MapResultItem item) {
	            	
	            	selectedItem = item;
	            	return false;
	            	
	            }
	        });
			
			// add results
			LatLng currentLatLng = null;
			if (results != null) {
				// Starting at -1 lets the first located result win. Example: located ids 3 and 7
				// plus an unlocated 9 put the camera on id 7.
				int max_id = -1;
				for (int i = 0; i < results.size(); i++) {
					final SpeedResult res = results.get(i);
					if (res != null) {
						// 91 / 181 mark a result without a location
						if (res.getLat() != 91.0 && res.getLon() != 181.0) {
							if (res.getId() > max_id) {
								max_id = res.getId();
								currentLatLng = new LatLng(res.getLat(), res.getLon());
							}
							// Each located result becomes one cluster item holding the values the
							// info windows display.
							clusterManager.addItem(new MapResultItem(res.getLat(), res.getLon(), res.getDate(), res.getLatency(), res.getDownload(), res.getUpload(), res.getConnectionCode(), res.getNetworkName()));
						}
					}
				}
			}
			
			// At least one result has a location. The map panel is shown and the camera goes to
			// that point at zoom 15, animated over 1500 ms when Main.tweenAnimations is on,
			// otherwise moved at once.
			if (currentLatLng != null) {
				
				LinearLayout ll1 = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
				LinearLayout ll2 = (LinearLayout)findViewById(R.id.scoresMapPanel);
				LinearLayout ll3 = (LinearLayout)findViewById(R.id.scoresGPSPanel);
				ListView listView = (ListView)findViewById(R.id.scoresList);
				if (ll1 != null && ll2 != null && listView != null && ll3 != null) {
					ll1.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					ll2.setVisibility(View.VISIBLE);
					ll3.setVisibility(View.GONE);
				}
				
				CameraPosition cp = CameraPosition.fromLatLngZoom(currentLatLng, 15);
				if (Main.tweenAnimations) map.animateCamera(CameraUpdateFactory.newCameraPosition(cp), 1500, null);
				else map.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
				
			} else {
				
				LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);	
				
				// No result has a location, but a location provider is enabled. The GPS panel is
				// shown with brakGPSTxt2 and the settings button is hidden.
				if (lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
					
					LinearLayout ll1 = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
					LinearLayout ll2 = (LinearLayout)findViewById(R.id.scoresMapPanel);
					LinearLayout ll3 = (LinearLayout)findViewById(R.id.scoresGPSPanel);
					ListView listView = (ListView)findViewById(R.id.scoresList);
					Button scoresGPSButton = (Button)findViewById(R.id.scoresGPSButton);
					TextView scoresGPSText = (TextView)findViewById(R.id.scoresGPSTxt);					
					if (ll1 != null && ll2 != null && ll3 != null && scoresGPSButton != null && scoresGPSText != null) {
						ll1.setVisibility(View.GONE);
						ll2.setVisibility(View.GONE);
						ll3.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						scoresGPSButton.setVisibility(View.GONE);
						scoresGPSText.setText(getResources().getString(R.string.brakGPSTxt2));
					}			
					
				} else {
					
					// Neither provider is enabled, or there is no LocationManager. The GPS panel
					// is shown with brakGPSTxt and the button that opens location settings.
					LinearLayout ll1 = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
					LinearLayout ll2 = (LinearLayout)findViewById(R.id.scoresMapPanel);
					LinearLayout ll3 = (LinearLayout)findViewById(R.id.scoresGPSPanel);
					ListView listView = (ListView)findViewById(R.id.scoresList);
					Button scoresGPSButton = (Button)findViewById(R.id.scoresGPSButton);
					TextView scoresGPSText = (TextView)findViewById(R.id.scoresGPSTxt);					
					if (ll1 != null && ll2 != null && ll3 != null && scoresGPSButton != null && scoresGPSText != null) {
						ll1.setVisibility(View.GONE);
						ll2.setVisibility(View.GONE);
						ll3.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						scoresGPSButton.setVisibility(View.VISIBLE);
						scoresGPSText.setText(getResources().getString(R.string.brakGPSTxt));
					}			
					
				} 
			}
		}
	}
	
	
	/**
	 * Runs each time the tab appears. It sets the parent menu icons and header, the share and
	 * trash buttons, the sortable column headers and the list/map switch, then starts a load.
	 * onPause detaches the listeners attached here.
	 */
	@Override
	protected void onResume() {
		
		ImageView startBtn = (ImageView)getParent().findViewById(R.id.startMenuBtn);
		ImageView resultsBtn = (ImageView)getParent().findViewById(R.id.wynikiMenuBtn);
		ImageView signalBtn = (ImageView)getParent().findViewById(R.id.sygnalMenuBtn);
		ImageView settingsBtn = (ImageView)getParent().findViewById(R.id.ustawieniaMenuBtn);
		
		if (startBtn != null && resultsBtn != null && signalBtn != null && settingsBtn != null) {
			// Only the results icon uses its active drawable.
			startBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.start_btn));
			resultsBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.results_btn_act));
			signalBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.signal_btn));
			settingsBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.settings_btn));
		}
		
		TextView headerText = (TextView)getParent().findViewById(R.id.header_txt);
		if (headerText != null) {
			headerText.setText(this.getResources().getString(R.string.wynikiTabTxt));
		}
		
		ImageView sortBtn = (ImageView)getParent().findViewById(R.id.header_btn);
		ImageView clearBtn = (ImageView)getParent().findViewById(R.id.trash_btn);
		
		// header_btn shares resultsAdapter.toCsv() as plain text through a chooser. Before a load
		// has built the adapter, a tap does nothing.
		if (sortBtn != null) {
			sortBtn.setVisibility(View.VISIBLE);
			sortBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (resultsAdapter != null) {
						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, resultsAdapter.toCsv());
						startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.csvFileTxt)));
					}
				}
			});
		}
		if (clearBtn != null) {
			clearBtn.setVisibility(View.VISIBLE);
			clearBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// -2 selects the delete-all confirmation in showDeleteDialog.
					showDeleteDialog(-2);
				}
			});
		}
	
		LinearLayout ll = (LinearLayout)getParent().findViewById(R.id.secondary_menu_layout);
		if (ll != null) ll.setVisibility(View.VISIBLE);
		
		TextView tv1 = (TextView)findViewById(R.id.results_title_date_txt);
		TextView tv2 = (TextView)findViewById(R.id.results_title_ping_txt);
		TextView tv3 = (TextView)findViewById(R.id.results_title_download_txt);
		TextView tv4 = (TextView)findViewById(R.id.results_title_upload_txt);
		
		if (tv1 != null) {
			
			// Each header tap flips Main.sortOrder between DESC and ASC, whichever column was
			// active before. It then sets Main.order, saves both to "myPrefs" under "sort" and
			// "ord", highlights the tapped header and reloads. Example: DESC by date, then tapping
			// ping, gives latency ASC.
			tv1.setOnClickListener(new TextView.OnClickListener() {
				@Override
				public void onClick(View v) {
					Main.sortOrder = Main.sortOrder.equals("DESC") ? "ASC" : "DESC";
					Main.order = "date";
					SharedPreferences sp = getSharedPreferences("myPrefs", MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();				
					ed.putString("sort", Main.sortOrder);
					ed.putString("ord", Main.order);
					// commit writes the preferences synchronously, before the reload starts.
					ed.commit();
					if (tv1 != null && tv2 != null && tv3 != null && tv4 != null) {
						tv1.setBackgroundDrawable(getResources().getDrawable(R.drawable.results_selected_header_bg));
						tv2.setBackgroundDrawable(null);
						tv3.setBackgroundDrawable(null);
						tv4.setBackgroundDrawable(null);
					}
					new ResultsLoaderTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}				
			});
			
		}
		
		if (tv2 != null) {
			
			// Same flow as the date header, ordering by latency.
			tv2.setOnClickListener(new TextView.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Main.sortOrder = Main.sortOrder.equals("DESC") ? "ASC" : "DESC";
					Main.order = "latency";
					SharedPreferences sp = getSharedPreferences("myPrefs", MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();				
					ed.putString("sort", Main.sortOrder);
					ed.putString("ord", Main.order);
					ed.commit();
					if (tv1 != null && tv2 != null && tv3 != null && tv4 != null) {
						tv1.setBackgroundDrawable(null);
						tv2.setBackgroundDrawable(getResources().getDrawable(R.drawable.results_selected_header_bg));
						tv3.setBackgroundDrawable(null);
						tv4.setBackgroundDrawable(null);
					}
					new ResultsLoaderTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}				
			});
			
		}
		
		if (tv3 != null) {
			
			// Same flow as the date header, ordering by download.
			tv3.setOnClickListener(new TextView.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Main.sortOrder = Main.sortOrder.equals("DESC") ? "ASC" : "DESC";
					Main.order = "download";
					SharedPreferences sp = getSharedPreferences("myPrefs", MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();				
					ed.putString("sort", Main.sortOrder);
					ed.putString("ord", Main.order);
					ed.commit();
					if (tv1 != null && tv2 != null && tv3 != null && tv4 != null) {
						tv1.setBackgroundDrawable(null);
						tv2.setBackgroundDrawable(null);
						tv3.setBackgroundDrawable(getResources().getDrawable(R.drawable.results_selected_header_bg));
						tv4.setBackgroundDrawable(null);
					}
					new ResultsLoaderTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}				
			});
			
		}
		
		if (tv4 != null) {
			
			// Same flow as the date header, ordering by upload.
			tv4.setOnClickListener(new TextView.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Main.sortOrder = Main.sortOrder.equals("DESC") ? "ASC" : "DESC";
					Main.order = "upload";
					SharedPreferences sp = getSharedPreferences("myPrefs", MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();				
					ed.putString("sort", Main.sortOrder);
					ed.putString("ord", Main.order);
					ed.commit();
					if (tv1 != null && tv2 != null && tv3 != null && tv4 != null) {
						tv1.setBackgroundDrawable(null);
						tv2.setBackgroundDrawable(null);
						tv3.setBackgroundDrawable(null);
						tv4.setBackgroundDrawable(getResources().getDrawable(R.drawable.results_selected_header_bg));
					}
					new ResultsLoaderTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}				
			});
			
		}
		
		// set texts based on units (every time app resumes)
		if (Main.unit == 0L) {
			
			if (tv1 != null) {
				SpannableStringBuilder str = new SpannableStringBuilder();
				str.append(getResources().getString(R.string.dataCzasTxt1)).append("\n").append(getResources().getString(R.string.dataCzasTxt2));
				str.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/montserrat-bold.otf")), 0, getResources().getString(R.string.dataCzasTxt1).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv1.setText(str, BufferType.SPANNABLE);
			}
			if (tv2 != null) {
				SpannableStringBuilder str = new SpannableStringBuilder();
				str.append(getResources().getString(R.string.pingTxt)).append("\n").append(getResources().getString(R.string.msTxt));
				str.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/montserrat-bold.otf")), 0, getResources().getString(R.string.pingTxt).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv2.setText(str, BufferType.SPANNABLE);
			}
			if (tv3 != null) {
				SpannableStringBuilder str = new SpannableStringBuilder();
				str.append(getResources().getString(R.string.downloadTxt)).append("\n").append(getResources().getString(R.string.kbpsTxt));
				str.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/montserrat-bold.otf")), 0, getResources().getString(R.string.downloadTxt).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv3.setText(str, BufferType.SPANNABLE);
			}
			if (tv4 != null) {
				SpannableStringBuilder str = new SpannableStringBuilder();
				str.append(getResources().getString(R.string.uploadTxt)).append("\n").append(getResources().getString(R.string.kbpsTxt));
				str.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/montserrat-bold.otf")), 0, getResources().getString(R.string.uploadTxt).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv4.setText(str, BufferType.SPANNABLE);
			}
			
		} else if (Main.unit == 1L) {
			
			if (tv1 != null) {
				SpannableStringBuilder str = new SpannableStringBuilder();
				str.append(getResources().getString(R.string.dataCzasTxt1)).append("\n").append(getResources().getString(R.string.dataCzasTxt2));
				str.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/montserrat-bold.otf")), 0, getResources().getString(R.string.dataCzasTxt1).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv1.setText(str, BufferType.SPANNABLE);
			}
			if (tv2 != null) {
				SpannableStringBuilder str = new SpannableStringBuilder();
				str.append(getResources().getString(R.string.pingTxt)).append("\n").append(getResources().getString(R.string.msTxt));
				str.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/montserrat-bold.otf")), 0, getResources().getString(R.string.pingTxt).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv2.setText(str, BufferType.SPANNABLE);
			}
			if (tv3 != null) {
				SpannableStringBuilder str = new SpannableStringBuilder();
				str.append(getResources().getString(R.string.downloadTxt)).append("\n").append(getResources().getString(R.string.mbpsTxt));
				str.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/montserrat-bold.otf")), 0, getResources().getString(R.string.downloadTxt).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv3.setText(str, BufferType.SPANNABLE);
			}
			if (tv4 != null) {
				SpannableStringBuilder str = new SpannableStringBuilder();
				str.append(getResources().getString(R.string.uploadTxt)).append("\n").append(getResources().getString(R.string.mbpsTxt));
				str.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/montserrat-bold.otf")), 0, getResources().getString(R.string.uploadTxt).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv4.setText(str, BufferType.SPANNABLE);
			}
			
		} 
		
		// set correct backgrounds for selected title
		if (tv1 != null && tv2 != null && tv3 != null && tv4 != null) {
			// Highlights the header that matches Main.order. "type" or any unlisted value leaves
			// all four headers plain.
			if (!Main.order.equals("type")) {
				
				if (Main.order.equals("date")) {
					
					tv1.setBackgroundDrawable(getResources().getDrawable(R.drawable.results_selected_header_bg));
					tv2.setBackgroundDrawable(null);
					tv3.setBackgroundDrawable(null);
					tv4.setBackgroundDrawable(null);
					
				} else if (Main.order.equals("latency")) {
					
					tv1.setBackgroundDrawable(null);
					tv2.setBackgroundDrawable(getResources().getDrawable(R.drawable.results_selected_header_bg));
					tv3.setBackgroundDrawable(null);
					tv4.setBackgroundDrawable(null);
					
				} else if (Main.order.equals("download")) {
					
					tv1.setBackgroundDrawable(null);
					tv2.setBackgroundDrawable(null);
					tv3.setBackgroundDrawable(getResources().getDrawable(R.drawable.results_selected_header_bg));
					tv4.setBackgroundDrawable(null);
					
				} else if (Main.order.equals("upload")) {
					
					tv1.setBackgroundDrawable(null);
					tv2.setBackgroundDrawable(null);
					tv3.setBackgroundDrawable(null);
					tv4.setBackgroundDrawable(getResources().getDrawable(R.drawable.results_selected_header_bg));
					
				} else {
					
					tv1.setBackgroundDrawable(null);
					tv2.setBackgroundDrawable(null);
					tv3.setBackgroundDrawable(null);
					tv4.setBackgroundDrawable(null);
					
				}
				
			} else {
				
				tv1.setBackgroundDrawable(null);
				tv2.setBackgroundDrawable(null);
				tv3.setBackgroundDrawable(null);
				tv4.setBackgroundDrawable(null);
				
			}
		}
		
		// set listeners for buttons to show correct list
		final Button resListBtn = (Button)getParent().findViewById(R.id.resultsListBtn);
		// Final so that both listeners can set the selected state of both buttons.
		final Button resMapBtn = (Button)getParent().findViewById(R.id.resultsMapBtn);
		
		if (resListBtn != null) {
			
			// Switching to the list saves showListResults as true, shows the header and list
			// panels, hides the map and GPS panels, and reloads.
			resListBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					((MyBroadbandApp) getApplication()).getTracker(MyBroadbandApp.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setAction("i_results_list").build());
					Main.showListResults = true;
					SharedPreferences sp = getSharedPreferences("myPrefs", MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					ed.putBoolean("showListResults", Main.showListResults);
					ed.commit();
					if (resListBtn != null && resMapBtn != null) {
						resListBtn.setSelected(true);
						resMapBtn.setSelected(false);
					}
					LinearLayout ll1 = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
					LinearLayout ll2 = (LinearLayout)findViewById(R.id.scoresMapPanel);
					LinearLayout ll3 = (LinearLayout)findViewById(R.id.scoresGPSPanel);
					ListView listView = (ListView)findViewById(R.id.scoresList);
					if (ll1 != null && ll2 != null && listView != null && ll3 != null) {
						ll1.setVisibility(View.VISIBLE);
						listView.setVisibility(View.VISIBLE);
						ll2.setVisibility(View.GONE);
						ll3.setVisibility(View.GONE);
					}	
					new ResultsLoaderTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			
		}
		
		if (resMapBtn != null) {		
			
			// Switching to the map saves showListResults as false, checks Google Play services and
			// reloads. onPostExecute then requests the map.
			resMapBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					((MyBroadbandApp) getApplication()).getTracker(MyBroadbandApp.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setAction("i_results_map").build());
					Main.showListResults = false;
					SharedPreferences sp = getSharedPreferences("myPrefs", MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					ed.putBoolean("showListResults", Main.showListResults);
					ed.commit();
					if (resListBtn != null && resMapBtn != null) {
						resListBtn.setSelected(false);
						resMapBtn.setSelected(true);
					}
					LinearLayout ll1 = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
					LinearLayout ll2 = (LinearLayout)findViewById(R.id.scoresMapPanel);
					LinearLayout ll3 = (LinearLayout)findViewById(R.id.scoresGPSPanel);
					ListView listView = (ListView)findViewById(R.id.scoresList);
					if (ll1 != null && ll2 != null && listView != null && ll3 != null) {
						// Map view hides all four panels here. Which panel appears is settled in
						// onMapReady(GoogleMap) once the loader has finished.
						ll1.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
						ll2.setVisibility(View.GONE);
						ll3.setVisibility(View.GONE);
					}
					// A dialog is shown only when getErrorDialog returns one for this result code.
					// 10 is the request code it reports back with.
					int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ResultsActivity.this);
					Dialog d = GoogleApiAvailability.getInstance().getErrorDialog(ResultsActivity.this, resultCode, 10);					
					if (d != null) d.show();
					new ResultsLoaderTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
		
		// Restores the saved mode here without loading. The load at the end of this method fills
		// whichever view is chosen.
		if (Main.showListResults) {
			if (resListBtn != null && resMapBtn != null) {
				resListBtn.setSelected(true);
				resMapBtn.setSelected(false);
			}
			LinearLayout ll1 = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
			LinearLayout ll2 = (LinearLayout)findViewById(R.id.scoresMapPanel);
			LinearLayout ll3 = (LinearLayout)findViewById(R.id.scoresGPSPanel);
			ListView listView = (ListView)findViewById(R.id.scoresList);
			if (ll1 != null && ll2 != null && listView != null && ll3 != null) {
				ll1.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.GONE);
				ll3.setVisibility(View.GONE);
			}	
		} else {
			if (resListBtn != null && resMapBtn != null) {
				resListBtn.setSelected(false);
				resMapBtn.setSelected(true);
			}
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			Dialog d = GoogleApiAvailability.getInstance().getErrorDialog(ResultsActivity.this, resultCode, 10);					
			if (d != null) d.show();
			LinearLayout ll1 = (LinearLayout)findViewById(R.id.scoresHeadersPanel);
			LinearLayout ll2 = (LinearLayout)findViewById(R.id.scoresMapPanel);
			LinearLayout ll3 = (LinearLayout)findViewById(R.id.scoresGPSPanel);
			ListView listView = (ListView)findViewById(R.id.scoresList);
			if (ll1 != null && ll2 != null && listView != null && ll3 != null) {
				ll1.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				ll2.setVisibility(View.GONE);
				ll3.setVisibility(View.GONE);
			}
		}
		
		Button scoresGPSButton = (Button)findViewById(R.id.scoresGPSButton);
		if (scoresGPSButton != null) {
			// Opens the system location settings so that a provider can be enabled.
			scoresGPSButton.setOnClickListener(new Button.OnClickListener() {            
	            @Override
	            public void onClick(View arg0) {
	            	Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	            	startActivity(i);
	            }
			});
		}
		
		// The load starts last, after every listener and panel is in place, so onPostExecute finds
		// the view and mode already set.
		super.onResume();
		
		// start activity data load
		new ResultsLoaderTask(-1, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		
	}

}
