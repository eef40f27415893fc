/*
 * Stores fingerprints with SearchMapImpl and reads back the closest one. Signatures have the form
 * "id#rssi$id#rssi"; the test clears the store, inserts two points, checks that a query near each
 * signature returns that point's coordinates, layer and angle, then checks that clearing empties
 * the store.
 */
package com.taobao.mteam.blebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taobao.mteam.Hosts;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchMapImplTest {
	static Point point(double x, double y, int layer) {
		Point p = new Point(x, y);
		p.layerId = layer;
		return p;
	}

	@Test
	public void storedPointsAreFoundAgainUntilCleared() throws Exception {
		// Starts the local HTTP server that the settings point SearchMapImpl at.
		Hosts.stubFolder();
		SearchMap map = SearchMapImpl.getInstance();
		assertNotNull(map.clearSignature());
		// a device whose locale writes decimal commas
		Locale locale = Locale.getDefault();
		// Stored under a locale with decimal commas, 10.5 must still come back as 10.5.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertTrue(map.insertSignature("A#-50$B#-80", 0, point(10.5, 20, 1)));
		} finally {
			Locale.setDefault(locale);
		}
		assertTrue(map.insertSignature("A#-85$B#-45", 90, point(300, 400, 2)));
		// An empty signature and a null point are both refused.
		assertFalse(map.insertSignature("", 0, point(1, 1, 1)));
		assertFalse(map.insertSignature("A#-50", 0, null));

		Point p = map.getBestPointIn("A#-52$B#-78", 0, 1);
		assertEquals(10.5, p.X, 1e-9);
		assertEquals(20, p.Y, 1e-9);
		assertEquals(1, p.layerId);
		p = map.getBestPointIn("A#-80$B#-50$C#-70", 0, 1);
		assertEquals(300, p.X, 1e-9);
		assertEquals(2, p.layerId);
		assertEquals(90, p.angle);
		// Query A -80, B -50, C -70 against the stored A -85, B -45: A and B differ by 5 each, and
		// C, absent from the stored point, adds 900, a difference of 30, giving sqrt(950).
		assertEquals(Math.sqrt(25 + 25 + 900), p.range, 1e-9);

		assertNotNull(map.clearSignature());
		// After clearing, nothing is found; an empty query finds nothing either.
		assertNull(map.getBestPointIn("A#-52$B#-78", 0, 1));
		assertNull(map.getBestPointIn("", 0, 1));
	}
}
