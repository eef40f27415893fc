/*
 * Java front for a native indoor-location library. A single lazily created instance initialises
 * native state and registers floor layers in its constructor. mIsStarted gates the scan and step
 * updates, and mFileName, set by init or loadData, must be non-null before storeData or
 * calcLocation do anything. Computed points are passed through LocateAdjuster before they are
 * returned.
 */
package com.taobao.mteam.localoc;

import android.content.Context;

import java.io.File;
import java.util.List;

public class LocalLocation {
	
	static {
		// Runs at class initialisation, so the library is loaded before any native method can be
		// called.
		System.loadLibrary("blelocaloc");
	}
    private static LocalLocation sLocalLocation = null;
    private String mFileName;
    private boolean mIsStarted;

	/**
	 * Synchronized lazy creation, so the constructor's native setup happens for only one instance.
	 */
	public static synchronized  LocalLocation getInstance() {
		if (sLocalLocation == null)
			sLocalLocation = new LocalLocation();
		return sLocalLocation;
	}
	
	private LocalLocation() {
		nativeInit(null);
		
		// test floor layers
		addLayer(-1, 120.105507, 30.298380, 120.109895, 30.300598, 960, 1899);
		// Layers -1 and 1 to 7 share one bounding box and a 960x1899 size; there is no layer 0.
		for (int i=1; i<=7; i++)
			addLayer(i, 120.105507, 30.298380, 120.109895, 30.300598, 960, 1899);
	}
	
	public  int updateScan(String fingerPrint) {
		// Returns -1 without touching native code until start() has been called.
		if (mIsStarted == false)
			return -1;
		return nativeUpdateScan(fingerPrint);
	}

	public int addLayer(int layerId, double botLeftLongitude, double botLeftLatitude, 
			double topRightLongitude, double topRightLatitud, int width, int height) {
		return nativeAddLayer(layerId, botLeftLongitude, botLeftLatitude, topRightLongitude, topRightLatitud, width, height);
	}

	/**
	 * start auto update when loc data.
	 */
	public int start() {
		// A repeated start returns 1 without calling native code. The flag is set before
		// nativeStart, whatever that call returns.
		if (mIsStarted)
			return 1;
		mIsStarted = true;
		return nativeStart();
	}
	
	public int reback(String filePath) {
		return nativeReback(filePath);
	}

	/**
	 * stop auto update. you can call it after start().
	 */
	public int stop() {
		if (mIsStarted == false)
			return -1;
		// The flag is cleared before nativeStop, so later scan and step updates return -1 even if
		// the native stop fails.
		mIsStarted = false;
		return nativeStop();
	}

	/**
	 * @param steps is step number in one step.
	 * @param angle is step's normalized angle(0 is looking at north; 90 is looking at east; etc).
	 */
	public  int updateStep(int steps, double angle) {
		if (mIsStarted == false)
			return -1;
		return nativeUpdateStep(steps, angle);
	}
	
	public int loadData(String filePath) {
		mFileName = filePath;
		// A null path also clears mFileName, which turns storeData and calcLocation into no-ops
		// until a path is set again.
		if (mFileName != null)
			return nativeLoadMap(mFileName);
		return -1;
    }
    
    public static String getLocalStorageFilePath(Context ctx) {
        File externalFileDir = ctx.getExternalFilesDir(null);
        // no path while shared storage is unavailable
        if (externalFileDir == null)
            return null;
        String fileName = externalFileDir.getAbsolutePath();
		// Resulting path is the app's external files directory followed by "/localdatafile".
		fileName = fileName + "/localdatafile";
		return fileName;
    }
    
	public void init(Context ctx) {
		if (ctx == null)
			return;
        // Only records the path and loads nothing; mFileName stays null when no external storage
        // directory is available.
        mFileName = getLocalStorageFilePath(ctx);
	}
    
    public void destroy() {
        nativeDestroy();
    }
    
    public void clear() {
        if (mFileName != null) {
			File f = new File(mFileName);
			// The delete result is ignored, and native state is cleared even when no file path is
			// set.
			f.delete();
        }
        nativeClear();
    }

	public void storeData(String fingerPrint, int floor, List<FingerInfo> fingerList) {
		// Null or empty input, or no file path yet, returns silently without storing anything.
		if ((fingerList == null) || (fingerPrint == null) || fingerList.size() <= 0 || 
				mFileName == null)
			return;
		int fingerNum = fingerList.size();
		// The list is copied into an array because the native signature takes FingerInfo[].
		FingerInfo[] fingers = new FingerInfo[fingerNum];
		for (int i=0; i<fingerNum; i++) {
			fingers[i] = fingerList.get(i);
		}
		nativeStoreData(fingerPrint, floor, fingers);
	}

	public Point calcLocation(String fingerPrint) {
		if (fingerPrint == null || mFileName == null)
			return null;
		Point point = nativeCalcLocation(fingerPrint);
		// LocateAdjuster returns the native point unchanged while its mUseAdjust flag is false.
		return LocateAdjuster.getInstance().adjust(point);
	}
	
	public Point calcLocation(String fingerPrint, int angle) {
		if (fingerPrint == null || mFileName == null)
			return null;
		Point point = nativeCalcLocation(fingerPrint, angle);
		return LocateAdjuster.getInstance().adjust(point);
	}

    public String getDebugString() {
        return nativeGetDebugString();
    }
    
    public void enablePressure() {
        nativeEnablePressure();
    }
    
    /**
     * @param pressure unit is hpa.
     */
    public void updatePressure(float pressure) {
        nativeUpdatePressure(pressure);
    }
    
    public void reInit() {
        nativeReinit();
    }
	
	/**
	 * Garbage collection also releases native state through nativeDestroy.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		nativeDestroy();
	}
	
	/**
	 * These methods are implemented in the blelocaloc library loaded above.
	 */
	private native int nativeInit(String filePath);
	private native int nativeStoreData(String fingerPrint, int floor, FingerInfo[] fingerList);
    private native Point nativeCalcLocation(String fingerPrint);
    private native Point nativeCalcLocation(String fingerPrint, int angle);
    private native void nativeDestroy();
    private native void nativeClear();
    private native int nativeStart();
    private native int nativeStop();
    private native int nativeReinit();
    private native int nativeUpdateScan(String fingerPrint);
    private native int nativeReback(String filePath);
    private native int nativeUpdateStep(int steps, double angle);
    private native int nativeLoadMap(String filePath);
    private native int nativeAddLayer(int layerId, double botLeftLongitude, double botLeftLatitude, 
			double topRightLongitude, double topRightLatitude, int width, int height);
    private native String nativeGetDebugString();
    private native void nativeEnablePressure();
    private native void nativeUpdatePressure(float pressure);
}
