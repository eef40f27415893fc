/*
 * Integer coordinate pair whose toString prints Location:X:Y.
 */
package com.taobao.mteam.blebase;

import java.io.Serializable;

public class Location implements Serializable{
	public int X;
	public int Y;
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Location:");
		sb.append(X).append(":").append(Y);
		return sb.toString();
	}
}
