package com.taobao.mteam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.taobao.mteam.stubs.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the host (the phone, the network) does for the code under test. */
public final class Hosts {
	private static HttpServer sStub;
	private static File sStubFolder;

	/** Starts the stand-in server once, on the port that the build's settings point the code at. */
	public static synchronized File stubFolder() throws Exception {
		if (sStub == null) {
			sStubFolder = Files.createTempDirectory("stub").toFile();
			sStub = StubServer.start(sStubFolder, Integer.getInteger("stub.port"));
		}
		return sStubFolder;
	}

	public static String stubUrl(String path) {
		return "http://127.0.0.1:" + Integer.getInteger("stub.port") + "/" + path;
	}

	/** The code's singletons outlive a test's application: a test that needs a fresh one clears it. */
	public static void clearSingleton(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Creates the service and lets bindService connect to it, as the system would. */
	public static <T extends Service> T serviceForBind(Class<T> type, Intent intent) {
		T service = Robolectric.buildService(type, intent).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
		return service;
	}
}
