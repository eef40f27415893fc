/*
 * On a click, initialises the location singleton with this activity's context. After 5 seconds it
 * computes a location from a fixed fingerprint string at angle 60 and discards the result.
 */
package com.taobao.mteam.localoc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public class TestActivity extends Activity {
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
	
	public void onDebugClicked(View v) {
		LocalLocation locate = LocalLocation.getInstance();
		locate.init(this);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				LocalLocation locate = LocalLocation.getInstance();
				// Returns null here if init found no external storage path.
				locate.calcLocation("D03972CD7610#-73$7C669D8F80A4#-88$7C669D8B8A97#-87", 60);			
			}
		}, 5000);
		
	}
}
