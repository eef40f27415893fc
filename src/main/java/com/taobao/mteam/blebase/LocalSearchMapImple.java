/*
 * Lazily created singleton that implements SearchMap by forwarding calls to the shared
 * LocalLocation. That instance is initialized with the Context from the first getInstance call;
 * later calls ignore their Context. getBestPointIn converts LocalLocation's point into this
 * package's Point. insertSignature does nothing and returns false, insertSignatures returns true
 * after storing, and clearSignature returns null after clearing.
 */
package com.taobao.mteam.blebase;

import android.content.Context;

import com.taobao.mteam.localoc.FingerInfo;
import com.taobao.mteam.localoc.LocalLocation;

import java.util.List;

/**
 * 内部LocalSearchMap
 */
public class LocalSearchMapImple implements SearchMap {
	private static LocalSearchMapImple sSearchMap = null;

	/**
	 * 获取单板
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized LocalSearchMapImple getInstance(Context context) {
		if (sSearchMap == null) {
			sSearchMap = new LocalSearchMapImple(context);
		}
		return sSearchMap;
	}

	/**
	 * Field initializers run before the constructor body, so init in the constructor acts on this
	 * instance.
	 */
	LocalLocation mLocalLocation = LocalLocation.getInstance();

	@Override
	public boolean insertSignature(String signature, int layerId, Point point) {
		return false;
	}

	public int addLayer(int layer, double lonLeft, double latLeft,
			double lonRight, double latRight, int width, int height) {
		return mLocalLocation.addLayer(layer, lonLeft, latLeft, lonRight, latRight, width, height);
	}

	public void enablePressure() {
	    mLocalLocation.enablePressure();
	}
	
	public void updatePressure(float pressure) {
	    mLocalLocation.updatePressure(pressure);
	}
	
    public void reInit() {
        mLocalLocation.reInit();
    }
    
	public String getDebugString() {
	    if (mLocalLocation == null) {
	        return null;
	    }
		return mLocalLocation.getDebugString();
	}

	public int start() {
		return mLocalLocation.start();
	}
	
	public int reback(String name) {
        return mLocalLocation.reback(name);
	}

	public int stop() {
		return mLocalLocation.stop();
	}

	public int updateStep(int step, double angle) {
		return mLocalLocation.updateStep(step, angle);
	}
	
	public int updateScan(String sig) {
		return mLocalLocation.updateScan(sig);
	}

	public int LoadMaps(String path) {
		return mLocalLocation.loadData(path);
	}

	private LocalSearchMapImple(Context context) {
		mLocalLocation.init(context);
	}

	@Override
	public boolean insertSignatures(String filename, int layerId,
			List<FingerInfo> infoList) {
		mLocalLocation.storeData(filename, layerId, infoList);
		return true;
	}

	@Override
	public Point getBestPointIn(String strArray, int layerId, int k) {
		com.taobao.mteam.localoc.Point p = mLocalLocation.calcLocation(strArray, layerId);
		// A null result is replaced by a point built from four zeros, so this method never returns
		// null.
		if (p == null) {
			p = new com.taobao.mteam.localoc.Point(0, 0, 0, 0);
		}
		Point point = new Point();
		// Coordinates and layerId are copied across, and the distance becomes range.
		point.X = p.x;
		point.Y = p.y;
		point.layerId = p.layerId;
		point.range = p.distance;
		return point;
	}

	@Override
	public String clearSignature() {
	    mLocalLocation.clear();
		return null;
	}
}
