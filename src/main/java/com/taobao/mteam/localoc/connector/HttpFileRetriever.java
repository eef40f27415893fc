/*
 * Downloads a URL into a local file on an AsyncTask and reports byte progress and a final success
 * flag through a callback interface. retrieveFile starts the task. doRetrieveFile runs in the
 * background and streams the body to the file while calling an inner indicator. That indicator
 * relays progress through publishProgress to onProgressUpdate and forwards the result call
 * straight to the caller's indicator.
 */
package com.taobao.mteam.localoc.connector;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class HttpFileRetriever {

	public interface RetrieveProgressIndicator {
		public void indicateRetrieveProgress(long retrieved, long total);
		
		public void retrieveResult(String localFile, boolean isSuc);
	}
	
	private static class RetrieveParam {
		String url;
		File file;
		
		RetrieveParam(String url, File file) {
			this.url = url;
			this.file = file;
		}
	}
	
	/**
	 * Returns at once. The caller's retrieveResult runs on the background thread, while
	 * indicateRetrieveProgress runs on the UI thread through onProgressUpdate.
	 */
	public void retrieveFile(String url, File file, final RetrieveProgressIndicator retrieveProgressIndicator) {
		new AsyncTask<RetrieveParam, Long, Void>() {
			@Override
			protected Void doInBackground(RetrieveParam... params) {
				doRetrieveFile(params[0].url, params[0].file, new RetrieveProgressIndicator() {

					@Override
					public void indicateRetrieveProgress(long dumped,
							long total) {
						// Both longs go into the Long varargs, so onProgressUpdate reads values[0]
						// as bytes so far and values[1] as the total.
						publishProgress(dumped, total);
					}

					@Override
					public void retrieveResult(String localFile, boolean isSuc) {
						retrieveProgressIndicator.retrieveResult(localFile, isSuc);
					}
					
				});
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Long... values) {
				super.onProgressUpdate(values);
				retrieveProgressIndicator.indicateRetrieveProgress(values[0], values[1]);
			}
			
		}.execute(new RetrieveParam(url, file), null);
	}
	
	/**
	 * A bad URL, a status other than 200 or an exception each end in retrieveResult with false.
	 * The file path is reported even on failure.
	 */
	private void doRetrieveFile(String url, File file, final RetrieveProgressIndicator retrieveProgressIndicator) {
		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		HttpGet getRequest = null;
		try {
			// HttpGet rejects a malformed URL with IllegalArgumentException, which is reported as
			// failure before any connection is made.
			getRequest = new HttpGet(url);
		} catch(IllegalArgumentException e) {
			retrieveProgressIndicator.retrieveResult(file.getAbsolutePath(), false);
			return;
		}
		try {
			HttpResponse response = httpClient.execute(getRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode != HttpStatus.SC_OK) {
				retrieveProgressIndicator.retrieveResult(file.getAbsolutePath(), false);
				return;
			}
			HttpEntity responseEntity = response.getEntity();
			// The total is the entity's declared length, which is negative when the server gives
			// none, so progress totals can be negative.
			long contentLength = responseEntity.getContentLength();
			if(responseEntity != null) {
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					byte[] buffer = new byte[1024];
					outputStream = new FileOutputStream(file);
					inputStream = responseEntity.getContent();
					int read = -1;
					long readBytes = 0;
					// Copies in chunks of up to 1024 bytes and reports the running count after
					// each chunk. For example, a 2500-byte body read in full buffers reports 1024,
					// 2048 and then 2500.
					while((read = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, read);
						readBytes += read;
						retrieveProgressIndicator.indicateRetrieveProgress(readBytes, contentLength);
					}
					retrieveProgressIndicator.retrieveResult(file.getAbsolutePath(), true);
					return;
				} finally {
					if(inputStream != null)
						inputStream.close();
					if(outputStream != null)
						outputStream.close();
					// Releases the entity after both streams are closed, including on the success
					// return above.
					responseEntity.consumeContent();
				}
			}
		} catch(Exception e) {
			// Aborting drops the connection after any exception, and then failure is reported
			// below.
			getRequest.abort();
		}
		retrieveProgressIndicator.retrieveResult(file.getAbsolutePath(), false);
	}
}
