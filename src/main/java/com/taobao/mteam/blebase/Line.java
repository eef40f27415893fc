/*
 * A segment between two points, whose length is either set from outside or computed once from the
 * Euclidean distance of A and B and then cached.
 */
package com.taobao.mteam.blebase;

import java.io.Serializable;

public class Line implements Serializable {
	public Line() {
		
	}
	public Line(Point A1, Point B1) {
		A = A1;
		B = B1;
	}
	public Point A;
	public Point B;
	private double lineDistance = 0;
	
	public void setLineDistance(double a) {
		lineDistance = a;
	}
	
	/**
	 * 获得距离，先从外部设置，如无外部设置根据A,B坐标计算
	 * @return
	 */
	public double getLineDistance() {
		// Only a positive value counts as set, so a stored zero triggers computation. For example,
		// A=(0,0) and B=(3,4) give 25, then 5, which is cached.
		if(lineDistance>0) {
			return lineDistance;
		}
		if(A==null||B==null) {
			return 0;
		}
		lineDistance = (B.X-A.X)*(B.X-A.X)+(B.Y-A.Y)*(B.Y-A.Y);
		lineDistance = Math.sqrt(lineDistance);
		return lineDistance;
	}
	
	/**
	 * 获得距离
	 * @return
	 */
	public double d() {
		return getLineDistance();
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Line:");
		sb.append(A).append(" 距离:").append(lineDistance).append("米").append(" 到").append(B);
		return sb.toString();
	}
}
