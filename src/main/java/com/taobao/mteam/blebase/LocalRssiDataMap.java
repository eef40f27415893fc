/*
 * Singleton store of recent signal readings per device id. addDeviceRssi shifts each reading by
 * 200, filters it, shifts it back and appends it to a short per-id list with a timestamp.
 * getRssiMap averages each id's readings from the last five seconds and emits ids above -93 as
 * key#value pairs joined by $, then empties all state. removeOldDevices and clearHisRssi drop ids
 * not updated within their windows. The three id-keyed maps are shared state.
 */
package com.taobao.mteam.blebase;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocalRssiDataMap {
	private static LocalRssiDataMap instance = new LocalRssiDataMap();

	/**
	 * The list is trimmed after each append once it reaches this size, so at most four readings
	 * are kept per id.
	 */
	final static int MaxList = 5;
	private static final int MIN_SIGNAL = -93;
	private static final int FILTER_INTERVAL = 5000;
	private static final String tag = "LocalRssiDataMap";
	private static final int MAX_DEVICE_RSSI_COUNT = 4;
	private static final long MAX_ALIVE_TIME = 10000;// 数据保留超过10秒将被清除
	/**
	 * Added before filtering and removed after. For example, -70 becomes 130, passes through the
	 * filter and is stored as -70.
	 */
	private static final int addedValue = 200;

	/**
	 * 获取单板
	 * 
	 * @return
	 */
	public static LocalRssiDataMap getInstance() {
		return instance;
	}

	/**
	 * 数据超过5秒将被清理
	 */
	protected void clearHisRssi() {
		// Iterates over a copy of the keys so the live maps can be changed in the loop. It removes
		// the list and timestamp but leaves the id's filter, and it runs without the instance
		// lock.
		Map<String, Date> deviceRssiUpdateTime1 = new HashMap<String, Date>(
				deviceRssiUpdateTime);
		Set<String> keySet1 = deviceRssiUpdateTime1.keySet();
		for (String key1 : keySet1) {
			Date lastD = deviceRssiUpdateTime.get(key1);
			if (System.currentTimeMillis() - lastD.getTime() > FILTER_INTERVAL) {
				// 清理已经死亡的数据
				Log.d(tag, "清理失效信标:" + key1);
				deviceRssiList.remove(key1);
				deviceRssiUpdateTime.remove(key1);
			}
		}
	}

	/**
	 * 添加DeviceRssi
	 * 
	 * @param id
	 * @param rssi
	 */
	public void addDeviceRssi(String id, Double rssi) {
		synchronized (this) {
			// rssi is unboxed here, so a null rssi throws NullPointerException.
			rssi += addedValue;
			ArrayList<RssiData> rssiList = deviceRssiList.get(id);
			long t = System.currentTimeMillis();
			// 如果没注册直接注册
			if (rssiList == null) {
				rssiList = new ArrayList<RssiData>();
				Filter kalmanFilter = new DummyFilter(constantVoltage,
						measurementNoise, processNoise);
				double kfv = kalmanFilter.doFilter(rssi);
				kfv -= addedValue;
				RssiData rd = new RssiData();
				rd.rssi = kfv;
				rd.time = t;
				rssiList.add(rd);
				kalmanFilterMap.put(id, kalmanFilter);
				deviceRssiList.put(id, rssiList);
				deviceRssiUpdateTime.put(id, new Date());
				return;
			}
			Filter kalmanFilter = kalmanFilterMap.get(id);
			rssi = kalmanFilter.doFilter(rssi);
			RssiData rd = new RssiData();
			rd.rssi = rssi-addedValue;
			rd.time = t;
			rssiList.add(rd);
			// With four readings stored, a fifth append makes five, and the oldest is removed.
			if (rssiList.size() >= MaxList)
				rssiList.remove(0);
			deviceRssiUpdateTime.put(id, new Date());
		}
	}

	public void removeOldDevices() {
		synchronized (this) {
			// Works on a copy of the entries. Any id last updated more than ten seconds ago loses
			// its list, timestamp and filter.
			Set<Map.Entry<String, Date>> set = new HashSet<Map.Entry<String, Date>>(
					deviceRssiUpdateTime.entrySet());
			for (Map.Entry<String, Date> entry : set) {
				if (entry.getValue().before(
						new Date(System.currentTimeMillis() - MAX_ALIVE_TIME))) {
					deviceRssiUpdateTime.remove(entry.getKey());
					deviceRssiList.remove(entry.getKey());
					kalmanFilterMap.remove(entry.getKey());
				}
			}
		}
	}

	private synchronized void clearRssiMap() {
		deviceRssiList.clear();
		deviceRssiUpdateTime.clear();
		kalmanFilterMap.clear();
	}

	/**
	 * 获取RssiMapString
	 * 
	 * @return
	 */
	public synchronized String getRssiMap() {
		Map<String, Double> rssiMap = new Hashtable<String, Double>();
		StringBuffer ret = new StringBuffer();
		// The method is already synchronized on this, so this block re-enters the same lock.
		synchronized (this) {
			{
				Set<String> keySet = deviceRssiList.keySet();
				for (String key : keySet) {
					ArrayList<RssiData> rssiList = deviceRssiList.get(key);
					ArrayList<RssiData> rssiListSnap = new ArrayList<RssiData>(
							rssiList);
					Iterator<RssiData> riter = rssiListSnap.iterator();
					double tr = 0;
					int currentCount = 0;
					long currentTime = System.currentTimeMillis();
					long cp = Long.MAX_VALUE;
					while (riter.hasNext()) {
						RssiData rssiDataT = riter.next();
						// Only readings younger than FILTER_INTERVAL are summed.
						if (currentTime - rssiDataT.time < FILTER_INTERVAL) {
							tr += rssiDataT.rssi;
							currentCount++;
							if (rssiDataT.time < cp) {
								cp = rssiDataT.time;
							}
						}
					}
					// With no fresh readings, currentCount is 0 and tt is NaN; the check below
					// keeps that out of the map.
					double tt = tr/currentCount;
					if (currentCount > 0) {
						rssiMap.put(key, tt);
					}
				}
			}
		}
		List<Map.Entry<String, Double>> tempList = new ArrayList<Map.Entry<String, Double>>(
				rssiMap.entrySet());
		int leng = tempList.size();
		for (int i = 0; i < leng; i++) {
			String key = tempList.get(i).getKey();
			double value = tempList.get(i).getValue();
			// The comparison uses the double, but the emitted value is truncated toward zero. For
			// example, -92.5 passes and prints as -92, while -93.0 is excluded.
			int iValue = (int) value;
			if (value > MIN_SIGNAL) {
				ret.append(key).append("#").append(iValue).append("$");
			}
		}
		// If no id passed, "" is returned and the stored readings are kept. Otherwise the trailing
		// $ is cut, giving for example a#-70$b#-81, and all per-id state is cleared.
		if (ret.length() <= 1) {
			return "";
		}
		String msg = ret.toString();
		msg = msg.substring(0, msg.length() - 1);
		clearRssiMap();
		return msg;
	}

	/**
	 * Passed to each new DummyFilter, which ignores them.
	 */
	private double constantVoltage = 140;
	private double measurementNoise = 0.1;
	private double processNoise = 0.01;
	public static final int BleScanPerTime = 300;

	private DecimalFormat df = new DecimalFormat("#0.000");

	/**
	 * Per-id readings, last update time and filter. addDeviceRssi puts an id into all three;
	 * removeOldDevices and clearRssiMap remove it from all three.
	 */
	private Map<String, ArrayList<RssiData>> deviceRssiList = new Hashtable<String, ArrayList<RssiData>>();
	private Map<String, Date> deviceRssiUpdateTime = new ConcurrentHashMap<String, Date>();
	// 每个ble绑定一个,目前1个filter
	private Map<String, Filter> kalmanFilterMap = new Hashtable<String, Filter>();

	private LocalRssiDataMap() {

	}

	/**
	 * Sleeps in five-second steps forever; an interruption is printed and the loop continues.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
