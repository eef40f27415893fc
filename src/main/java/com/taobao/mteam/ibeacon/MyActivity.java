/*
 * Activity that lists beacon regions on screen, each with a line of text. The manager binds in
 * onCreate and unbinds in onDestroy. Once the service reports it is ready, onIBeaconServiceConnect
 * registers a monitor notifier and a range notifier, then starts monitoring and ranging two fixed
 * regions. Every notifier callback posts its change through mHandler, so the adapter's mRegions
 * list is only changed on the handler's thread and then redrawn.
 */
package com.taobao.mteam.ibeacon;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class MyActivity extends Activity implements IBeaconConsumer {
	protected static final String TAG = "RangingActivity";
	private IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ListView listView = (ListView) findViewById(R.id.beacon_list);
		listView.setAdapter(mIBeaconAdapter);
		// Per IBeaconConsumer, onIBeaconServiceConnect is the callback once the service is ready,
		// so the adapter must already be attached here.
		iBeaconManager.bind(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bind in onCreate so the service connection does not outlive the activity.
		iBeaconManager.unBind(this);
	}

	@Override
	public void onIBeaconServiceConnect() {
		iBeaconManager.setMonitorNotifier(new MonitorNotifier() {
			@Override
			public void didEnterRegion(Region region) {
				Log.i(TAG, "I just saw an iBeacon for the firt time!");
				// Notifier callbacks may arrive off the UI thread, so the adapter change is posted
				// to mHandler rather than applied here.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// An empty info string adds the region as a row whose distance text is
						// blank until ranging fills it.
						mIBeaconAdapter.updateRegion(region, "");
					}
				});
			}

			@Override
			public void didExitRegion(Region region) {
				Log.i(TAG, "I no longer see an iBeacon");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Removal matches by region alone, because RegionInfo.equals ignores info.
						mIBeaconAdapter.remove(region);
					}
				});
			}

			@Override
			public void didDetermineStateForRegion(int state, Region region) {
				Log.i(TAG, "I have just switched from seeing/not seeing iBeacons: " + state);
			}
		});

		iBeaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
				// An empty ranging result is skipped, so the row keeps its last text instead of
				// being blanked.
				if (iBeacons.size() > 0) {
					Log.i(TAG, "The first iBeacon I see is about " + iBeacons.iterator().next().getAccuracy() + " meters away.");
					String temp = "iBeacons:";
					for (IBeacon iBeacon : iBeacons) {
						// Each beacon adds one line ending in a comma, e.g.
						// "iBeacons:\nmajor:1,minor:1distance:0.53m," for one beacon, and the
						// final comma is then cut off.
						temp += "\nmajor:" + iBeacon.getMajor() + ",minor:" + iBeacon.getMinor() + "distance:"
								+ String.format("%.2f", iBeacon.getAccuracy()) + "m,";
					}
					// drop the trailing comma
					final String info = temp.substring(0, temp.length() - 1);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mIBeaconAdapter.updateRegion(region, info);
						}
					});
				}
			}
		});

		try {
			// Each region is both monitored (enter/exit events) and ranged (per-beacon distances);
			// both regions use major 1 and minor 1.
			iBeaconManager.startMonitoringBeaconsInRegion(new Region("test UUID", "2da00be6-4d40-4336-ba48-fba4d0ec27ec", 1, 1));
			iBeaconManager.startRangingBeaconsInRegion(new Region("test UUID", "2da00be6-4d40-4336-ba48-fba4d0ec27ec", 1, 1));

			iBeaconManager.startMonitoringBeaconsInRegion(new Region("test2 UUID", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 1));
			iBeaconManager.startRangingBeaconsInRegion(new Region("test2 UUID", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 1));
		} catch (RemoteException e) {
		}
	}

	/**
	 * One list row: a region plus its display text. Equality and hash use only the region, so a
	 * lookup with any info finds the existing row.
	 */
	private static class RegionInfo {
		public Region region;
		public String info;

		RegionInfo(Region region, String info) {
			this.region = region;
			this.info = info;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			RegionInfo that = (RegionInfo) o;

			// info is deliberately not compared, so the same region with new text counts as the
			// same row.
			if (!region.equals(that.region)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return region.hashCode();
		}

	}

	/**
	 * ListView adapter over mRegions; position i maps straight to list index i, which is also the
	 * item id.
	 */
	private class IBeaconAdapter extends BaseAdapter {

		public int getCount() {
			return mRegions.size();
		}

		public Object getItem(int i) {
			return mRegions.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				// A view is inflated only when the ListView has no recycled view to reuse.
				view = getLayoutInflater().inflate(R.layout.ibeacon_item, null);
			}

			RegionInfo regionInfo = mRegions.get(i);
			((TextView) view.findViewById(R.id.uuid)).setText(regionInfo.region.getProximityUuid());
			((TextView) view.findViewById(R.id.distance)).setText(regionInfo.info == null ? "" : regionInfo.info);
			return view;
		}

		public void remove(Region region) {
			mRegions.remove(new RegionInfo(region, null));
			notifyDataSetChanged();
		}

		public void updateRegion(Region region, String info) {
			// indexOf relies on RegionInfo.equals, so the info argument plays no part in the
			// lookup. A known region keeps its position and gets new text, and an unknown one is
			// appended at the end.
			int index = mRegions.indexOf(new RegionInfo(region, info));
			if (index >= 0) {
				RegionInfo regionInfo = mRegions.get(index);
				regionInfo.region = region;
				regionInfo.info = info;
			} else {
				mRegions.add(new RegionInfo(region, info));
			}
			// Without this call the ListView would keep drawing the old rows.
			notifyDataSetChanged();
		}

		private List<RegionInfo> mRegions = new LinkedList<RegionInfo>();
	}

	/**
	 * Created during activity construction, so posted runnables run on that thread's looper, the
	 * main thread for an activity.
	 */
	Handler mHandler = new Handler();
	private IBeaconAdapter mIBeaconAdapter = new IBeaconAdapter();

}
