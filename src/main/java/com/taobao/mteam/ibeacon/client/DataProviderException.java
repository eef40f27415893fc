package com.taobao.mteam.ibeacon.client;

/**
 * Handed to an IBeaconDataNotifier when iBeacon data could not be synchronized.
 */
public class DataProviderException extends Exception {
	private static final long serialVersionUID = 1L;
}
