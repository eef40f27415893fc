/*
 * Serves as the base for loaders that deliver the path of one data file, localdatafile in the
 * app's external files directory, and reads that file's version from its header.
 */
package com.taobao.mteam.localoc.loader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class DataLoader {
	public static interface LoadCompleteListener{
		public void onLoadComplete(String localFile);
	}

	public abstract void load(Context context, LoadCompleteListener loadCompleteListener);
	
	// the version is a little-endian int following an 8-byte header
	protected int getDataVersion(InputStream inputStream) {
		// The four bytes are ORed in at shifts 0, 8, 16 and 24, so bytes 02 01 00 00 give 258. An
		// IOException gives -1.
		try {
			inputStream.skip(8);
			int dataVersion = 0;
			for(int i = 0; i < 4; i++) {
				int in = inputStream.read();
				dataVersion |= in << (i * 8);
			}
			return dataVersion;
		} catch (IOException e) {
			return -1;
		}
	}
	
	public static String getLocalStorageFilePath(Context context) {
		File path = context.getExternalFilesDir(null);
		String file_path = path.getAbsolutePath();
		file_path += "/" + "localdatafile";
		return file_path;
	}
}
