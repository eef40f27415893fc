/*
 * Mutable planar point with a range, floor layer id and angle. The copy constructor copies all
 * five. toString shows X, Y and range to three decimals.
 */
package com.taobao.mteam.blebase;

import java.io.Serializable;
import java.text.DecimalFormat;

public class Point implements Serializable {
	public Point() {
		
	}
	public Point(double x,double y) {
		X=x;Y=y;
	}
	
	public Point(Point pt) {
		this.X = pt.X;
		this.Y = pt.Y;
		this.range = pt.range;
		this.layerId = pt.layerId;
		this.angle = pt.angle;
	}
	
	private static final long serialVersionUID = -6775402324386956778L;
	public double X;
	public double Y;
	public double range;
	public int layerId;//楼层
	public int angle;
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Point:");
		sb.append(df.format(X)).append(",").append(df.format(Y)).append(" range:").append(df.format(range));
		return sb.toString();
	}
	/**
	 * Each instance holds its own formatter, which is serialized with the point.
	 */
	DecimalFormat df = new DecimalFormat("#0.000");
}
