/*
 * Mutable record for one fingerprint sample; storeData passes arrays of these to native code.
 */
package com.taobao.mteam.localoc;

public class FingerInfo {
	public String fingerprint;
	public double x;
	public double y;
	public int range;
	public int angle;
};
