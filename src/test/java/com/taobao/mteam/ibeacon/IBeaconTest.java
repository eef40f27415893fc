/*
 * Checks the iBeacon parsing, region matching and service layers against advertisements built by
 * MyActivityTest.advertisement. IBeacon.fromScanData turns raw scan bytes plus an RSSI into a
 * beacon with UUID, major, minor and distance. Region filters those beacons. IBeaconService is fed
 * scans directly, and its output is read back through the shared LocalRssiDataMap singleton.
 */
package com.taobao.mteam.ibeacon;

import static com.taobao.mteam.ibeacon.MyActivityTest.UUID1;
import static com.taobao.mteam.ibeacon.MyActivityTest.UUID2;
import static com.taobao.mteam.ibeacon.MyActivityTest.advertisement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.taobao.mteam.blebase.LocalRssiDataMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IBeaconTest {
	/**
	 * A fixed address; with the colons dropped it becomes the key that the RSSI map reports in the
	 * service test.
	 */
	private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:39:72:CD:76:10");

	@Test
	public void advertisementsAreReadAndDistanceFollowsTheLogDistanceRule() {
		// The UUID goes in upper case, but the bytes are the same because hex parsing ignores
		// case, so the getter returns the lower-case, dashed form.
		IBeacon beacon = IBeacon.fromScanData(advertisement(UUID1.toUpperCase(), 0x1234, 0xfedc, -59), -79, device);
		assertEquals(UUID1, beacon.getProximityUuid());
		assertEquals(0x1234, beacon.getMajor());
		assertEquals(0xfedc, beacon.getMinor());
		// With power -59 and RSSI -79, the expected 10 m fits 10^((power − rssi)/20): 20/20 = 1,
		// giving 10^1. The next line, with RSSI equal to power, gives 10^0 = 1.
		assertEquals(10, beacon.getAccuracy(), 1e-9);
		assertEquals(1, IBeacon.fromScanData(advertisement(UUID1, 1, 1, -59), -59, device).getAccuracy(), 1e-9);

		byte[] other = advertisement(UUID1, 1, 1, -59);
		// Byte 5 is the first company id byte of the manufacturer data, so changing it must make
		// the record be rejected.
		other[5] = 0x06; // another company
		assertNull(IBeacon.fromScanData(other, -60, device));
		// A record too short to hold the manufacturer data gives null rather than an exception.
		assertNull(IBeacon.fromScanData(new byte[] { 2, 1, 6, 0, 0 }, -60, device));
	}

	@Test
	public void regionsMatchOnTheirSetFieldsAndEqualArgumentsAreEqual() {
		IBeacon beacon = IBeacon.fromScanData(advertisement(UUID2, 7, 9, -59), -60, device);
		// Null fields act as wildcards, and the UUID comparison ignores case.
		assertTrue(new Region("all", null, null, null).matchesIBeacon(beacon));
		assertTrue(new Region("uuid", UUID2.toUpperCase(), null, null).matchesIBeacon(beacon));
		assertTrue(new Region("exact", UUID2, 7, 9).matchesIBeacon(beacon));
		assertFalse(new Region("minor", UUID2, 7, 8).matchesIBeacon(beacon));
		assertFalse(new Region("major", null, 8, null).matchesIBeacon(beacon));
		assertFalse(new Region("uuid", UUID1, null, null).matchesIBeacon(beacon));

		assertEquals(new Region("r", UUID2, 1, 1), new Region("r", UUID2, 1, 1));
		assertEquals(new Region("r", UUID2, 1, 1).hashCode(), new Region("r", UUID2, 1, 1).hashCode());
		assertEquals(new Region("r", null, null, null), new Region("r", null, null, null));
		// Equality takes the id into account, and it treats a null field as different from a set
		// one.
		assertNotEquals(new Region("r", UUID2, 1, 1), new Region("other", UUID2, 1, 1));
		assertNotEquals(new Region("r", UUID2, 1, 1), new Region("r", UUID2, 1, null));
	}

	@Test
	public void serviceFeedsTheRssiMapWithBeaconsOnly() {
		IBeaconService service = Robolectric.buildService(IBeaconService.class).create().get();
		service.onBind(new Intent());
		LocalRssiDataMap.getInstance().getRssiMap();
		service.onLeScan(device, -70, advertisement(UUID1, 1, 1, -59));
		service.onLeScan(device, -80, advertisement(UUID1, 1, 1, -59));
		// A record from a second device that holds only a flags structure must add nothing.
		service.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("7C:66:9D:8F:80:A4"), -60, new byte[] { 2, 1, 6 });
		// The two scans of the same beacon are merged as their mean, (-70 + -80) / 2 = -75, under
		// the address without colons. The non-beacon device does not appear.
		assertEquals("D03972CD7610#-75", LocalRssiDataMap.getInstance().getRssiMap());
		service.onUnbind(new Intent());
	}
}
