/*
 * Unchecked exception that only carries a message string to its caller.
 */
package com.taobao.mteam.ibeacon;

public class BleNotAvailableException extends RuntimeException {
	private static final long serialVersionUID = 2242747823097637729L;
	public BleNotAvailableException(String s) {
		super(s);
	}

}
