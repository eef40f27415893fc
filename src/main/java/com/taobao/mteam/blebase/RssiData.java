/*
 * One filtered signal reading with its capture time in epoch milliseconds.
 */
package com.taobao.mteam.blebase;

public class RssiData {
	double rssi;
	long time;
}
