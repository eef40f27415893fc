/*
 * Locating end to end under Robolectric: LocalLocationTest.survey builds a fingerprint map, beacon
 * or Wi-Fi readings are fed through the shadow radios, and the reported LocationData is compared
 * with the surveyed point whose fingerprint matches best. Both tests bind IBeaconService and a
 * locating service as the system would, advance the host clock 100 ms per round so the services'
 * delayed runs come due, and end by destroying the service and checking that its locating thread
 * has stopped.
 */
package com.taobao.mteam.blelocater;

import static com.taobao.mteam.localoc.LocalLocationTest.finger;
import static com.taobao.mteam.localoc.LocalLocationTest.lat;
import static com.taobao.mteam.localoc.LocalLocationTest.lon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.taobao.mteam.Hosts;
import com.taobao.mteam.blebase.LocalSearchMapImple;
import com.taobao.mteam.blelocater.service.BleLocaterService;
import com.taobao.mteam.blelocater.service.LocaterPacageService;
import com.taobao.mteam.blelocater.service.LocationData;
import com.taobao.mteam.ibeacon.IBeaconService;
import com.taobao.mteam.ibeacon.MyActivityTest;
import com.taobao.mteam.localoc.LocalLocationTest;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocatingTest {
	/** Collects what the locating service reports. */
	static class Reports implements BleLocationNotify, LocaterLocationNotify {
		final BlockingQueue<LocationData> locations = new LinkedBlockingQueue<LocationData>();

		@Override
		public void onLocationChanged(LocationData ld) {
			// Only lat, lon and layer are copied into a fresh object before queueing, so later
			// changes to ld do not alter a queued report.
			LocationData copy = new LocationData();
			copy.lat = ld.lat;
			copy.lon = ld.lon;
			copy.layer = ld.layer;
			locations.add(copy);
		}

		@Override
		public void updateDataRequired(String url, int currentVersion, BleLocationManager manager) {
		}
	}

	/** The locating loops post their next run 100 ms ahead on the host's clock. */
	static void tick() {
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
	}

	@Test
	public void bleLocatingReportsThePlaceOfTheScannedBeacons() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Hosts.clearSingleton(BleLocationManager.class, "sBleLocationManager");
		// At (200, 300) beacon D0… is strong (-60) and 7C… weak (-85); at (700, 1500) the two are
		// reversed.
		File map = LocalLocationTest.survey("beacons", Arrays.asList(
				finger("D03972CD7610#-60$7C669D8F80A4#-85", 200, 300), finger("D03972CD7610#-85$7C669D8F80A4#-60", 700, 1500)));
		LocalSearchMapImple.getInstance(app).LoadMaps(map.getPath());
		LocalSearchMapImple.getInstance(app).reInit();
		Hosts.serviceForBind(IBeaconService.class, new Intent());
		BleLocaterService service = Hosts.serviceForBind(BleLocaterService.class, new Intent(app, BleLocaterService.class));

		Reports reports = new Reports();
		BleLocationManager manager = BleLocationManager.getInstance(app);
		manager.startLocating(reports);
		// listeners that stop locating from within their first report
		for (int i = 0; i < 3; i++) {
			// Three listeners that remove themselves during their first report; reports must still
			// receive its locations.
			manager.startLocating(new Reports() {
				@Override
				public void onLocationChanged(LocationData ld) {
					manager.stopLocating(this);
				}
			});
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The only LE scan callback registered is the one IBeaconService started.
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		LocationData location = null;
		for (int i = 0; i < 100 && location == null; i++) {
			// Readings of -84 and -61 are close to the second fingerprint (-85, -60), so the place
			// should land near (700, 1500).
			scan.onLeScan(adapter.getRemoteDevice("D0:39:72:CD:76:10"), -84, MyActivityTest.advertisement(MyActivityTest.UUID1, 1, 1, -59));
			scan.onLeScan(adapter.getRemoteDevice("7C:66:9D:8F:80:A4"), -61, MyActivityTest.advertisement(MyActivityTest.UUID1, 1, 2, -59));
			tick();
			shadowOf(Looper.getMainLooper()).idle();
			// Reports come from the service's own thread, so each round waits up to 100 ms of real
			// time.
			location = reports.locations.poll(100, TimeUnit.MILLISECONDS);
		}
		manager.stopLocating(reports);
		// The locating thread is taken before onDestroy so the test can check that it ends.
		Thread loop = ReflectionHelpers.<Handler>getField(service, "mLocateHandler").getLooper().getThread();
		service.onDestroy();
		loop.join(2000);
		assertFalse(loop.isAlive());

		assertNotNull(location);
		assertEquals(1, location.layer);
		// The reported point must be at least four times closer to the second fingerprint than to
		// the first, on each axis.
		assertTrue(location.lon + "," + location.lat, Math.abs(location.lon - lon(700)) < 0.25 * Math.abs(location.lon - lon(200)));
		assertTrue(location.lon + "," + location.lat, Math.abs(location.lat - lat(1500)) < 0.25 * Math.abs(location.lat - lat(300)));
		assertEquals(location.lat, manager.getLastLocation().lat, 0);
	}

	@Test
	public void mapFileLocatingFollowsWifiScansAndSteps() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Hosts.clearSingleton(LocaterPacageManager.class, "sLocaterPacageManager");
		// Wi-Fi fingerprints use BSSID followed by SSID as the key, as WifiScanActivity writes
		// them.
		File map = LocalLocationTest.survey("wifi", Arrays.asList(), Arrays.asList(), Arrays.asList(
				finger("00:11:22:33:44:55shop#-45$66:77:88:99:aa:bbcafe#-80", 300, 400),
				finger("00:11:22:33:44:55shop#-85$66:77:88:99:aa:bbcafe#-50", 700, 1500)));
		LocalSearchMapImple.getInstance(app).reInit();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Adds a linear-acceleration sensor for the walk later in the test to drive.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
		shadowOf(sensors).addSensor(accelerometer);
		Hosts.serviceForBind(IBeaconService.class, new Intent());
		// The map path reaches the service through the KEY_FINGERPRINT extra.
		LocaterPacageService service = Hosts.serviceForBind(LocaterPacageService.class,
				new Intent(app, LocaterPacageService.class).putExtra(LocaterPacageService.KEY_FINGERPRINT, map.getPath()));

		Reports reports = new Reports();
		LocaterPacageManager manager = LocaterPacageManager.getInstance(app);
		manager.startLocating(reports, map.getPath());
		shadowOf(Looper.getMainLooper()).idle();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Levels -47 and -79 are close to the first fingerprint (-45, -80), so the place should be
		// (300, 400).
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("shop", "00:11:22:33:44:55", "", -47, 2412),
				ShadowScanResult.newInstance("cafe", "66:77:88:99:aa:bb", "", -79, 2437)));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		LocationData location = null;
		for (int i = 0; i < 100 && location == null; i++) {
			// the shadow radio answers each rescan with the next results broadcast
			shadowOf(Looper.getMainLooper()).runOneTask();
			tick();
			location = reports.locations.poll(100, TimeUnit.MILLISECONDS);
		}
		assertNotNull(location);
		assertEquals(3, location.layer);
		assertEquals(lon(300), location.lon, 0.0002);
		assertEquals(lat(400), location.lat, 0.0002);

		// no more scans: a walk moves the place on, south as the heading without a compass is 180
		reports.locations.clear();
		com.taobao.mteam.pednav.MyActivityTest.walk(sensors, accelerometer, 4000);
		for (int i = 0; i < 5; i++) {
			tick();
			// Sleeping gives the service's thread real time to run each step that has come due.
			Thread.sleep(50);
		}
		LocationData walked = manager.getLastLocation();
		assertEquals(location.lon, walked.lon, 1e-9);
		// Longitude stays the same and latitude must drop by more than 1.3/110540 degrees, as the
		// walk heads due south.
		assertTrue(walked.lat + " " + location.lat, walked.lat < location.lat - 1.3 / 110540);
		manager.stopLocating(reports);
		Thread loop = ReflectionHelpers.<Handler>getField(service, "mLocateHandler").getLooper().getThread();
		service.onDestroy();
		loop.join(2000);
		assertFalse(loop.isAlive());
	}
}
