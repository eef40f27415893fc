/*
 * Downloads a newer data file when a remote JSON config reports a higher version than the local
 * file. load fetches the config synchronously on the calling thread and keeps its url only when
 * the version is newer. loadUrl then either reports the existing local path at once or downloads
 * over it with HttpFileRetriever and reports the outcome.
 */
package com.taobao.mteam.localoc.loader;

import android.content.Context;

import com.taobao.mteam.localoc.connector.HttpFileRetriever;
import com.taobao.mteam.localoc.connector.HttpInfoRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

public class DownloadDataLoader extends DataLoader {
	@Override
	public void load(Context context, LoadCompleteListener loadCompleteListener) {
		RemoteConfig remoteConfig = getUpdateInfo(context);
		String url = remoteConfig == null ? null : remoteConfig.url;
		loadUrl(context, loadCompleteListener, url);
	}
	
	public void loadUrl(Context context, final LoadCompleteListener loadCompleteListener, final String url) {
		final String localPath = getLocalStorageFilePath(context); 
		// A null url means no update is needed, so the local path is reported even if no file is
		// there.
		if (url == null) {
			loadCompleteListener.onLoadComplete(localPath);
		} else {
			HttpFileRetriever httpFileRetriever = new HttpFileRetriever();
			httpFileRetriever.retrieveFile(url, new File(localPath), new HttpFileRetriever.RetrieveProgressIndicator() {
				@Override
				public void indicateRetrieveProgress(long retrieved, long total) {}

				@Override
				public void retrieveResult(String localFile,
						boolean isSuc) {
					// A failed download reports null. This callback runs on the download's
					// background thread.
					loadCompleteListener.onLoadComplete(isSuc ? localFile : null);
				}
			});
		}
	}
	
	/**
	 * Returns the config only when its version is strictly greater than the local one, otherwise
	 * null. A missing or unreadable local file counts as -1.
	 */
	public  RemoteConfig getUpdateInfo(Context context) {
		RemoteConfig remoteConfig = readRemoteConfig();
		if(remoteConfig == null)
			return null;

		String localFile = getLocalStorageFilePath(context);
		int localVersion = -1;
		File file = new File(localFile);
		if (file.exists()) {
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
				localVersion = getDataVersion(inputStream);
			} catch(Exception e) {
				localVersion = -1;
			} finally {
				if(inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if(remoteConfig.version > localVersion)
			return remoteConfig;
		return null;
	}

	private RemoteConfig readRemoteConfig() {
		// Sends a GET with no params and the default five attempts. A null reply, non-JSON text or
		// a missing url, version or totalSize key yields null.
		String remoteRet = HttpInfoRetriever.invokeRpc(CONFIG_URL, null);
		if (remoteRet == null) {
			return null;
		} else {
			try {
				JSONObject jsonObject = new JSONObject(remoteRet);
				RemoteConfig remoteConfig = new RemoteConfig();
				remoteConfig.url = jsonObject.getString("url");
				remoteConfig.version = jsonObject.getInt("version");
				remoteConfig.totalSize = jsonObject.getInt("totalSize");
				return remoteConfig;
			} catch (Exception e) {
				return null;
			}
			
		}
	}
	
	public static class RemoteConfig {
		public String url;
		public int version;
		public int totalSize;
	}

	/**
	 * The config address can be overridden with the system property dataloader.config.url.
	 */
	private static String CONFIG_URL = System.getProperty("dataloader.config.url", "https://download.cdn.example/data/default/sample_config.csv");
}
