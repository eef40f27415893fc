/*
 * Returns every input unchanged; the three constructor arguments are accepted and ignored.
 */
package com.taobao.mteam.blebase;

public class DummyFilter implements Filter {
	
    @Override
	public double doFilter(double inV) {
		return inV;
	}

	public DummyFilter(double av, double mn, double pn) {
	}

}
