/*
 * Process-wide singleton that collects Wi-Fi scan results and turns them into a fingerprint string
 * of averaged signal levels. Init must run first with a Context. It registers a receiver for
 * SCAN_RESULTS_AVAILABLE_ACTION that appends each batch to scan_results_ and at once requests
 * another scan, so scans repeat back to back while it is registered. GetScanResults drains the
 * buffer under the object lock and averages each access point's levels. The two string methods
 * format that result as key#level$ entries. Start and Stop, guarded by is_start_, re-register or
 * unregister the receiver and clear the buffer.
 */
package com.taobao.mteam.blelocater.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WifiScanActivity {
	private static WifiScanActivity imp_ = null;
	/**
	 * Lazy creation under the class lock, so concurrent first calls still get a single instance.
	 */
	public synchronized static WifiScanActivity GetInstance(){
		if(imp_ == null){
			imp_ = new WifiScanActivity();
			return imp_;
		}
		return imp_;
	}
	
	Context context_;
	WifiManager wifi ;
	BroadcastReceiver receiver_ ;
	List<List<ScanResult> >scan_results_ = new ArrayList<List<ScanResult> >();
	boolean is_start_ = false;
	private WifiScanActivity(){
		
	}
	public void Init(Context context){
		context_ = context;
		wifi = (WifiManager) context_.getSystemService(Context.WIFI_SERVICE);	
		wifi.isWifiEnabled();
		
		receiver_ = new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				synchronized(WifiScanActivity.this){
					// The receiver runs on the main thread while the locating thread drains the
					// list, so the list is only touched under this object's lock.
					List<ScanResult> results = wifi.getScanResults();
					scan_results_.add(results);
				}
				// Requesting the next scan from each result keeps scanning continuous without a
				// timer.
				wifi.startScan();
			}
		};
		
		context_.registerReceiver(receiver_, new IntentFilter (
	     WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifi.startScan();
		// Because Init sets this flag, a later Start does nothing; calling Init twice registers a
		// second receiver.
		is_start_ = true;
	}
	/**
	 * Scans buffered but not yet read are discarded.
	 */
	public void Stop(){
		if(is_start_){
			synchronized(this){
				scan_results_.clear();
			}
			is_start_ = false;			
			context_.unregisterReceiver(receiver_);
		}
	}
	public void Start(){		
		if(!is_start_){
			synchronized(this){
				scan_results_.clear();
			}
			is_start_ = true;
			context_.registerReceiver(receiver_, new IntentFilter (
				     WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			wifi.startScan();
		}				
	}
	/**
	 * Keys are BSSID concatenated with SSID. Each value is the integer average of every level seen
	 * since the last drain, truncated toward zero: -60 and -65 give -125/2 = -62.
	 */
	public Map<String,Integer> GetScanResults(){
		List<List<ScanResult> > scan_results;
		synchronized(this){
			// Copying and clearing under the lock lets the averaging run unlocked, and each scan
			// batch is consumed exactly once.
			scan_results = new ArrayList<List<ScanResult> >(scan_results_);
			scan_results_.clear();
		}
		  Map<String,List<Integer> > scan_list = new HashMap<String,List<Integer> >();
		  for(int i = 0; i < scan_results.size(); ++i){
			  List<ScanResult> sc = scan_results.get(i);
			  for(int j = 0; j < sc.size(); ++j){
				  if(scan_list.containsKey(sc.get(j).BSSID+sc.get(j).SSID)){
					  scan_list.get(sc.get(j).BSSID+sc.get(j).SSID).add(sc.get(j).level);
				  }
				  else{
					  List<Integer> tm = new ArrayList<Integer>();
					  tm.add(sc.get(j).level);
					  scan_list.put(sc.get(j).BSSID+sc.get(j).SSID, tm);
				  }
			  } 
		  }
		  Map<String,Integer> re = new HashMap<String,Integer> ();
		  Iterator<Map.Entry<String, List<Integer> >> it = scan_list.entrySet().iterator();
		  while(it.hasNext()){
			  Map.Entry<String, List<Integer> > entry = it.next();
			  int value = 0;
			  for(int i = 0; i < entry.getValue().size(); ++i)
				  value += entry.getValue().get(i);
			  // The size is never zero, because each list is created holding one level.
			  value /= entry.getValue().size();
			  re.put(entry.getKey(), value);
		  }
		  return re;
	}
	/**
	 * Same as GetScanResultsRSSI but with a leading "$", so an empty buffer gives "$". It also
	 * drains the buffer, and entry order follows HashMap iteration.
	 */
	public String GetScanResultsRSSIAdd(){
		Map<String,Integer> re = GetScanResults();
		Iterator<Map.Entry<String, Integer> > it = re.entrySet().iterator();
		String re_string = "$";
		while(it.hasNext()){
			 Map.Entry<String, Integer> entry = it.next();
			 re_string += entry.getKey()+"#"+entry.getValue()+"$";
		}
		  return re_string;
	}
	/**
	 * Entries look like key#-62$ with a trailing "$"; when no scans are buffered the result is "",
	 * which the service's length check skips.
	 */
	public String GetScanResultsRSSI(){
		Map<String,Integer> re = GetScanResults();
		Iterator<Map.Entry<String, Integer> > it = re.entrySet().iterator();
		String re_string = "";
		while(it.hasNext()){
			 Map.Entry<String, Integer> entry = it.next();
			 re_string += entry.getKey()+"#"+entry.getValue()+"$";
		}
		  return re_string;
	}
	
}
