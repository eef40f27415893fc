/*
 * Shows how many step callbacks PedNavigator has sent and the last threshold it reported. Sensor
 * listening runs only between onResume and onPause.
 */
package com.taobao.mteam.pednav;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MyActivity extends Activity implements PedNavigator.PedNavigatorListener{
    private PedNavigator mPedNavigator;

    private TextView mCountView;
    private TextView mThresholdView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mCountView = (TextView) findViewById(R.id.count);
        mThresholdView = (TextView) findViewById(R.id.threshold);
        mPedNavigator = new PedNavigator(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPedNavigator.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPedNavigator.stop();
    }
    
    /**
     * Goes up once per onLocationChanged call, and UpdateStep sends one call per newly counted
     * step, so this shows the steps counted since the activity was created.
     */
    private int mCount = 0;
    @Override
    public void onLocationChanged(float x, float y, float z, float threshold, double angle) {
        mCount ++;
        mCountView.setText(""+mCount);
        mThresholdView.setText(""+threshold);
    }

}
