/*
 * Keeps one process-wide manager that records beacon consumers, two notifiers and two region
 * lists, and binds consumers to IBeaconService. A consumer calls bind, which starts a service bind
 * and calls onIBeaconServiceConnect once the connection is made. The start and stop methods only
 * edit the region lists; IBeaconService reads them, with the notifiers, through the
 * package-private getters on each of its ticks. Each region list is guarded by its own lock and
 * handed out as a copy, while the notifier fields are plain references set and read without
 * locking.
 */
package com.taobao.mteam.ibeacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide entry to the beacon service. Consumers bind to IBeaconService through it, and the
 * service reads the notifiers and regions kept here.
 */
public class IBeaconManager {
	/**
	 * Created on the first call to getInstanceForApplication; later calls return the same object,
	 * whatever context they pass.
	 */
	private static IBeaconManager sClient = null;

	/**
	 * May be called before the caller has a base context, so the context is only kept.
	 */
	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		// Only the first caller's context is kept.
		if (sClient == null) {
			sClient = new IBeaconManager(context);
		}
		return sClient;
	}

	private final Context mContext;
	/**
	 * Maps each bound consumer to the connection made for it, so unBind can hand that same
	 * connection to unbindService.
	 */
	private final Map<IBeaconConsumer, ServiceConnection> mConsumers = new HashMap<IBeaconConsumer, ServiceConnection>();
	private final List<Region> mRangedRegions = new ArrayList<Region>();
	private final List<Region> mMonitoredRegions = new ArrayList<Region>();
	private RangeNotifier mRangeNotifier;
	private MonitorNotifier mMonitorNotifier;

	private IBeaconManager(Context context) {
		mContext = context;
	}

	public void bind(final IBeaconConsumer consumer) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				consumer.onIBeaconServiceConnect();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		synchronized (mConsumers) {
			// A consumer already in the map returns here, so a second bind does not bind the
			// service again.
			if (mConsumers.containsKey(consumer)) {
				return;
			}
			mConsumers.put(consumer, connection);
		}
		// The bind is started outside the lock, after the map entry exists, so the entry is in
		// place before the service can connect.
		Intent intent = new Intent(consumer.getApplicationContext(), IBeaconService.class);
		consumer.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public void unBind(IBeaconConsumer consumer) {
		ServiceConnection connection;
		synchronized (mConsumers) {
			connection = mConsumers.remove(consumer);
		}
		// A consumer that was never bound, or was already unbound, finds no connection and nothing
		// happens.
		if (connection != null) {
			consumer.unbindService(connection);
		}
	}

	public void setRangeNotifier(RangeNotifier notifier) {
		mRangeNotifier = notifier;
	}

	public void setMonitorNotifier(MonitorNotifier notifier) {
		mMonitorNotifier = notifier;
	}

	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		synchronized (mRangedRegions) {
			// Region.equals compares uniqueId, UUID, major and minor, so adding an equal region
			// again leaves the list unchanged; the service sees the change at its next tick.
			if (!mRangedRegions.contains(region)) {
				mRangedRegions.add(region);
			}
		}
	}

	public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		synchronized (mMonitoredRegions) {
			if (!mMonitoredRegions.contains(region)) {
				mMonitoredRegions.add(region);
			}
		}
	}

	public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
		synchronized (mRangedRegions) {
			// Removal goes by Region.equals, so an equal but distinct Region object stops ranging
			// too.
			mRangedRegions.remove(region);
		}
	}

	public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
		synchronized (mMonitoredRegions) {
			mMonitoredRegions.remove(region);
		}
	}

	RangeNotifier getRangeNotifier() {
		return mRangeNotifier;
	}

	MonitorNotifier getMonitorNotifier() {
		return mMonitorNotifier;
	}

	List<Region> getRangedRegions() {
		synchronized (mRangedRegions) {
			// A copy is returned so the service can iterate while consumers add or remove regions.
			return new ArrayList<Region>(mRangedRegions);
		}
	}

	List<Region> getMonitoredRegions() {
		synchronized (mMonitoredRegions) {
			return new ArrayList<Region>(mMonitoredRegions);
		}
	}
}
