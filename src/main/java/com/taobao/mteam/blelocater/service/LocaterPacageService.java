/*
 * Locating service like BleLocaterService that also uses Wi-Fi fingerprints and a fingerprint map
 * file named in the binding intent. onBind loads the map named by the KEY_FINGERPRINT extra into
 * LocalSearchMapImple. It then calls init, which creates the pedometer, starts the
 * WifiScanActivity singleton and the background HandlerThread, and posts the locating loop.
 * onCreate only binds the beacon manager, whose connect callback starts ranging. Each pass, about
 * every 100 ms, pushes steps, heading, pressure and periodic beacon and Wi-Fi fingerprints into
 * the map. It sends each valid best point to the client Messenger registered with
 * MSG_CLIENT_START_LOCATING.
 */
package com.taobao.mteam.blelocater.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.mteam.blebase.LocalRssiDataMap;
import com.taobao.mteam.blebase.LocalSearchMapImple;
import com.taobao.mteam.blebase.Point;
import com.taobao.mteam.ibeacon.IBeacon;
import com.taobao.mteam.ibeacon.IBeaconConsumer;
import com.taobao.mteam.ibeacon.IBeaconManager;
import com.taobao.mteam.ibeacon.RangeNotifier;
import com.taobao.mteam.ibeacon.Region;
import com.taobao.mteam.pednav.PedNavigator;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class LocaterPacageService extends Service implements IBeaconConsumer {
	public static final int MSG_SERVER_UPDATE_LOCATION = 100;
	public static final int MSG_CLIENT_START_LOCATING = 200;

	/**
	 * Same registration handler as in BleLocaterService: it stores the client's Messenger from a
	 * MSG_CLIENT_START_LOCATING message and holds the service only weakly.
	 */
	private static final class IncommingHandler extends Handler {

		private final WeakReference<LocaterPacageService> mService;

		private IncommingHandler(LocaterPacageService service) {
			mService = new WeakReference<LocaterPacageService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CLIENT_START_LOCATING:
				LocaterPacageService service = mService.get();
				if (service != null) {
					// A later registration replaces the earlier client, and a null obj stops all
					// sends.
					service.mClientMessenger = (Messenger) msg.obj;
				}
				break;
			}
		}
	}

	private synchronized void sendLocationgMessage(double lat, double lon,
			int layer) {
		// Without a registered client, computed points are discarded.
		if (mClientMessenger != null) {
			// update location, in a new object as the one sent last may still be read
			mLastLocation = new LocationData();
			mLastLocation.lat = lat;
			mLastLocation.lon = lon;
			mLastLocation.layer = layer;

			if (!mLastLocation.isValidData()) {
				return;
			}

			// Send message
			Message msg = Message.obtain(null, MSG_SERVER_UPDATE_LOCATION,
					mLastLocation);
			try {
				mClientMessenger.send(msg); // if error occurs set mClient to
											// null
			} catch (Exception e) {
				// A failed send forgets the client until it registers again.
				mClientMessenger = null;
			}
		}
	}

	private final int INTERVAL = 100;
	static int UPDATE_RSSI_INTERVAL = 20;
	static int sQueryCount = 0;
	/**
	 * Static like sQueryCount, so it is shared across instances; it paces Wi-Fi fingerprint reads
	 * separately from beacon ones.
	 */
	static int sQueryCountWifi = 0;
	private final Messenger mMessenger = new Messenger(new IncommingHandler(
			this));

	private static final String REGION_NAME = "Locating Ranging";
	private final Runnable mLocateRunnable = new Runnable() {
		@Override
		public void run() {
			// Logs both thread ids at verbose level on every pass; they differ because the
			// runnable is posted to the "Locating Thread" handler.
			long currentThreadId = Thread.currentThread().getId();
			long mainThreadId = Looper.getMainLooper().getThread().getId();
			Log.v("LocaterPacageService","current thread:"+currentThreadId+"-main thread:"+mainThreadId);
			long currentTime = System.currentTimeMillis();

			try {

				LocalSearchMapImple lsearch_map = LocalSearchMapImple
						.getInstance(LocaterPacageService.this);

				// Counter tested before its increment, so the beacon fingerprint is read on pass
				// 22 and then every 21 passes.
				if (sQueryCount > UPDATE_RSSI_INTERVAL) {
					sQueryCount = 0;
					String scan_finger = LocalRssiDataMap.getInstance()
							.getRssiMap();
					lsearch_map.updateScan(scan_finger); // update map for the
															// best
															// localization,
															// even the scan
															// is null
				}
				// With the test at > 10, Wi-Fi is read on pass 12 and then every 11 passes, about
				// every 1.1 s, through the same updateScan as beacons.
				if (sQueryCountWifi > 10) {
					sQueryCountWifi = 0;
					// Drains every scan buffered since the previous read, so each batch is used
					// once and averaged per access point.
					String scan_finger_wifi = WifiScanActivity.GetInstance()
							.GetScanResultsRSSI();
					// skip empty or near-empty wifi fingerprints
					if (scan_finger_wifi.length() > 5) {
						lsearch_map.updateScan(scan_finger_wifi);
					}
				}

				// if enable pressure sensor
				if (mPedNavigator.isPressureAvailable()) {
					float pressure = mPedNavigator.getPressure();
					lsearch_map.updatePressure(pressure);
				}

				lsearch_map.updateStep(mSteps, mPedNavigator.getZRotation());
				sQueryCount++;
				sQueryCountWifi++;
				Point r = lsearch_map.getBestPointIn("",
						mPedNavigator.getZRotation(), 1);
				// A zero coordinate means no fix; this retry uses a full INTERVAL and skips the
				// elapsed-time adjustment.
				if (r == null || r.X == 0 || r.Y == 0) {
					mLocateHandler.postDelayed(mLocateRunnable, INTERVAL);
					return;
				}

				// Y goes out as latitude and X as longitude.
				sendLocationgMessage(r.Y, r.X, r.layerId);

				long interval = (System.currentTimeMillis() - currentTime);
				// Delay is 100 ms minus the work time, floored at 0: 40 ms of work gives 60, 150
				// ms gives 0.
				interval = INTERVAL - interval < 0 ? 0 : INTERVAL - interval;
				// Restart the handler
				mLocateHandler.postDelayed(mLocateRunnable, interval);
			} catch (Exception e) {
				// Exceptions are swallowed and the loop keeps its pacing.
				long interval = (System.currentTimeMillis() - currentTime);
				interval = INTERVAL - interval < 0 ? 0 : INTERVAL - interval;
				mLocateHandler.postDelayed(mLocateRunnable, interval);
			}
		}
	};

	private IBeaconManager mIBeaconManager;
	private Handler mLocateHandler;
	private PedNavigator mPedNavigator;

	public static final String KEY_FINGERPRINT = "key_fingerprint";
	/**
	 * Name of the fingerprint map file from the binding intent; it is only read in onBind.
	 */
	private String mFingerPrintFile;

	@Override
	public IBinder onBind(Intent intent) {
		// Get extra
		mFingerPrintFile = intent.getStringExtra(KEY_FINGERPRINT);
		// TextUtils.isEmpty covers both a missing extra (null) and "". The map is loaded before
		// init posts the first pass, so that pass already searches the loaded map.
		if (!TextUtils.isEmpty(mFingerPrintFile)) {
			SetMapFile(mFingerPrintFile);
		}

		// Init others
		init();

		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {

		// Only ranging depends on this bind; the pedometer, Wi-Fi and loop are started from onBind
		// instead.
		mIBeaconManager = IBeaconManager.getInstanceForApplication(this);
		mIBeaconManager.bind(this);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps the default behaviour; starting the service without binding sets up no locating.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Order matters: the pedometer must exist before enablePedNavi dereferences it, and
	 * mLocateHandler before StartLoc posts to it.
	 */
	private void init() {

		// Start Pedometer service
		mPedNavigator = new PedNavigator(this,
				new PedNavigator.PedNavigatorListener() {
					@Override
					public void onLocationChanged(float bearing,
							float trustWorthy, float distance, float time,
							double speed) {
						// Each callback counts one step; the other arguments are not used.
						mSteps++;
					}
				});

		// Init registers the scan receiver and marks it started, so the Start call in StartLoc is
		// then a no-op.
		WifiScanActivity.GetInstance().Init(getApplicationContext());
		enablePedNavi();

		// Start Background handler
		HandlerThread handlerThread = new HandlerThread("Locating Thread"); // start
																			// in
																			// a
																			// new
																			// thread
		handlerThread.start();
		// Define a handler on that thread.
		mLocateHandler = new Handler(handlerThread.getLooper());
		mSteps = 0;

		StartLoc();
	}

	// Pedometer
	private boolean mUsingPedNavi = false;

	/**
	 * Idempotent through the flag; it turns on pressure in the map only when the sensor reports it
	 * as available.
	 */
	public synchronized void enablePedNavi() {
		if (!mUsingPedNavi) {
			mPedNavigator.start();
			if (mPedNavigator.isPressureAvailable()) {
				LocalSearchMapImple lsearch_map = LocalSearchMapImple
						.getInstance(LocaterPacageService.this);
				lsearch_map.enablePressure();

			}
			mUsingPedNavi = true;
		}
	}

	/**
	 * Stops the pedometer without changing the map's pressure setting.
	 */
	public synchronized void disablePedNavi() {
		if (mUsingPedNavi) {
			mPedNavigator.stop();
			mUsingPedNavi = false;
		}
	}

	private Messenger mClientMessenger; // For Client-Service communication
	private LocationData mLastLocation = new LocationData(); // Last location
																// data
																// holder

	@Override
	public void onDestroy() {
		super.onDestroy();

		StopLoc();
	}

	// Pedometer
	private int mSteps = 0;

	@Override
	public void onIBeaconServiceConnect() {
		mIBeaconManager.setRangeNotifier(new RangeNotifier() {

			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons,
					Region region) {
			}
		});
		try {
			mIBeaconManager.startRangingBeaconsInRegion(new Region(REGION_NAME,
					null, null, null));
		} catch (RemoteException e) {
		}
	}

	/**
	 * Loads the named file into the shared map singleton on the binding thread, before any
	 * locating pass.
	 */
	private void SetMapFile(String file_name) {
		// Read the file
		LocalSearchMapImple lsearch_map = LocalSearchMapImple
				.getInstance(LocaterPacageService.this);
		lsearch_map.LoadMaps(file_name);
	}

	private void StartLoc() {
		// Steps are counted from here, since updateStep receives the running total.
		mSteps = 0;
		LocalSearchMapImple lsearch_map = LocalSearchMapImple
				.getInstance(LocaterPacageService.this);
		lsearch_map.start();
		// Posts the first pass immediately; each pass then reschedules itself.
		mLocateHandler.post(mLocateRunnable);
		WifiScanActivity.GetInstance().Start();
	}

	/**
	 * All teardown steps share one try, so an early exception skips the later steps; the map stop
	 * below still runs.
	 */
	private void StopLoc() {
		try {
			if (mIBeaconManager != null) {
				mIBeaconManager
						.stopRangingBeaconsInRegion(new Region(REGION_NAME,
								null, null, null));
				mIBeaconManager.unBind(this);
			}
			if (mPedNavigator != null) {
				mPedNavigator.stop();
			}
			mLocateHandler.removeCallbacks(mLocateRunnable);
			// removeCallbacks drops the pending pass first; quitting the looper lets the
			// background thread end.
			mLocateHandler.getLooper().quit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		LocalSearchMapImple lsearch_map = LocalSearchMapImple
				.getInstance(LocaterPacageService.this);
		lsearch_map.stop();
	}
}
