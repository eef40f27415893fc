/*
 * Exercises map-data downloads from the local HTTP server through BleLocationManager.updateData,
 * the version check started by startLocating, and DownloadDataLoader. mapData builds map files
 * with a version byte in the header, and config writes a config.json on the host naming the file
 * URL and version. Downloads finish on other threads, so each test waits on a latch and then idles
 * the main looper to run posted callbacks. setUp deletes the local map file and clears the manager
 * singleton so each test starts without stored data.
 */
package com.taobao.mteam.blelocater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.taobao.mteam.Hosts;
import com.taobao.mteam.blelocater.service.LocationData;
import com.taobao.mteam.localoc.loader.DataLoader;
import com.taobao.mteam.localoc.loader.DownloadDataLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private Application app;
	private File host;
	private File local;

	/** Map data whose header carries the given version, padded to size bytes. */
	public static byte[] mapData(int version, int size) {
		// Bytes 0-7 hold "BLELOCMP", byte 8 the version, bytes 9-11 stay zero, and each later byte
		// is the low byte of its index.
		byte[] data = new byte[size];
		System.arraycopy("BLELOCMP".getBytes(), 0, data, 0, 8);
		data[8] = (byte) version;
		for (int i = 12; i < size; i++) {
			data[i] = (byte) i;
		}
		return data;
	}

	void config(int version) throws Exception {
		// The host config names map.bin on the local server, the given version and a totalSize of
		// 5000.
		Files.write(new File(host, "config.json").toPath(), ("{\"url\":\"" + Hosts.stubUrl("map.bin") + "\",\"version\":"
				+ version + ",\"totalSize\":5000}").getBytes());
	}

	/**
	 * Records every progress callback and the final result; await fails the test if onFinished
	 * does not come within 10 s.
	 */
	static class Download implements UpdateDataNotifier {
		final List<long[]> progress = new ArrayList<long[]>();
		final CountDownLatch finished = new CountDownLatch(1);
		boolean success;

		@Override
		public void onProgress(long retrievedBytes, long total) {
			progress.add(new long[] { retrievedBytes, total });
		}

		@Override
		public void onFinished(boolean success) {
			this.success = success;
			finished.countDown();
		}

		Download await() throws InterruptedException {
			assertTrue(finished.await(10, TimeUnit.SECONDS));
			// Idling after the latch runs callbacks posted to the main looper before the test
			// asserts.
			shadowOf(Looper.getMainLooper()).idle();
			return this;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = Hosts.stubFolder();
		local = new File(DataLoader.getLocalStorageFilePath(app));
		local.delete();
		Hosts.clearSingleton(BleLocationManager.class, "sBleLocationManager");
	}

	@Test
	public void updateDataFetchesPlainAndZippedFiles() throws Exception {
		BleLocationManager manager = BleLocationManager.getInstance(app);
		byte[] plain = mapData(3, 5000);
		Files.write(new File(host, "map.bin").toPath(), plain);
		Download download = new Download();
		manager.updateData(app, Hosts.stubUrl("map.bin"), download);
		download.await();
		assertTrue(download.success);
		assertArrayEquals(plain, Files.readAllBytes(local.toPath()));
		// The last progress report counts all 5000 bytes of 5000.
		assertArrayEquals(new long[] { 5000, 5000 }, download.progress.get(download.progress.size() - 1));

		byte[] inner = mapData(4, 3000);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(host, "map.zip")));
		zip.putNextEntry(new ZipEntry("localdatafile"));
		zip.write(inner);
		zip.close();
		download = new Download();
		// For a zip, the contents of its localdatafile entry are stored, not the zip itself.
		manager.updateData(app, Hosts.stubUrl("map.zip"), download);
		assertTrue(download.await().success);
		assertArrayEquals(inner, Files.readAllBytes(local.toPath()));

		download = new Download();
		// A path the server lacks and a string that is not a URL both end with onFinished(false).
		manager.updateData(app, Hosts.stubUrl("missing.bin"), download);
		assertFalse(download.await().success);
		download = new Download();
		manager.updateData(app, "not a url", download);
		assertFalse(download.await().success);
	}

	@Test
	public void newerDataOnTheHostIsAnnounced() throws Exception {
		// The local copy is at version 3.
		Files.write(local.toPath(), mapData(3, 100));
		final List<String> announced = new ArrayList<String>();
		BleLocationNotify notify = new BleLocationNotify() {
			@Override
			public void onLocationChanged(LocationData ld) {
			}

			@Override
			public void updateDataRequired(String url, int currentVersion, BleLocationManager manager) {
				announced.add(url + " " + currentVersion);
			}
		};
		BleLocationManager manager = BleLocationManager.getInstance(app);
		// Host at version 3 announces nothing; at version 5 updateDataRequired gets the URL with
		// the host's version, 5.
		for (int version : new int[] { 3, 5 }) {
			config(version);
			manager.startLocating(notify);
			// waits for the manager's worker to finish the check
			CountDownLatch checked = new CountDownLatch(1);
			// Handler messages run in order, so this post runs after the check that startLocating
			// queued on the worker.
			ReflectionHelpers.<Handler>getField(manager, "mThreadHandler").post(checked::countDown);
			assertTrue(checked.await(20, TimeUnit.SECONDS));
			manager.stopLocating(notify);
		}
		assertEquals(List.of(Hosts.stubUrl("map.bin") + " 5"), announced);
	}

	@Test
	public void downloadLoaderFetchesOnlyNewerData() throws Exception {
		byte[] first = mapData(3, 2000);
		Files.write(new File(host, "map.bin").toPath(), first);
		config(3);
		String[] loaded = new String[1];
		CountDownLatch done = new CountDownLatch(1);
		// The local file is absent, so the first load downloads and passes the local path to the
		// callback.
		new DownloadDataLoader().load(app, path -> {
			loaded[0] = path;
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(local.getPath(), loaded[0]);
		assertArrayEquals(first, Files.readAllBytes(local.toPath()));

		// The host file changes but its config stays at version 3, so this load downloads nothing,
		// reports the local path before returning and leaves the first bytes in place.
		Files.write(new File(host, "map.bin").toPath(), mapData(3, 1000));
		loaded[0] = null;
		new DownloadDataLoader().load(app, path -> loaded[0] = path);
		assertEquals(local.getPath(), loaded[0]);
		assertArrayEquals(first, Files.readAllBytes(local.toPath()));

		// a failed download gives no file
		CountDownLatch failed = new CountDownLatch(1);
		loaded[0] = "";
		// loadUrl on a path the server lacks reports null instead of a path.
		new DownloadDataLoader().loadUrl(app, path -> {
			loaded[0] = path;
			failed.countDown();
		}, Hosts.stubUrl("missing.bin"));
		assertTrue(failed.await(10, TimeUnit.SECONDS));
		assertNull(loaded[0]);
	}
}
