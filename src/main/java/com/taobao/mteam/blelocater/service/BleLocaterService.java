/*
 * Bound Android service that turns step, heading, pressure and beacon RSSI readings into location
 * updates for one client. A client binds, gets mMessenger's binder, then sends
 * MSG_CLIENT_START_LOCATING with its own Messenger in obj. From then on, mLocateRunnable loops on
 * a background HandlerThread about every 100 ms. Each pass feeds the shared LocalSearchMapImple
 * and sends each valid best point back as MSG_SERVER_UPDATE_LOCATION. Setup order matters:
 * onCreate only binds the beacon manager, and onIBeaconServiceConnect creates the pedometer and
 * handler thread and starts the loop. onDestroy tears these down.
 */
package com.taobao.mteam.blelocater.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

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

public class BleLocaterService extends Service implements IBeaconConsumer {
	public static final int MSG_SERVER_UPDATE_LOCATION = 100;
	public static final int MSG_CLIENT_START_LOCATING = 200;

	/**
	 * Created with the service's fields, so it runs on the looper of the thread that constructs
	 * the service; the service is held weakly so this handler, reachable through the binder, does
	 * not keep the service object alive.
	 */
	private static final class IncommingHandler extends Handler {

		private final WeakReference<BleLocaterService> mService;

		private IncommingHandler(BleLocaterService service) {
			mService = new WeakReference<BleLocaterService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CLIENT_START_LOCATING:
				BleLocaterService service = mService.get();
				if (service != null) {
					// obj must be the client's reply Messenger; a later message replaces the
					// earlier client, and a null obj stops all sends.
					service.mClientMessenger = (Messenger) msg.obj;
				}
				break;
			}
		}
	}

	/**
	 * Each send gets a new mLastLocation, so a client never sees a sent location change.
	 */
	private synchronized void sendLocationgMessage(double lat, double lon, int layer) {
		// Until a client registers, the loop still computes points but they are dropped here.
		if (mClientMessenger != null) {
			// update location
			mLastLocation = new LocationData();
			mLastLocation.lat = lat;
			mLastLocation.lon = lon;
			mLastLocation.layer = layer;

			// A zero lat or lon counts as no fix; the new object has already replaced
			// mLastLocation, but nothing is sent.
			if (!mLastLocation.isValidData()) {
				return;
			}

			// Send message
			Message msg = Message.obtain(null, MSG_SERVER_UPDATE_LOCATION, mLastLocation);
			try {
				mClientMessenger.send(msg); // if error occurs set mClient to
											// null
			} catch (Exception e) {
				// After a failed send the client is forgotten, and points are dropped until it
				// registers again.
				mClientMessenger = null;
			}
		}
	}

	private final int INTERVAL = 100;
	/**
	 * Both counters are static, so they are shared by every instance and keep their values while
	 * the class stays loaded.
	 */
	static int UPDATE_RSSI_INTERVAL = 20;
	static int sQueryCount = 0;
	private final Messenger mMessenger = new Messenger(new IncommingHandler(
			this));

	private static final String REGION_NAME = "Locating Ranging";
	private final Runnable mLocateRunnable = new Runnable() {
		@Override
		public void run() {
			// Start time of the pass, used below to subtract the work time from the next delay.
			long currentTime = System.currentTimeMillis();

			try {

				LocalSearchMapImple lsearch_map = LocalSearchMapImple
						.getInstance(BleLocaterService.this);
				String scan_finger = null;

				// sQueryCount starts at 0 and is incremented after this test, so the fingerprint
				// refresh runs on pass 22 and then every 21 passes, about every 2.1 s.
				if (sQueryCount > UPDATE_RSSI_INTERVAL) {
					sQueryCount = 0;
					scan_finger = LocalRssiDataMap.getInstance().getRssiMap();
					lsearch_map.updateScan(scan_finger); // update map for the
															// best
															// localization,
															// even the scan
															// is null
					// if enable pressure sensor
					if (mPedNavigator.isPressureAvailable()) {
						float pressure = mPedNavigator.getPressure();
						lsearch_map.updatePressure(pressure);
					}
				}

				// Passes the running step total since setup, not a per-pass delta, together with
				// the current heading.
				lsearch_map.updateStep(mSteps, mPedNavigator.getZRotation());
				sQueryCount++;
				Point r = lsearch_map.getBestPointIn("", mPedNavigator.getZRotation(), 1);
				// A zero coordinate is treated as no fix; this retry waits a full INTERVAL without
				// subtracting the time already spent.
				if (r == null || r.X == 0 || r.Y == 0) {
					mLocateHandler.postDelayed(mLocateRunnable, INTERVAL);
					return;
				}

				// Y is sent as latitude and X as longitude.
				sendLocationgMessage(r.Y, r.X, r.layerId);

				long interval = (System.currentTimeMillis() - currentTime);
				// Keeps passes about 100 ms apart. If the work took 30 ms, the next delay is 70;
				// if it took 130 ms, the delay is 0 rather than negative.
				interval = INTERVAL - interval < 0 ? 0 : INTERVAL - interval;
				// Restart the handler
				mLocateHandler.postDelayed(mLocateRunnable, interval);
			} catch (Exception e) {
				// Any exception is swallowed and the loop reschedules itself with the same pacing,
				// so one bad pass never stops locating.
				long interval = (System.currentTimeMillis() - currentTime);
				interval = INTERVAL - interval < 0 ? 0 : INTERVAL - interval;
				mLocateHandler.postDelayed(mLocateRunnable, interval);
			}
		}
	};

	private IBeaconManager mIBeaconManager;
	private Handler mLocateHandler;
	private PedNavigator mPedNavigator;

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		mIBeaconManager = IBeaconManager.getInstanceForApplication(this);
		// mPedNavigator and mLocateHandler stay null until onIBeaconServiceConnect runs.
		mIBeaconManager.bind(this);

		super.onCreate();
	}

	// Pedometer
	private boolean mUsingPedNavi = false;

	/**
	 * The flag makes repeat calls no-ops; mPedNavigator must already exist, so this only works
	 * after onIBeaconServiceConnect.
	 */
	public synchronized void enablePedNavi() {
		if (!mUsingPedNavi) {
			mPedNavigator.start();
			if (mPedNavigator.isPressureAvailable()) {
				LocalSearchMapImple lsearch_map = LocalSearchMapImple
						.getInstance(BleLocaterService.this);
				lsearch_map.enablePressure();

			}
			mUsingPedNavi = true;
		}
	}

	/**
	 * Stops the pedometer only; pressure use on the map, once enabled, is left as is.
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

		// All teardown steps share one try, so an exception in an earlier step skips the later
		// ones.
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
			// removeCallbacks first drops the pending pass, then quitting the looper lets the
			// "Locating Thread" finish.
			mLocateHandler.getLooper().quit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Outside the try, so the map is stopped even if the steps above threw.
		LocalSearchMapImple lsearch_map = LocalSearchMapImple
				.getInstance(BleLocaterService.this);
		lsearch_map.stop();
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

		// Start Pedometer service
		mPedNavigator = new PedNavigator(this,
				new PedNavigator.PedNavigatorListener() {
					@Override
					public void onLocationChanged(float bearing,
							float trustWorthy, float distance, float time,
							double speed) {
						// Each pedometer callback counts as one step; its other arguments are not
						// used.
						mSteps++;
					}
				});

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
		// Reset just before the loop starts, so updateStep sees steps counted from here.
		mSteps = 0;

		LocalSearchMapImple lsearch_map = LocalSearchMapImple
				.getInstance(BleLocaterService.this);
		lsearch_map.start();
		// The first pass runs immediately on the background thread and then reschedules itself.
		mLocateHandler.post(mLocateRunnable);
	}
}
