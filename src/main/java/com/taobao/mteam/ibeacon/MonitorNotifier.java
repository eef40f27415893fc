package com.taobao.mteam.ibeacon;

/**
 * This notifier is called whenever iBeacon status changes from the perspective
 * of whether device is in or outside of a region specified in a startMonitoringBeaconsInRegion call.
 * 
 */
public interface MonitorNotifier {
	/**
	 * Called when the first iBeacon defined in a monitored region is seen
	 * @param region
	 */
	public void didEnterRegion(Region region);
	/**
	 * Called when iBeacons defined in a monitored region are no longer seen.
	 * @param region
	 */
	public void didExitRegion(Region region);
	/**
	 * Called after startMonitoringBeaconsInRegion is called to provide an indication of whether or not
	 * the device is already in the area defined by the region start looking for.
	 * 
	 * @param state .INSIDE if already in region, .OUTSIDE otherwise.
	 * @param region
	 */
	public void didDetermineStateForRegion(int state, Region region);
	
	/**
	 * These are the only values passed as the state argument of didDetermineStateForRegion.
	 */
	public static final int INSIDE = 1;
	public static final int OUTSIDE = 0;
}
