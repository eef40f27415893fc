/*
 * Turns Android sensor events into per-step position updates for a listener. start registers this
 * object for linear acceleration, the rotation vector and pressure when the device has it, and
 * onSensorChanged routes each event by its sensor type. Rotation events update the heading in
 * mZRotation, pressure events update mCurrentPressure, and each acceleration sample goes to a
 * StepNumber counter. When that counter's step count rises, UpdateStep sends one onLocationChanged
 * per new step, a fixed-length displacement along the current heading. stop unregisters
 * everything.
 */
package com.taobao.mteam.pednav;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PedNavigator implements SensorEventListener {
    public interface PedNavigatorListener {
        /**
         * Callers in this class pass 0 for z, mDiffThreshold as threshold and the heading in
         * degrees as the last argument. x and y are the step's displacement components divided by
         * the constants used in UpdateStep.
         */
        public void onLocationChanged(float x, float y, float z, float threshold, double angel);
    }

    private static final int MAX_SILENT = 100;
    private static final int MAX_GRAVITIES = 200;
    private static final float EXCEPT_ACCL_ALPHA = 0.5f;       // 标准值计算参数
    private static final float EXCEPT_ROTATION_ALPHA = 0.85f;
    /**
     * Multiplied by the cosine and sine of the heading to give each step's x and y.
     */
    private static final float PED_STEP_DISTANCE = 0.7f;
    private static final int ABNORMAL_RATIO = 4;
    private static final int MIN_INTERVAL = 500;               // ms
    private static final float DEFAULT_DIFF_THRESHOLD = 0.8f;

    private int mSilentCount = 0;
    /**
     * Latest azimuth from SensorManager.getOrientation, in radians within -π..π; every step report
     * reads it.
     */
    private float mZRotation = 0f;
    private float mCurrentPressure; // air pressure
    private float mExpectAccel; // expect accelerated global value
    private float mDiffThreshold = DEFAULT_DIFF_THRESHOLD; // MAX-MIN
    private boolean mIsPressureAvailable = false;
    
    List<Float> mAccelerates = new ArrayList<Float>();
    private Context mContext;
    private PedNavigatorListener mPedNavigatorListener;
    private long mLastPedTime;
    /**
     * Built when PedNavigator is built, and StepNumber's constructor opens its log files at that
     * point.
     */
    private StepNumber step_number_ = new StepNumber();

    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
        case Sensor.TYPE_LINEAR_ACCELERATION:
            UpdateStep(event.values);
            break;
        case Sensor.TYPE_PRESSURE:
            processPressure(event);
            break;
        case Sensor.TYPE_ROTATION_VECTOR:
            processOrientation(event);
            break;
        }
    }
    
    private void processPressure(SensorEvent sensorEvent) {
        if (null == sensorEvent) return;
        
        // Only the most recent reading is kept, for getPressure.
        mCurrentPressure = sensorEvent.values[0];
    } 

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    public int getZRotation() {
        // Converts radians to degrees using 3.14 for pi, then adds 180 to shift into roughly
        // 0..360. For example, -1.5708 gives -90.05, truncated to -90, which returns 90.
        return (int)(mZRotation*180/3.14) + 180;
    }
    
    private void processOrientation(SensorEvent sensorEvent) {
        // Calculate new orientation
        float[] rotationMatrix = new float[16];
        // A 16-element array selects the 4x4 branch, a form getOrientation accepts as well as 3x3.
        getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);

        // Express the updated rotation matrix as three orientation angles
        float[] orientationValues = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientationValues);
                
        mZRotation = orientationValues[0]; // radian
    } 
    
    /**
     * Builds the rotation matrix of a unit quaternion whose vector part is rotationVector[0..2]. A
     * 3-element vector has its scalar part recovered as sqrt(1 - q1² - q2² - q3²), clamped to 0
     * when rounding makes that negative. R is filled only when its length is 9 or 16; other
     * lengths leave it untouched.
     */
    private static void getRotationMatrixFromVector(float[] R, float[] rotationVector) {
        float q0;
        float q1 = rotationVector[0];
        float q2 = rotationVector[1];
        float q3 = rotationVector[2];

        if (rotationVector.length == 4) {
                q0 = rotationVector[3];
        } else {
                q0 = 1 - q1*q1 - q2*q2 - q3*q3;
                // Example: q1 = q2 = q3 = 0.5 gives 1 - 0.75 = 0.25, so q0 = 0.5.
                q0 = (q0 > 0) ? (float) Math.sqrt(q0) : 0;
        }
        
        float sq_q1 = 2 * q1 * q1;
        float sq_q2 = 2 * q2 * q2;
        float sq_q3 = 2 * q3 * q3;
        float q1_q2 = 2 * q1 * q2;
        float q3_q0 = 2 * q3 * q0;
        float q1_q3 = 2 * q1 * q3;
        float q2_q0 = 2 * q2 * q0;
        float q2_q3 = 2 * q2 * q3;
        float q1_q0 = 2 * q1 * q0;
        
        if (R.length == 9) {
                R[0] = 1 - sq_q2 - sq_q3;
                R[1] = q1_q2 - q3_q0;
                R[2] = q1_q3 + q2_q0;

                R[3] = q1_q2 + q3_q0;
                R[4] = 1 - sq_q1 - sq_q3;
                R[5] = q2_q3 - q1_q0;

                R[6] = q1_q3 - q2_q0;
                R[7] = q2_q3 + q1_q0;
                R[8] = 1 - sq_q1 - sq_q2;

        } else if (R.length == 16) {
                // The 3x3 rotation occupies the upper-left of the 4x4. The last row and column are
                // 0 except R[15], which is 1.
                R[0] = 1 - sq_q2 - sq_q3;
                R[1] = q1_q2 - q3_q0;
                R[2] = q1_q3 + q2_q0;
                R[3] = 0.0f;

                R[4] = q1_q2 + q3_q0;
                R[5] = 1 - sq_q1 - sq_q3;
                R[6] = q2_q3 - q1_q0;
                R[7] = 0.0f;

                R[8] = q1_q3 - q2_q0;
                R[9] = q2_q3 + q1_q0;
                R[10] = 1 - sq_q1 - sq_q2;
                R[11] = 0.0f;

                R[12] = R[13] = R[14] = 0.0f;
                R[15] = 1.0f;
        }
    }


    public PedNavigator(Context context, PedNavigatorListener pedNavigatorListener) {
        mContext = context;
        mPedNavigatorListener = pedNavigatorListener;
    }

    public void start() {
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // Acceleration is delivered at the faster UI rate, while rotation and pressure use the
        // normal rate. All of them arrive in onSensorChanged.
        sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        // orientation
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_NORMAL);        
        // pressure
        sensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // Pressure is optional, and the flag records whether the device has it, for
        // isPressureAvailable.
        if (null != sensor) {
            mIsPressureAvailable = true;
            sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
        }        
    }

    public void stop() {
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Removes this listener from every sensor at once, so calling start again re-registers all
        // of them.
        sm.unregisterListener(this);
    }
    
    public boolean isPressureAvailable() {
        return mIsPressureAvailable;
    }

    public float getPressure() {
        return mCurrentPressure;
    }

    private synchronized void addGravity(SensorEvent event) {
        float accl = magnitude(event.values);
        filterData(accl);
        processData();
    }

    private void filterData(float accl) {
        if (mExpectAccel == 0) {
            mExpectAccel = accl;
            return;
        }
        // 孤立噪点
        if (mExpectAccel * ABNORMAL_RATIO < accl) {
            return;
        }
        mExpectAccel = mExpectAccel * EXCEPT_ACCL_ALPHA + accl * (1 - EXCEPT_ACCL_ALPHA);
        int currentSize = mAccelerates.size();
        if (currentSize > MAX_GRAVITIES) {
            mAccelerates.remove(0);
        } 
        mAccelerates.add(accl);
    }
    
    private float magnitude(float[] vector) {
        float sum = 0;
        for (float f : vector) {
            sum += (f * f);
        }
        return (float) Math.sqrt(sum);
    }

    private void processData() {
        mSilentCount++;
        if (mSilentCount > MAX_SILENT) {
            mSilentCount = 0;
            mExpectAccel = 0;
            mDiffThreshold = DEFAULT_DIFF_THRESHOLD;
        }
        int size = mAccelerates.size();
        if (size <= 0) return;
        float max = Collections.max(mAccelerates);
        float min = Collections.min(mAccelerates);
        float diff = max - min;
        if (diff > mDiffThreshold) {
            mSilentCount = 0;
            mAccelerates.clear();
            
            mDiffThreshold = mDiffThreshold * 0.5f + diff * 0.5f * 0.8f;
            if (mDiffThreshold>1.6f) mDiffThreshold = 1.6f;
            if (mDiffThreshold<0.4f) mDiffThreshold = 0.4f;
            long currentTime = System.currentTimeMillis();
            if (currentTime - mLastPedTime < MIN_INTERVAL) {
                return;
            }
            mLastPedTime = currentTime;
            if (null != mPedNavigatorListener) {
                int diffAngle = 0;
                double angle = mZRotation - diffAngle * 3.14/180;
                float x = (float)(PED_STEP_DISTANCE * Math.cos(angle)) / 23.6f / 3600f;
                float y = (float)(PED_STEP_DISTANCE * Math.sin(angle)) / 30.9f / 3600f;

                // return distance in float and degree in double
                mPedNavigatorListener.onLocationChanged(x, y, 0, mDiffThreshold, mZRotation*180/3.14);
            }
        }
    }
    
    /**
     * Compares StepNumber's count before and after one sample. The count can jump by several steps
     * at once because StepNumber releases buffered steps in a batch, and each new step gets its
     * own callback.
     */
    private void UpdateStep(float[] values){
        int last = step_number_.GetStepNumber();
        step_number_.UpdateValues(values);
        int curr = step_number_.GetStepNumber();
        if (null != mPedNavigatorListener) {
            // report one location change per newly detected step
            for (int ix = last; ix < curr; ix ++) {
                // Every step in a batch uses the same current heading. With mZRotation = 0, x =
                // 0.7 / 23.6 / 3600 ≈ 8.24e-6 and y = 0.
                double angle = mZRotation ;
                float x = (float)(PED_STEP_DISTANCE * Math.cos(angle)) / 23.6f / 3600f;
                float y = (float)(PED_STEP_DISTANCE * Math.sin(angle)) / 30.9f / 3600f;
                mPedNavigatorListener.onLocationChanged(x, y, 0, mDiffThreshold, mZRotation*180/3.14);                        
            }
        }
    }

}
