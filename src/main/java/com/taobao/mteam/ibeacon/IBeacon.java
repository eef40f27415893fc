package com.taobao.mteam.ibeacon;

import android.bluetooth.BluetoothDevice;

/**
 * One iBeacon advertisement: manufacturer data of company 0x004C, type 0x02, length 0x15, then a
 * 16-byte proximity UUID, major, minor and the measured power at 1 m.
 */
public class IBeacon {
	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final int txPower;
	private final int rssi;
	private final BluetoothDevice device;

	private IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi, BluetoothDevice device) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.txPower = txPower;
		this.rssi = rssi;
		this.device = device;
	}

	/**
	 * Reads the advertisement's AD structures; returns null when none of them is an iBeacon.
	 */
	public static IBeacon fromScanData(byte[] scanRecord, int rssi, BluetoothDevice device) {
		int i = 0;
		while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
			int length = scanRecord[i] & 0xff;
			int d = i + 2;
			if ((scanRecord[i + 1] & 0xff) == 0xff && length >= 26 && i + 1 + length <= scanRecord.length
					&& scanRecord[d] == 0x4c && scanRecord[d + 1] == 0x00
					&& scanRecord[d + 2] == 0x02 && scanRecord[d + 3] == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for (int k = 0; k < 16; k++) {
					if (k == 4 || k == 6 || k == 8 || k == 10) {
						uuid.append('-');
					}
					uuid.append(String.format("%02x", scanRecord[d + 4 + k] & 0xff));
				}
				int major = ((scanRecord[d + 20] & 0xff) << 8) | (scanRecord[d + 21] & 0xff);
				int minor = ((scanRecord[d + 22] & 0xff) << 8) | (scanRecord[d + 23] & 0xff);
				return new IBeacon(uuid.toString(), major, minor, scanRecord[d + 24], rssi, device);
			}
			i += length + 1;
		}
		return null;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * Distance in metres by the log-distance rule: 10^((power - rssi) / 20).
	 */
	public double getAccuracy() {
		return Math.pow(10, (txPower - rssi) / 20.0);
	}
}
