/*
 * Serializable holder of a layer number, a lat/lon pair, width and height each as lat and lon
 * components, and a layout id taken from the constructor's last argument.
 */
package com.taobao.mteam.blebase;

import java.io.Serializable;

public class RoomConfig implements Serializable {
	public int layer;
	public double lat;
	public double lon;
	public double widthLat;
	public double widthLon;
	public double heightLat;
	public double heightLon;
	public int layoutId;
	
	public RoomConfig(int layer,double lat,double lon,double widthLat,double widthLon,double heightLat,double heightLon,int id) {
		this.layer = layer;
		this.lat = lat;
		this.lon = lon;
		this.widthLat = widthLat;
		this.widthLon = widthLon;
		this.heightLat = heightLat;
		this.heightLon = heightLon;
		this.layoutId = id;
	}
}
