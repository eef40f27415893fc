/*
 * Describes a set of beacons by an optional proximity UUID, major and minor, and decides which
 * parsed IBeacon values fall in it. The UUID is lower-cased on construction to match the
 * lower-case hex text IBeacon builds. equals and hashCode cover all four fields, including
 * uniqueId, so regions with the same filter but different ids are distinct entries in
 * IBeaconManager's lists and in IBeaconService's map of regions it is inside.
 */
package com.taobao.mteam.ibeacon;

import java.util.Arrays;

/**
 * A set of iBeacons to monitor or range, identified by uniqueId. A null proximity UUID, major or
 * minor matches any beacon.
 */
public class Region {
	private final String uniqueId;
	private final String proximityUuid;
	private final Integer major;
	private final Integer minor;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid == null ? null : proximityUuid.toLowerCase();
		this.major = major;
		this.minor = minor;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public boolean matchesIBeacon(IBeacon iBeacon) {
		// Comparing the Integer field with an int unboxes it, so major and minor are compared by
		// value, not by reference.
		return (proximityUuid == null || proximityUuid.equals(iBeacon.getProximityUuid()))
				&& (major == null || major == iBeacon.getMajor())
				&& (minor == null || minor == iBeacon.getMinor());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Region)) {
			return false;
		}
		Region that = (Region) o;
		return equal(uniqueId, that.uniqueId) && equal(proximityUuid, that.proximityUuid)
				&& equal(major, that.major) && equal(minor, that.minor);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { uniqueId, proximityUuid, major, minor });
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
