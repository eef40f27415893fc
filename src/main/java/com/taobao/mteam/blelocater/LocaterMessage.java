/*
 * Holds a string-keyed map of values of any type, created empty.
 */
package com.taobao.mteam.blelocater;

import java.util.HashMap;

public class LocaterMessage {
	public HashMap<String, Object> map;
	
	public LocaterMessage()
	{
		map = new HashMap<String, Object>();
	}
}
