package com.taobao.mteam.ibeacon;

import java.util.Collection;

/**
 * Gets each ranging result. The collection may be empty.
 */
public interface RangeNotifier {
	/**
	 * bluetooth range callback mechanism
	 * @param iBeacons
	 * @param region
	 */
	public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
