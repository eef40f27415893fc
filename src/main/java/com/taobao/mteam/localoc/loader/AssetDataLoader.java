/*
 * Makes the app's external data file at least as new as the copy bundled in assets, then passes
 * the resulting path to the listener. The asset is copied over the file when its version is higher
 * or when the asset version cannot be read.
 */
package com.taobao.mteam.localoc.loader;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetDataLoader extends DataLoader {
	@Override
	public void load(Context context, LoadCompleteListener loadCompleteListener) {
		// A null context returns without calling the listener.
		if (context == null)
			return;
		String localPath = getLocalStorageFilePath(context);
		File file = new File(localPath);
		// A missing or unreadable local file counts as version -1, so an asset with version 0 or
		// more is copied over it.
		int localVersion = -1;
		if (file.exists()) {
			try {
				InputStream localStream = new FileInputStream(file);
				localVersion = getDataVersion(localStream);
				localStream.close();
			} catch (IOException e) {
				localVersion = -1;
			}
		}
		// compare the local data version with the one in assets
		try {
			InputStream assetStream = context.getAssets().open("localdatafile");
			int assetVersion = getDataVersion(assetStream);
			assetStream.close();
			// Only a strictly newer asset is copied. Equal versions keep the local file.
			if (localVersion < assetVersion) {
				localPath = copyFileFromAsset(context);
				loadCompleteListener.onLoadComplete(localPath);
				return;
			}
			loadCompleteListener.onLoadComplete(localPath);
		} catch (Exception e) {
			// If the asset cannot be opened or read, a copy is still attempted, and its result,
			// which may be null, goes to the listener.
			localPath = copyFileFromAsset(context);
			loadCompleteListener.onLoadComplete(localPath);
			return;
		}
	}

	/**
	 * Overwrites the local file from the asset in 1 KB chunks and returns its path. It returns
	 * null when copying fails and no file remains.
	 */
	private String copyFileFromAsset(Context context) {
		String localPath = getLocalStorageFilePath(context);
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = context.getAssets().open("localdatafile");
			File file = new File(localPath);
			outputStream = new FileOutputStream(file);
			int read = -1;
			byte[] buf = new byte[1024];
			while((read = inputStream.read(buf)) > 0) {
				outputStream.write(buf, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// a part-copied file is not kept, so the next load copies again; the path is returned
			// only while a file is there
			if (outputStream != null)
				new File(localPath).delete();
			if (!new File(localPath).exists())
				localPath = null;
		} finally {
			try {
				if(inputStream != null)
					inputStream.close();
				if(outputStream != null)
					outputStream.close();
			} catch(Exception e) {
				// do nothing
			}
		}	
		
		return localPath;
	}
}
