package com.taobao.mteam.ibeacon;

/**
 * Represents a collection of key/value pairs that are are broadcast by
 * an iBeacon in addition to the UUID, major and minor parts of its identifiers.
 *
 */
public interface IBeaconData {
	/**
	 * Returns the value of a key that was stored in this iBeacon's transmitted data
	 * @param key
	 * @return value associated with the key.  If not found, returns null
	 */
	public String get(String key);
	/**
	 * Returns the latitude of this iBeacon transmitted within its data.  
	 * @return latitude, or null if not set
	 */
	public Double getLatitude();

	/**
	 * Returns the longitude of this iBeacon transmitted within its data.
	 * @return longitude, or null if not set
	 */
	public Double getLongitude();
	
	/**
	 * Sets a string key/value pair in the iBeacon that will be transmitted
	 * @param key
	 * @param value
	 */
	
	public void set(String key, String value);
	/**
	 * Sets the latitude of this iBeacon that will be transmitted within its data.
	 * @param latitude, or null if not set
	 */
	public void setLatitude(Double latitude);
	/**
	 * Sets the longitude of this iBeacon that will be transmitted within its data
	 * @param longitude, or null if not set
	 */
	public void setLongitude(Double longitude);
	
	/**
	 * Synchronizes iBeacon data.
	 * @param iBeaconDataNotifier callback for when data is synced
	 */
	public void sync(IBeaconDataNotifier iBeaconDataNotifier);
	
	/**
	 * Notifies if locally-stored data about this iBeacon is inconsistent with the last data 
	 * retrieved on sync()
	 * @return true if dirty
	 */
	public boolean isDirty();
	
}
