/*
 * Sends fingerprint signatures to a remote locating server and reads points back, through a
 * singleton created on first use. Each working method builds a list of form parameters, passes it
 * to HttpInfoRetriever.invokeRpc with one of three endpoints (update, query, clear) appended to
 * the base URL, and turns the reply into a boolean, a Point or the raw string.
 */
package com.taobao.mteam.blebase;

import android.text.TextUtils;

import com.taobao.mteam.localoc.FingerInfo;
import com.taobao.mteam.localoc.connector.HttpInfoRetriever;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SearchMapImpl implements SearchMap {
	/**
	 * The base URL can be replaced with the searchmap.url system property; endpoint names are
	 * appended directly, so the value must end with a slash.
	 */
	private static final String URL = System.getProperty("searchmap.url", "http://locating.example:8080/LocatingServer/location/");

	private static SearchMapImpl sSearchMap = null;
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized SearchMapImpl getInstance() {
		if (sSearchMap == null) {
			sSearchMap = new SearchMapImpl();
		}		
		return sSearchMap;
	}
	
	private SearchMapImpl() {
		
	}

	@Override
	public String clearSignature() {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("all","true"));
		String resp = HttpInfoRetriever.invokeRpc(getClearUrl(), paramList, false, 1);
		return resp;
	}
	
	@Override
	public boolean insertSignature(String s, int type, Point p) {
		// An empty fingerprint or a missing point is rejected before any request is made.
		if (TextUtils.isEmpty(s) || p == null) {
			return false;
		}
		
		try {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("fingerprint", s));
			// Three decimals with Locale.US keep the decimal separator a dot whatever the device
			// locale, e.g. 12.34567 is sent as 12.346.
			paramList.add(new BasicNameValuePair("x",String.format(Locale.US, "%.3f",p.X)));
			paramList.add(new BasicNameValuePair("y",String.format(Locale.US, "%.3f",p.Y)));
			paramList.add(new BasicNameValuePair("range","0"));
			
			paramList.add(new BasicNameValuePair("layer", String.valueOf(p.layerId)));
			// The type argument travels as the angle parameter.
			paramList.add(new BasicNameValuePair("angle", String.valueOf(type)));
			
			String resp = HttpInfoRetriever.invokeRpc(getUpdateUrl(), paramList, false, 1);

			// Any non-null reply counts as success; the reply body is not inspected.
			if(null != resp){
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		
		return false;
	}

	@Override
	public boolean insertSignatures(String layerName,int layerId,
			List<FingerInfo> fingerInfos) {		
		return false;
	}

	@Override
	public Point getBestPointIn(String s, int type, int n) {
		if (TextUtils.isEmpty(s)) {
			return null;
		}
			try {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("fingerprint", s));
				paramList.add(new BasicNameValuePair("n", String.valueOf(n)));
				
				String resp = HttpInfoRetriever.invokeRpc(getQueryUrl(), paramList, false, 1);
				// A null reply, a missing point object or key, or a wrong value type throws here
				// or below and is caught, so callers get null instead of an exception.
				JSONObject jsonObject = new JSONObject(resp);
				
				JSONObject jsonPoint = jsonObject.getJSONObject("point");
				Point point = new Point();
				point.X = jsonPoint.getDouble("x");
				point.Y = jsonPoint.getDouble("y");
				point.range = jsonPoint.getDouble("range");
				point.angle = jsonPoint.getInt("angle");
				point.layerId= jsonPoint.getInt("layerId");
				return point;
			} catch (Exception e) {
				return null;
			}		
	}
	
	private String getUpdateUrl() {
		return URL + "update";
	}

	private String getQueryUrl() {
		return URL + "query";
	}
	
	private String getClearUrl() {
		return URL + "clear";
	}
}
