/*
 * Single-method contract that maps one input value to one filtered output value.
 */
package com.taobao.mteam.blebase;

public interface Filter {
	double doFilter(double inV);
}
