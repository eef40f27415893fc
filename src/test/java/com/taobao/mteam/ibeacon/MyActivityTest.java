/*
 * Drives the iBeacon demo screen end to end, and provides the advertisement builder and UUIDs that
 * the other iBeacon tests import. A Robolectric-built MyActivity registers a BLE scan callback.
 * The test feeds scans into it, advances the main looper, and reads the list rows through the
 * adapter. One row is expected per region, and each row must disappear once its beacons stop being
 * seen for the exit time.
 */
package com.taobao.mteam.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.mteam.Hosts;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
	public static final String UUID1 = "2da00be6-4d40-4336-ba48-fba4d0ec27ec";
	public static final String UUID2 = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

	/** An advertisement in the iBeacon layout, after a flags structure. */
	public static byte[] advertisement(String uuid, int major, int minor, int power) {
		// Bytes after the power byte stay zero; the parser is only expected to read through byte
		// 29.
		byte[] record = new byte[62];
		// A 3-byte flags structure (length 2, type 1, value 6) comes first. It is followed by a
		// 26-byte manufacturer structure (type 0xff) whose payload opens with the company id
		// bytes, then the iBeacon type 0x02 and length 0x15: 21 bytes of UUID, major, minor and
		// power.
		byte[] head = { 2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15 };
		System.arraycopy(head, 0, record, 0, head.length);
		// Dropping the dashes leaves 32 hex digits, two per byte; parseInt with radix 16 accepts
		// either case.
		String hex = uuid.replace("-", "");
		for (int i = 0; i < 16; i++) {
			record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// Major and minor are big-endian, so 0x1234 is stored as 0x12 then 0x34.
		record[25] = (byte) (major >> 8);
		record[26] = (byte) major;
		record[27] = (byte) (minor >> 8);
		record[28] = (byte) minor;
		// The cast keeps the low 8 bits, so -59 is stored as 0xC5 and reads back as -59 when taken
		// as a signed byte.
		record[29] = (byte) power;
		return record;
	}

	@Test
	public void beaconsFillOneRowPerRegionAndExitRemovesIt() throws Exception {
		Hosts.clearSingleton(IBeaconManager.class, "sClient");
		Hosts.serviceForBind(IBeaconService.class, new Intent());
		MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
		// Runs whatever setup posted to the main looper before any scan arrives.
		shadowOf(Looper.getMainLooper()).idle();

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The activity is expected to have registered exactly one LE scan callback, and scans are
		// fed straight into it.
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		scan.onLeScan(adapter.getRemoteDevice("D0:39:72:CD:76:10"), -65, advertisement(UUID1, 1, 1, -59));
		scan.onLeScan(adapter.getRemoteDevice("7C:66:9D:8F:80:A4"), -70, advertisement(UUID2, 1, 1, -59));
		// Three beacons carry only two UUIDs, so they make two regions and two rows.
		scan.onLeScan(adapter.getRemoteDevice("7C:66:9D:8B:8A:97"), -60, advertisement(UUID2, 2, 1, -59));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		ListView list = activity.findViewById(R.id.beacon_list);
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		assertEquals(UUID1, text(rows, 0, R.id.uuid));
		// An RSSI of -65 against power -59 gives 10^(6/20) ≈ 1.995, shown as 2.00m.
		assertEquals("iBeacons:\nmajor:1,minor:1distance:2.00m", text(rows, 0, R.id.distance));
		assertEquals(UUID2, text(rows, 1, R.id.uuid));
		// The second row shows the major 1 beacon: -70 against -59 gives 10^(11/20) ≈ 3.548, shown
		// as 3.55m.
		assertEquals("iBeacons:\nmajor:1,minor:1distance:3.55m", text(rows, 1, R.id.distance));

		// only the second region's beacon is still seen: the first region is exited after 10 s
		for (int i = 0; i < 40; i++) {
			// Forty rounds of 300 ms advance the clock by 12 s while only this beacon keeps
			// arriving.
			scan.onLeScan(adapter.getRemoteDevice("7C:66:9D:8F:80:A4"), -70, advertisement(UUID2, 1, 1, -59));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		assertEquals(1, rows.getCount());
		assertEquals(UUID2, text(rows, 0, R.id.uuid));

		// no beacon at all: the last row goes from the screen too
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(0, rows.getCount());
		// The ListView's own child count is checked too, so the row must be gone from the laid-out
		// view and not only from the adapter.
		assertEquals(0, list.getChildCount());
	}

	private static String text(ListAdapter rows, int row, int id) {
		// Builds a fresh row view with no recycled view and no parent, then reads the text of the
		// given child.
		return ((TextView) rows.getView(row, null, null).findViewById(id)).getText().toString();
	}
}
