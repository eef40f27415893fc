/*
 * Runs the device checks of BleLocationManager and LocaterPacageManager against Robolectric
 * shadows, and drives WifiScanActivity with scan-result broadcasts. setUp clears both managers'
 * singletons so each test gets instances built on its own application. The Wi-Fi test counts on
 * the receiver starting a new scan on each results broadcast and the shadow radio answering it, so
 * its main-looper tasks come in pairs.
 */
package com.taobao.mteam.blelocater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.os.Looper;

import com.taobao.mteam.Hosts;
import com.taobao.mteam.blelocater.service.WifiScanActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Field names are those of each class's static instance, cleared by reflection.
		Hosts.clearSingleton(BleLocationManager.class, "sBleLocationManager");
		Hosts.clearSingleton(LocaterPacageManager.class, "sLocaterPacageManager");
	}

	@Test
	public void checksFollowTheDeviceState() throws Exception {
		BleLocationManager ble = BleLocationManager.getInstance(app);
		LocaterPacageManager pacage = LocaterPacageManager.getInstance(app);
		// Each step flips one condition, so the checks must report the missing LE feature first,
		// then the disabled adapter, then availability.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertEquals(BleLocationManager.BleAvailability.BLE_FEATURE_NOT_AVAILABLE, ble.checkBleAvailability());
		assertEquals(LocaterPacageManager.BleAvailability.BLE_FEATURE_NOT_AVAILABLE, pacage.checkBleAvailability());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals(BleLocationManager.BleAvailability.BT_NOT_ENABLED, ble.checkBleAvailability());
		assertEquals(LocaterPacageManager.BleAvailability.BT_NOT_ENABLED, pacage.checkBleAvailability());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertEquals(BleLocationManager.BleAvailability.BLE_AVAILABLE, ble.checkBleAvailability());
		assertEquals(LocaterPacageManager.BleAvailability.BLE_AVAILABLE, pacage.checkBleAvailability());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// the shadow's network infos lack the type names that a device gives them
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			// Wi-Fi gets "WIFI", every other type "MOBILE".
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only the Wi-Fi info's connection status changes between the two checks, and it alone
		// flips isWiFiActive.
		shadowOf(wifi).setConnectionStatus(false);
		assertFalse(pacage.isWiFiActive());
		shadowOf(wifi).setConnectionStatus(true);
		assertTrue(pacage.isWiFiActive());

		// A zip holding one entry named localdatafile counts as a zip; an empty plain file and a
		// path with no file do not.
		File zip = new File(app.getFilesDir(), "map.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("localdatafile"));
		out.close();
		File plain = new File(app.getFilesDir(), "map");
		new FileOutputStream(plain).close();
		assertTrue(ble.isZipFile(zip.getPath()));
		assertTrue(pacage.isZipFile(zip.getPath()));
		assertFalse(ble.isZipFile(plain.getPath()));
		assertFalse(pacage.isZipFile(new File(app.getFilesDir(), "missing").getPath()));
	}

	@Test
	public void wifiScanBatchesAreAveragedPerAccessPoint() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		WifiScanActivity scans = WifiScanActivity.GetInstance();
		scans.Init(app);
		// Init and GetScanResults set the scanner going before the first broadcast is sent.
		scans.GetScanResults();
		// each results broadcast makes the receiver scan again, and the shadow radio answers with
		// the next broadcast: one task delivers a batch, the next one sends the following broadcast
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Two batches: shop at -60 then -63, expected as -61, and cafe at -80 both times, expected
		// as -80.
		for (int level : new int[] { -60, -63 }) {
			shadowOf(wifi).setScanResults(Arrays.asList(
					ShadowScanResult.newInstance("shop", "00:11:22:33:44:55", "", level, 2412),
					ShadowScanResult.newInstance("cafe", "66:77:88:99:aa:bb", "", -80, 2437)));
			looper.runOneTask();
			looper.runOneTask();
		}
		String rssi = scans.GetScanResultsRSSI();
		// Entries come in any order, each as BSSID then SSID then "#level$"; the length check
		// rules out extra entries.
		assertTrue(rssi, rssi.contains("00:11:22:33:44:55shop#-61$") && rssi.contains("66:77:88:99:aa:bbcafe#-80$")
				&& rssi.length() == "00:11:22:33:44:55shop#-61$66:77:88:99:aa:bbcafe#-80$".length());
		// Reading clears the collected levels.
		assertEquals("", scans.GetScanResultsRSSI());

		scans.Stop();
		looper.idle();
		// After Stop, a broadcast already queued still arrives, but the read that follows stays
		// empty.
		scans.GetScanResults(); // a broadcast already under way still lands
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		looper.idle();
		assertEquals("", scans.GetScanResultsRSSI());
		// starting again scans again: the shadow radio's answer brings the next batch
		scans.Start();
		looper.runOneTask();
		looper.runOneTask();
		String added = scans.GetScanResultsRSSIAdd();
		// GetScanResultsRSSIAdd gives the same entries with a leading "$", one character longer.
		assertTrue(added, added.startsWith("$") && added.contains("shop#-63$") && added.length() == rssi.length() + 1);
		scans.Stop();
		// Runs what Stop queued so nothing is left pending on the main looper.
		looper.idle();
	}
}
