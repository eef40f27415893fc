/*
 * Checks the pedometer screen by feeding it five seconds of simulated walking through
 * Robolectric's sensor manager. The linear-acceleration sensor is added to the shadow before the
 * activity is built, so the activity can find it during setup. The walk runs in real time with
 * real sleeps.
 */
package com.taobao.mteam.pednav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
	/** Feeds a walk of one step a second, as linear acceleration, in real time. */
	public static void walk(SensorManager sensorManager, Sensor sensor, long millis) throws InterruptedException {
		// Time comes from the real clock, so samples follow actual elapsed time, about one every
		// 20 ms plus the time spent sending.
		long start = System.currentTimeMillis();
		for (long t = 0; t < millis; t = System.currentTimeMillis() - start) {
			// A sine of amplitude 3 on z with a 1000 ms period gives one peak and one trough each
			// second, that is, one step.
			float a = (float) (3 * Math.sin(2 * Math.PI * t / 1000.0));
			shadowOf(sensorManager).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 0, 0, a }).build());
			Thread.sleep(20);
		}
	}

	@Test
	public void aWalkRaisesTheCountAndShowsTheThreshold() throws Exception {
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
		shadowOf(sensorManager).addSensor(sensor);
		MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();

		walk(sensorManager, sensor, 5000);

		int count = Integer.parseInt(((TextView) activity.findViewById(R.id.count)).getText().toString());
		// Five seconds hold five cycles, and at least 3 counted steps are required.
		assertTrue("steps counted: " + count, count >= 3);
		assertEquals("0.8", ((TextView) activity.findViewById(R.id.threshold)).getText().toString());
	}
}
