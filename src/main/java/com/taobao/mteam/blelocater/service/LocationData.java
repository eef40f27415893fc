package com.taobao.mteam.blelocater.service;

import java.io.Serializable;

/**
 * Holder for the server-client communication for the location data
 */
public class LocationData implements Serializable {
	public double lat;
	public double lon;
	public int layer;

	/**
	 * A zero latitude or longitude counts as no fix, so points on either zero line are never
	 * reported.
	 */
	public boolean isValidData() {
		return (lat != 0 && lon != 0);
	}
}
