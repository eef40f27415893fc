/*
 * Counts steps from linear-acceleration samples by integrating each axis over time and finding
 * turning points of the summed integrals. For each sample, UpdateValues updates mx, my and mz and
 * the running extremes small and big. It accepts a minimum or maximum once the signal has moved
 * far enough away from the last turning point. Each accepted change of direction asks
 * AddStepBuffer how many points to release into mStepNum, which GetStepNumber halves. The
 * constructor opens two log files that UpdateValues appends to.
 */
package com.taobao.mteam.pednav;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class StepNumber {
	public static int STEP_MINI_HIGH = 110;
	public static int STEP_MAX_HIGH = 3000;
	public static int STEP_CAL_MINI = 2;
	public static int STEP_MINI_DELTA_TIME = 200; 
	public static int STEP_MAX_DELTA_TIME = 2000;

   	int buffer_step_size_ = 0;
	long last_step_time_ = System.currentTimeMillis();
	boolean step_start_ = false;
	// Buffers steps until more than four have been seen; a pause longer than 4s resets walking
	public int AddStepBuffer(){
		buffer_step_size_ ++;
		long curr = System.currentTimeMillis();
		long delta = curr - last_step_time_;
		last_step_time_ = curr;
		// The gap is measured from the previous call, or from construction for the first call. The
		// point arriving after a long gap is also discarded, because the counter is zeroed after
		// being incremented.
		if (delta > 4000) {
			buffer_step_size_ = 0;
			step_start_ = false;
			return 0;
		}
		if (step_start_) {
			int tmp = buffer_step_size_;
			buffer_step_size_ = 0;
			return tmp;
		}
		// Example: from a fresh start, calls 1 to 4 return 0, the fifth returns 5, and each later
		// call returns 1 until a gap over 4000 ms.
		if (buffer_step_size_>4) {
			int tmp = buffer_step_size_;
			step_start_ = true;
			buffer_step_size_ = 0;
			return tmp;			
		}
		return 0;
	}
	int mStepNum = 0;
	public StepNumber(){
		mStepNum = 0;
		// Every StepNumber truncates these fixed paths. If the files can't be created, the streams
		// stay null and UpdateValues writes nothing to them.
		StartLog("/mnt/sdcard/bletest/acc.log");
	}
	// each step is counted at both the low and the high turning point
	public int GetStepNumber() {
		return mStepNum / 2;
	}
	public void ClearStepNumber() {
		mStepNum = 0;
		last_time = -1;
		mx = 0;
		my = 0;
		mz = 0;
		isInit_ = false;
		// the turning-point search and the step buffer start over with the integrals
		condition = 0;
		last_draw = current_pos = small = big = 0;
		buffer_step_size_ = 0;
		step_start_ = false;
	}
	
    /**
     * condition is 1 after a minimum and 2 after a maximum, 0 before either. current_pos and
     * current_t hold that turning point's value and time in ms.
     */
    int condition;
    double last_draw ;
    double current_pos ;
    double current_t ;
	double small;
	double big;
	int big_num = 0;
	List<Integer> big_list = new ArrayList<Integer>();
	
	/**
	 * Running integrals of each axis over elapsed ms since the first sample or ClearStepNumber.
	 * Their sum is the signal that is searched for turning points.
	 */
	float mx, my, mz;
	long last_time;
	boolean isInit_ = false;
	public int cal_num_ = 0;
	long start_time;
    File mLogFile = null;
	FileOutputStream m_file_out = null;
    File mLogFile2 = null;
	FileOutputStream m_file_out2 = null;
	public void UpdateValues(float[] values){
		// The first sample gets a delta of about 0 ms, so it adds almost nothing to the integrals.
		if (!isInit_) {
			last_time = System.currentTimeMillis();
			isInit_ = true;
			start_time = last_time;
	        current_t = last_time; // current time

		}
		cal_num_++;
		double delta = System.currentTimeMillis() - last_time;
		last_time = System.currentTimeMillis();
		
		if(m_file_out != null) {
            String data = cal_num_+","+values[0]+" , "+values[1]+" , "+values[2] +","+System.currentTimeMillis()+"\n";
            try {
                m_file_out.write(data.getBytes());
            } catch (Exception e) {
            }
		}
		// Example: a value of 0.5 after 20 ms adds 10 to mx.
		mx += (values[0] * delta);
		my += (values[1] * delta);
		mz += (values[2] * delta);
		double cal_angle = mx + my + mz;
		 if (cal_angle < small) {
			  small = cal_angle;
		 }
		 if (cal_angle > big) {
			  big = cal_angle;
		}
		 // A minimum is accepted when the last turning point lies more than STEP_MINI_HIGH above
		 // the lowest value and the signal has climbed back by more than STEP_CAL_MINI. For
		 // example, current_pos 200, small 50 and cal_angle 53 give 150 > 110 and 3 > 2.
		 if ((current_pos - small > STEP_MINI_HIGH )  && (cal_angle - small > STEP_CAL_MINI) ) {
			 if(condition != 1){
				 {
					 if( Math.abs(small - last_draw) < STEP_MAX_HIGH){
						 {
							// A point under 200 ms after the previous one returns before the
							// reference is moved, so the next sample retests the same extremes.
							if (last_time - current_t<STEP_MINI_DELTA_TIME) {
			               	    return;
							}
							// A gap over 2000 ms counts nothing, but the point still becomes the
							// new reference below.
							if(!( (last_time - current_t)>STEP_MAX_DELTA_TIME)) {
								int step = AddStepBuffer();
								mStepNum += step;
								
								if (step > 0) {
	                                String data =cal_num_+","+ cal_angle +","+System.currentTimeMillis()+ "\n";
	                                try {
	                                    m_file_out2.write(data.getBytes());
	                                    m_file_out2.flush();
	                                } catch (Exception e) {
	                                }
	                            }
							}
						 }
					 }
					 last_draw=small;
				 }
			 }
			 // Resetting small and big to the new point starts the search for the opposite extreme
			 // from here.
			 condition=1;
			 current_pos=small;
			 small=current_pos;
			 big=current_pos;
			 current_t = last_time;
		 }
		 // Mirrors the minimum branch: the signal must have risen more than STEP_MINI_HIGH above
		 // the last turning point and fallen back by more than STEP_CAL_MINI.
		 if((big - current_pos > STEP_MINI_HIGH) && (big - cal_angle > STEP_CAL_MINI))
		 {
	            if(condition != 2)
	             {
	                 if(Math.abs(big - last_draw) < STEP_MAX_HIGH)
	                 {
	                 	{
							if (last_time - current_t<STEP_MINI_DELTA_TIME) {
			               	    return;
							}
							if(!( (last_time - current_t)>STEP_MAX_DELTA_TIME)) {
								int step = AddStepBuffer();
								mStepNum += step;
								
								if (step > 0) {
	                                String data = cal_num_+","+ cal_angle+","+System.currentTimeMillis()+ "\n";
	                                try {
	                                    m_file_out2.write(data.getBytes());
	                                    m_file_out2.flush();
	                                } catch (Exception e) {
	                                }
	                            }
	                        }
	                   }
	                 }
	                 last_draw=big;
	             }
	             condition=2;
	             current_pos=big;
	             small=current_pos;
	             big=current_pos;
	             current_t = last_time;
	    }
	}
    /**
     * The second log uses a fixed path whatever the argument. Each file has its own try, so a
     * failure on one still lets the other open.
     */
    public void StartLog(String file_name){
        try
        {
            if (m_file_out != null){
                m_file_out.close();
                m_file_out = null;
            }
            mLogFile = new File(file_name);
            if (mLogFile.exists()) {
                mLogFile.delete();
            }
            if(mLogFile.createNewFile()){
                m_file_out = new FileOutputStream(mLogFile);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            if (m_file_out2 != null){
                m_file_out2.close();
                m_file_out2 = null;
            }
            mLogFile2 = new File( "/mnt/sdcard/bletest/acc2.log");
            if (mLogFile2.exists()) {
                mLogFile2.delete();
            }
            if(mLogFile2.createNewFile()){
                m_file_out2 = new FileOutputStream(mLogFile2);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
       }
	/**
	 * Each stream is nulled after closing, which stops UpdateValues' writes and lets StartLog
	 * reopen them.
	 */
	public void StopLog(){
        try {
            if (m_file_out != null){
                m_file_out.close();
                m_file_out = null;
            }
            if (m_file_out2 != null){
                m_file_out2.close();
                m_file_out2 = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
	}
}
