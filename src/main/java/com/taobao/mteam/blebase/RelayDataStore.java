/*
 * Appends signatures, each wrapped in a string element on its own line, to relay_data.xml in the
 * app's external files directory. init opens the file once, destroy closes it, and writeSignature
 * writes only while the stream is open. Every exception is swallowed.
 */
package com.taobao.mteam.blebase;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

public class RelayDataStore {
	private FileOutputStream mFos;
	private static final String FILE_NAME = "relay_data.xml";
	
	public synchronized void init(Context context) {
		if (mFos != null) {
			return ;
		}
		
		try {
			String relayPath = getFilePath(context);
			File file = new File(relayPath);
		    if (!file.exists()) {
		    	// FileOutputStream without append truncates an existing file, so both branches
		    	// start empty; only a new file gets the skeleton lines.
		    	mFos = new FileOutputStream(file);
				mFos.write("<xml>\n<a>\n</a>\n</xml>\n".getBytes());
				mFos.flush();
		    } else {
		    	mFos = new FileOutputStream(file);
		    }
		} catch (Exception e) {
		}
	}
	
	public synchronized void destroy() {
		if (mFos != null) {
			try {
				mFos.close();
				mFos = null;
			} catch (Exception e) {
			}	
		}

	}
	
	public void writeSignature(String signature) {
		String line = "<string>"+signature+"</string>\n";
		try {
			if (mFos != null) {
				mFos.write(line.getBytes());
				mFos.flush();
			}
		} catch (Exception e) {
		}
	}
	
	private String getFilePath(Context context) {
		File dir = context.getExternalFilesDir(null);
		String path = dir.getAbsolutePath();
		path += File.separator + FILE_NAME;
	    return path;  
	}	
}
