/*
 * Checks blebase helpers through their results: LocalRssiDataMap's averaging, drain on read and
 * dropping of stale devices; Gauss-Jordan elimination with a negative first pivot; MapUtil's
 * estimates from two, three and N circles; and RelayDataStore's output file. The expected values
 * in each test follow from the fixed numbers it feeds in.
 */
package com.taobao.mteam.blebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BlebaseTest {
	@Test
	public void rssiMapAveragesRecentSamplesAndStartsFresh() throws Exception {
		LocalRssiDataMap map = LocalRssiDataMap.getInstance();
		// The map is a shared singleton; reading it once first drains whatever an earlier test
		// left behind.
		map.getRssiMap();
		map.addDeviceRssi("A", -60.0);
		map.addDeviceRssi("A", -71.0);
		map.addDeviceRssi("B", -95.0);
		// five samples: only the last four are kept
		for (double rssi : new double[] { -40, -80, -80, -80, -80 }) {
			map.addDeviceRssi("C", rssi);
		}
		// A's samples -60 and -71 are expected as -65, B heard only at -95 is left out, and C
		// keeps four readings of -80 after its -40 is dropped, so it reads -80.
		assertEquals(new HashSet<String>(Arrays.asList("A#-65", "C#-80")),
				new HashSet<String>(Arrays.asList(map.getRssiMap().split("\\$"))));
		// A second read straight after the first is empty, so reading consumes the samples.
		assertEquals("", map.getRssiMap());

		map.addDeviceRssi("D", -50.0);
		map.addDeviceRssi("E", -50.0);
		Field times = LocalRssiDataMap.class.getDeclaredField("deviceRssiUpdateTime");
		times.setAccessible(true);
		((Map<String, Date>) times.get(map)).put("D", new Date(System.currentTimeMillis() - 11000));
		map.removeOldDevices();
		assertEquals("E#-50", map.getRssiMap());
	}

	@Test
	public void gaussJordanSolvesWithAnyPivotSign() {
		// Gauss.main solves a system of its own and logs it under the tag "Gauss"; the test looks
		// for identity rows with the solution 2, 2, 3 in the last column.
		Gauss.main(null);
		String last = ShadowLog.getLogsForTag("Gauss").toString();
		assertTrue(last, last.contains("1.0 0.0 0.0 2.0") && last.contains("0.0 1.0 0.0 2.0")
				&& last.contains("0.0 0.0 1.0 3.0"));

		// -2x + y = 0, y + z = 3, z = 2: the first pivot is negative
		double[][] m = { { -2, 1, 0, 0 }, { 0, 1, 1, 3 }, { 0, 0, 1, 2 } };
		// Worked: z = 2, so y = 3 - 2 = 1, and -2x + 1 = 0 gives x = 0.5; the solution is written
		// into the last column of m in place.
		new Gauss().getGaussJordan(m, 3);
		assertEquals(0.5, m[0][3], 1e-9);
		assertEquals(1, m[1][3], 1e-9);
		assertEquals(2, m[2][3], 1e-9);
	}

	@Test
	public void trilaterationCases() {
		MapUtil util = new MapUtil();
		Line l1 = new Line(new Point(2, 1), null);
		l1.setLineDistance(2);
		Line l2 = new Line(new Point(10, 1), null);
		l2.setLineDistance(2);
		// circles that do not meet
		assertTrue(Double.isNaN(util.getCase2(l1, l2).range));
		l1.setLineDistance(5);
		l2.setLineDistance(5);
		// With radii 5 and 5 the circles meet at (6, 4) and (6, -2); the expected answer is their
		// midpoint (6, 1) with range 3, half the chord.
		Point p = util.getCase2(l1, l2);
		assertEquals(6, p.X, 1e-9);
		assertEquals(1, p.Y, 1e-9);
		assertEquals(3, p.range, 1e-9);

		// Two lines are too few for getCaseN, which gives null.
		assertNull(util.getCaseN(new Line[] { l1, l2 }));
		// (3,4) is 5, sqrt(65) and sqrt(45) from the centres: each distance measured 1 short
		Line[] lines = { new Line(new Point(0, 0), null), new Line(new Point(10, 0), null),
				new Line(new Point(0, 10), null), new Line(new Point(10, 10), null) };
		// True distances from (3, 4) are 5, sqrt(65), sqrt(45) and sqrt(85); each is fed 1 short,
		// so the solved point is (3, 4) with range 1.
		double[] measured = { 4, Math.sqrt(65) - 1, Math.sqrt(45) - 1, Math.sqrt(85) - 1 };
		for (int i = 0; i < lines.length; i++) {
			lines[i].setLineDistance(measured[i]);
		}
		p = util.getCase3(lines[0], lines[1], lines[2]);
		assertEquals(3, p.X, 1e-9);
		assertEquals(4, p.Y, 1e-9);
		assertEquals(1, p.range, 1e-9);
		p = util.getCaseN(lines);
		assertEquals(3, p.X, 1e-9);
		assertEquals(4, p.Y, 1e-9);
		Point far = new Point(1, 1);
		far.range = 100;
		Point near = new Point(2, 2);
		near.range = 4;
		Point tie = new Point(3, 3);
		tie.range = 4;
		// With ranges 100, 4 and 4 the expected result is near, ahead of tie with the same range;
		// a list of one point gives null.
		assertEquals(near, util.getNPointCenter2(Arrays.asList(far, near, tie)));
		assertNull(util.getNPointCenter2(Arrays.asList(far)));
	}

	@Test
	public void relayDataStoreWritesHeaderAndOneLinePerSignature() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getExternalFilesDir(null), "relay_data.xml");
		// Deleted first so the first init starts without a file.
		file.delete();
		RelayDataStore store = new RelayDataStore();
		store.init(context);
		store.writeSignature("A#-60$B#-70");
		store.writeSignature("A#-61");
		store.destroy();
		store.writeSignature("after destroy");
		// A header, then one string line per signature; the write after destroy adds nothing.
		assertEquals("<xml>\n<a>\n</a>\n</xml>\n<string>A#-60$B#-70</string>\n<string>A#-61</string>\n",
				new String(Files.readAllBytes(file.toPath())));

		store.init(context);
		store.writeSignature("again");
		store.destroy();
		// A second init on the existing file starts it over: it then holds only the new line, with
		// no header.
		assertEquals("<string>again</string>\n", new String(Files.readAllBytes(file.toPath())));

		// shared storage not mounted: nothing is opened
		RelayDataStore unmounted = new RelayDataStore();
		unmounted.init(new ContextWrapper(context) {
			@Override
			public File getExternalFilesDir(String type) {
				return null;
			}
		});
		// With no external directory the write and destroy must still run without throwing.
		unmounted.writeSignature("nowhere");
		unmounted.destroy();
	}
}
