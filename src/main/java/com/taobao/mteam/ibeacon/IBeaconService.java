/*
 * Runs a BLE scan while bound and turns iBeacon advertisements into periodic region reports.
 * onLeScan parses each advertisement, feeds its RSSI to LocalRssiDataMap and keeps the latest
 * beacon per address in mSeen. The mTick runnable, posted every LocalRssiDataMap.BleScanPerTime
 * ms, drains mSeen and checks it against the regions and notifiers held by IBeaconManager.
 * startScan and stopScan share mScanning, so a second start or stop does nothing.
 */
package com.taobao.mteam.ibeacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.taobao.mteam.blebase.LocalRssiDataMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans BLE while bound. Each iBeacon seen goes to LocalRssiDataMap; every BleScanPerTime ms the
 * ranged regions get the beacons seen in that period, and monitored regions are entered on their
 * first beacon and exited after EXIT_TIME without one.
 */
public class IBeaconService extends Service implements BluetoothAdapter.LeScanCallback {
	/**
	 * Milliseconds a monitored region must go without a matching beacon before it is exited; the
	 * check runs only on ticks, so the exit is reported at the first tick after this time.
	 */
	private static final long EXIT_TIME = 10000;

	private final Handler mHandler = new Handler();
	/**
	 * Keyed by device address, so a beacon heard several times in one period appears once, with
	 * its latest reading.
	 */
	private final Map<String, IBeacon> mSeen = new HashMap<String, IBeacon>();
	// monitored regions we are inside, with the time their last beacon was seen
	private final Map<Region, Long> mInside = new HashMap<Region, Long>();
	/**
	 * Read and written only inside the synchronized startScan and stopScan.
	 */
	private boolean mScanning;

	@Override
	public IBinder onBind(Intent intent) {
		startScan();
		return new Binder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		stopScan();
		return false;
	}

	@Override
	public void onDestroy() {
		stopScan();
		super.onDestroy();
	}

	private synchronized void startScan() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter the service stays bound but never scans or ticks.
		if (mScanning || adapter == null) {
			return;
		}
		mScanning = true;
		adapter.startLeScan(this);
		// Posts the first tick; each tick reposts itself at its end, so the loop runs until
		// stopScan removes the pending tick.
		mHandler.postDelayed(mTick, LocalRssiDataMap.BleScanPerTime);
	}

	private synchronized void stopScan() {
		if (mScanning) {
			mScanning = false;
			// Both onUnbind and onDestroy reach here; mScanning turns the second call into a
			// no-op.
			BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
			mHandler.removeCallbacks(mTick);
		}
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		IBeacon iBeacon = IBeacon.fromScanData(scanRecord, rssi, device);
		if (iBeacon == null) {
			return;
		}
		String address = iBeacon.getDevice().getAddress();
		// LocalRssiDataMap keys are the MAC without colons in upper case, e.g. "D0:39:72:CD:76:10"
		// becomes "D03972CD7610"; the beacon's address is used, not its UUID, major or minor.
		LocalRssiDataMap.getInstance().addDeviceRssi(address.replace(":", "").toUpperCase(), (double) rssi);
		synchronized (mSeen) {
			mSeen.put(address, iBeacon);
		}
	}

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			List<IBeacon> seen;
			synchronized (mSeen) {
				// Copying and clearing under one lock puts a beacon heard during the tick into the
				// next period instead of losing it.
				seen = new ArrayList<IBeacon>(mSeen.values());
				mSeen.clear();
			}
			IBeaconManager manager = IBeaconManager.getInstanceForApplication(IBeaconService.this);
			// entering a region comes before its first ranging result
			long now = SystemClock.elapsedRealtime();
			MonitorNotifier monitorNotifier = manager.getMonitorNotifier();
			for (Region region : manager.getMonitoredRegions()) {
				Long lastSeen = mInside.get(region);
				// A region with a match refreshes its time; only a match while the region has no
				// entry in mInside fires the enter callbacks. With no notifier set the state still
				// changes, so a notifier set later never hears this entry.
				if (!matching(region, seen).isEmpty()) {
					mInside.put(region, now);
					if (lastSeen == null && monitorNotifier != null) {
						monitorNotifier.didEnterRegion(region);
						monitorNotifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
					}
				} else if (lastSeen != null && now - lastSeen > EXIT_TIME) {
					// With no match a region stays inside until more than EXIT_TIME has passed:
					// last match at 20000 ms and a tick at 30000 keeps it (difference 10000, not
					// greater); a tick at 30001 or later exits it.
					mInside.remove(region);
					if (monitorNotifier != null) {
						monitorNotifier.didExitRegion(region);
						monitorNotifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
					}
				}
			}
			RangeNotifier rangeNotifier = manager.getRangeNotifier();
			for (Region region : manager.getRangedRegions()) {
				if (rangeNotifier != null) {
					// Every ranged region gets a result on every tick, an empty collection when
					// nothing matched.
					rangeNotifier.didRangeBeaconsInRegion(matching(region, seen), region);
				}
			}
			// Reposted even when no region or notifier is set, so the loop keeps going for as long
			// as scanning lasts.
			mHandler.postDelayed(this, LocalRssiDataMap.BleScanPerTime);
		}
	};

	/**
	 * Keeps the beacons that Region.matchesIBeacon accepts, in list order.
	 */
	private static Collection<IBeacon> matching(Region region, List<IBeacon> iBeacons) {
		List<IBeacon> ret = new ArrayList<IBeacon>();
		for (IBeacon iBeacon : iBeacons) {
			if (region.matchesIBeacon(iBeacon)) {
				ret.add(iBeacon);
			}
		}
		return ret;
	}
}
