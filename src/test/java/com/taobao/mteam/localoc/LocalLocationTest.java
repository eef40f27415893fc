/*
 * Tests the local fingerprint locating engine: storing surveyed fingerprints in map files, loading
 * them, matching scans to points, stepping from a fix, extra layers, copying the asset map and the
 * debug screen. LocalSearchMapImple and LocalLocation are singletons, so each test sets up the
 * state it relies on. Map coordinates are pixels on a 960 × 1899 plan, and lon and lat turn them
 * into degrees the way the engine is expected to.
 */
package com.taobao.mteam.localoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import com.taobao.mteam.blebase.LocalSearchMapImple;
import com.taobao.mteam.blebase.Point;
import com.taobao.mteam.blelocater.DownloadTest;
import com.taobao.mteam.localoc.loader.AssetDataLoader;
import com.taobao.mteam.localoc.loader.DataLoader;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalLocationTest {
	// the bounds that LocalLocation gives floors -1 and 1 to 7
	public static final double LEFT = 120.105507, BOTTOM = 30.298380, RIGHT = 120.109895, TOP = 30.300598;

	public static FingerInfo finger(String fingerprint, double x, double y) {
		FingerInfo info = new FingerInfo();
		info.fingerprint = fingerprint;
		info.x = x;
		info.y = y;
		return info;
	}

	/**
	 * The result is linear in x, from LEFT at 0 to RIGHT at 960, so lon(480) is the midpoint,
	 * about 120.107701.
	 */
	public static double lon(double x) {
		return LEFT + x / 960 * (RIGHT - LEFT);
	}

	/**
	 * y grows downward, so 0 gives TOP and 1899 gives BOTTOM.
	 */
	public static double lat(double y) {
		return TOP - y / 1899 * (TOP - BOTTOM);
	}

	/** A surveyed map file: each list goes to its floor, 1, 2, ... */
	public static File survey(String name, List<FingerInfo>... floors) {
		Application app = RuntimeEnvironment.getApplication();
		File file = new File(app.getFilesDir(), name);
		// Deleting the file first means it holds only the records inserted here.
		file.delete();
		for (int i = 0; i < floors.length; i++) {
			LocalSearchMapImple.getInstance(app).insertSignatures(file.getPath(), i + 1, floors[i]);
		}
		return file;
	}

	@Test
	public void surveyedFingerprintsAreStoredLoadedAndFound() {
		LocalSearchMapImple map = LocalSearchMapImple.getInstance(RuntimeEnvironment.getApplication());
		File file = survey("survey", Arrays.asList(finger("A#-50$B#-80$C#-90", 100, 200), finger("A#-85$B#-50$C#-80", 800, 1500)),
				Arrays.asList(finger("A#-90$B#-90$C#-45", 480, 900)));
		// Three records are loaded across both floors.
		assertEquals(3, map.LoadMaps(file.getPath()));

		Point p = map.getBestPointIn("A#-52$B#-79$C#-91", 1, 1);
		assertEquals(1, p.layerId);
		// The fix need not equal the surveyed point. It only has to lie far closer to it than to
		// the other record: within a quarter of the distance to that record.
		assertTrue(p.toString(), Math.abs(p.X - lon(100)) < 0.25 * Math.abs(p.X - lon(800)));
		assertTrue(p.toString(), Math.abs(p.Y - lat(200)) < 0.25 * Math.abs(p.Y - lat(1500)));
		// Neither the id D, which the map doesn't know, nor the use of the only record on floor 2
		// prevents an exact match to that record's coordinates.
		p = map.getBestPointIn("A#-88$B#-91$C#-47$D#-60", 1, 1);
		assertEquals(2, p.layerId);
		assertEquals(lon(480), p.X, 1e-9);
		assertEquals(lat(900), p.Y, 1e-9);

		map.clearSignature();
		assertFalse(file.exists());
		// With no map left, the lookup gives a point at 0 rather than null.
		assertEquals(0, map.getBestPointIn("A#-52$B#-79$C#-91", 1, 1).X, 0);
	}

	@Test
	public void engineRules() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocalSearchMapImple map = LocalSearchMapImple.getInstance(app);
		LocalLocation location = LocalLocation.getInstance();
		map.clearSignature();
		assertNull(location.calcLocation("A#-50"));
		File notMap = new File(app.getFilesDir(), "notmap");
		Files.write(notMap.toPath(), "not a map at all".getBytes());
		// A file that is not a map and a missing file both give -1.
		assertEquals(-1, map.LoadMaps(notMap.getPath()));
		assertEquals(-1, map.LoadMaps(new File(app.getFilesDir(), "missing").getPath()));

		File file = survey("rules", Arrays.asList(finger("A#-50$B#-70", 480, 950)));
		assertEquals(1, map.LoadMaps(file.getPath()));
		map.reInit();
		// Scans sent before start are refused with -1.
		assertEquals(-1, map.updateScan("A#-50"));
		map.start();
		assertNull(location.calcLocation(""));
		assertEquals(2, map.updateScan("A#-51$B#-71"));
		// An empty scan string still gives a fix here, from the scan already passed to updateScan.
		com.taobao.mteam.localoc.Point fix = location.calcLocation("");
		assertEquals(lon(480), fix.x, 1e-9);
		assertEquals(lat(950), fix.y, 1e-9);

		// steps are a running total: 10 steps east, then the same total again, then 4 north
		map.updateStep(10, 90);
		// Repeating the total of 10 adds no steps.
		map.updateStep(10, 90);
		com.taobao.mteam.localoc.Point east = location.calcLocation("");
		// Ten steps east giving 7.0 m means 0.7 m per step. Degrees of longitude become metres at
		// 111320 m times the cosine of the mean latitude.
		assertEquals(7.0, (east.x - fix.x) * 111320 * Math.cos(Math.toRadians((TOP + BOTTOM) / 2)), 0.01);
		assertEquals(fix.y, east.y, 1e-9);
		map.updateStep(14, 0);
		// Four more steps north at 0.7 m make 2.8 m, at 110540 m per degree of latitude.
		assertEquals(2.8, (location.calcLocation("").y - fix.y) * 110540, 0.01);

		map.enablePressure();
		map.updatePressure(1013.25f);
		String debug = map.getDebugString();
		assertTrue(debug, debug.contains("records=1") && debug.contains("running=1") && debug.contains("steps=14")
				&& debug.contains("pressure=1013.25"));

		// The numbers fit layer 9 spanning 1 to 3 in longitude and 2 to 4 in latitude on a 100 ×
		// 100 plan. Then x 50 gives 1 + 50/100 × 2 = 2 and y 50 gives 4 − 50/100 × 2 = 3, which is
		// what is checked below.
		map.addLayer(9, 1, 2, 3, 4, 100, 100);
		File floor9 = new File(app.getFilesDir(), "floor9");
		floor9.delete();
		LocalLocation.getInstance().storeData(floor9.getPath(), 9, Arrays.asList(finger("A#-50", 50, 50)));
		assertEquals(1, map.reback(floor9.getPath()));
		// After reback, an empty scan string gives no fix.
		assertNull(location.calcLocation(""));
		com.taobao.mteam.localoc.Point p = location.calcLocation("A#-50", 0);
		assertEquals(2, p.x, 1e-9);
		assertEquals(3, p.y, 1e-9);
		assertEquals(9, p.layerId);
		assertEquals(0, map.stop());
		// A second stop gives -1.
		assertEquals(-1, map.stop());
	}

	@Test
	public void assetMapIsCopiedWhenNewerThanTheLocalFile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File local = new File(DataLoader.getLocalStorageFilePath(app));
		byte[] asset;
		try (InputStream in = app.getAssets().open("localdatafile")) {
			asset = in.readAllBytes();
		}
		String[] loaded = new String[1];
		// A local file at version 0 is replaced by the asset and one at version 2 is kept, as the
		// file lengths show; either way the callback receives the local path.
		for (int version : new int[] { 0, 2 }) {
			Files.write(local.toPath(), DownloadTest.mapData(version, 12));
			new AssetDataLoader().load(app, path -> loaded[0] = path);
			assertEquals(local.getPath(), loaded[0]);
			assertEquals(version == 0 ? asset.length : 12, local.length());
		}
		local.delete();
		// With no local file, the asset is copied byte for byte, and the copy holds 4 records.
		new AssetDataLoader().load(app, path -> loaded[0] = path);
		assertArrayEquals(asset, Files.readAllBytes(local.toPath()));
		assertEquals(4, LocalSearchMapImple.getInstance(app).LoadMaps(loaded[0]));
	}

	@Test
	public void debugButtonLocatesTheFixedScanAfterFiveSeconds() {
		Application app = RuntimeEnvironment.getApplication();
		new AssetDataLoader().load(app, path -> LocalLocation.getInstance().loadData(path));
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The third child of the content layout is the button that starts the fixed debug scan.
		layout.getChildAt(2).performClick();

		String query = "query=D03972CD7610#-73$7C669D8F80A4#-88$7C669D8B8A97#-87 -> ";
		// At 4.9 s the query is not yet logged; the next 100 ms reach 5 s, when it must be.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertFalse(LocalLocation.getInstance().getDebugString().contains(query));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		String debug = LocalLocation.getInstance().getDebugString();
		// the asset's first record, on floor 1, is the nearest to the scan
		assertTrue(debug, debug.contains(query + "120.1067"));
		assertTrue(debug, debug.contains(",30.300") && debug.contains("@1"));
	}
}
