/*
 * Closes any non-null Closeable, printing rather than rethrowing exceptions from close.
 */
package com.taobao.mteam.localoc.connector;

import java.io.Closeable;

public class FileManager {
	public static void closeFd(Closeable fd) {
		if (fd != null) {
			try {
				fd.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
