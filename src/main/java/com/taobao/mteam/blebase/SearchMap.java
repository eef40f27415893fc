/*
 * Declares how fingerprint signatures are stored against map points, matched to a best point, and
 * cleared, keyed by a type value.
 */
package com.taobao.mteam.blebase;

import com.taobao.mteam.localoc.FingerInfo;

import java.util.List;

public interface SearchMap {
	public boolean insertSignature(String name, int type, Point p);
	
	public boolean insertSignatures(String strList, int type, List<FingerInfo> fingerInfos);
	
	// 得到set中最靠近s的点
	public Point getBestPointIn(String s, int type, int n);
	
	public String clearSignature();
}
