/*
 * Mutable location: x, y, layer id and a distance, returned by native calculation and also used
 * for k-means centres.
 */
package com.taobao.mteam.localoc;

public class Point {
	public double x;
	public double y;
	public int layerId;
	public double distance;
	
	public Point(double x, double y, int layerId, double distance) {
		super();
		this.x = x;
		this.y = y;
		this.layerId = layerId;
		this.distance = distance;
	}
}
