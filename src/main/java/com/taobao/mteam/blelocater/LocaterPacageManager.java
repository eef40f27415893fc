/*
 * Lets callers receive BLE location updates from LocaterPacageService, which is given a
 * fingerprint file path when bound. startLocating adds a listener and, when not yet bound, enables
 * Bluetooth and binds with the path in the key_fingerprint extra. Once connected, the client
 * Messenger is registered with the service; location messages are handled on a dedicated worker
 * thread, cached as the last location and passed to every listener. stopLocating unbinds when no
 * listener is left.
 */
package com.taobao.mteam.blelocater;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.taobao.mteam.blelocater.service.LocaterPacageService;
import com.taobao.mteam.blelocater.service.LocationData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LocaterPacageManager {
	public enum BleAvailability {
		BLE_AVAILABLE,
		BLE_FEATURE_NOT_AVAILABLE,
		BT_NOT_ENABLED,
		MANAGER_NOT_INITED
	}
	
	/**
	 * Returns null for a null context; otherwise the first call builds the instance from the
	 * application context, and later contexts are ignored.
	 */
	public static LocaterPacageManager getInstance(Context context) {
	    
        if (context == null) {
            return null;
        }
        if (sLocaterPacageManager == null) {
        	sLocaterPacageManager = new LocaterPacageManager(context.getApplicationContext());
        }
        return sLocaterPacageManager;
    }
	 
	/**
	 * Checks run in order: context gone, then OS below API 18 or no BLE feature, then adapter off.
	 */
	public BleAvailability checkBleAvailability() {

	    Context context = mContextWeakReference.get();
	    if (context == null) {
	    	return BleAvailability.MANAGER_NOT_INITED;
	    }

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
				|| !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

		    return BleAvailability.BLE_FEATURE_NOT_AVAILABLE;

		}

		if (!isBlueToothEnabled(context)) {
		    return BleAvailability.BT_NOT_ENABLED;
		}

		return BleAvailability.BLE_AVAILABLE;
	}
	
	/**
	 * Looks through every network from getAllNetworkInfo for one whose type name is WIFI and that
	 * is connected; a null manager or list gives false.
	 */
	public boolean isWiFiActive() {
        Context context = mContextWeakReference.get();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo ni : info) {
                    if (ni.getTypeName().equals("WIFI") && ni.isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
	 
	/**
	 * filePath reaches the service only on the call that binds; while bound, later calls just add
	 * their listener, so a different path has no effect until stopLocating unbinds.
	 */
	public void startLocating(LocaterLocationNotify locationNotify, String filePath) {
	    locationNotifies.add(locationNotify);
	    Context context = mContextWeakReference.get();
	       
	    if (context == null || mIsBoundToService) {
	    	return;
	    } 
	    // Set before bindService so a call made before onServiceConnected does not bind a second
	    // time.
	    mIsBoundToService = true;
	    
	    // Bluetooth is switched on directly, without a user prompt, when the adapter is off.
	    enableBluetooth();
	    Intent intent = new Intent(context, LocaterPacageService.class);	    
	    intent.putExtra("key_fingerprint", filePath);
	    
	    context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns true only when the first four bytes are 80, 75, 3 and 4; short, missing or
	 * unreadable files give false.
	 */
	public boolean isZipFile(String fileName){		
        InputStream fis = null;
       
        try {
            fis = new FileInputStream(fileName);
            // zip local file header signature "PK\3\4"
    	    if(fis.read() == 80 && fis.read() == 75 && fis.read() == 3 && fis.read() == 4){
    	    	fis.close();
    	    	return true;
    	    }  else { 
    	    	fis.close();
    	    	return false;
    	    }    	             
        }
        catch (Exception e) {
            
        	if(fis != null){
            	try {       		
            		fis.close();
            	} catch (IOException e1) {
            		e1.printStackTrace();
            	}
            }            
            return false;
        }
        
        
    }
	
	/**
	 * Unbinds only when the last listener is removed and the manager is still bound with a live
	 * context.
	 */
	public void stopLocating(LocaterLocationNotify locationNotify) {
	    locationNotifies.remove(locationNotify);
	    if (locationNotifies.isEmpty()) {
		    Context context = mContextWeakReference.get();
		    if (context == null || !mIsBoundToService) {
		        return;
		    }
		    mServerMessenger = null;
		    mIsBoundToService = false;
		    context.unbindService(mServiceConnection);
	    }
	}
	
	/**
	 * Returns the cached location only when it exists and reports valid data.
	 */
	public LocationData getLastLocation() {
	    if (mLastLocation != null && mLastLocation.isValidData()) {
	        return mLastLocation;
	    }
	    return null;
	}
	

	private static void enableBluetooth() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        boolean enabled = bluetoothAdapter.isEnabled();
        if (!enabled) {
            bluetoothAdapter.enable();
            
        }
    }
	
	/**
	 * A missing BluetoothManager or adapter counts as Bluetooth off.
	 */
	private static boolean isBlueToothEnabled(Context context) {
	    
	    if (context == null) {
	        return false;
	    }
	    
	    BluetoothAdapter bluetoothAdapter = null;
	    if (bluetoothAdapter == null) {
	        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	        if (bm == null) {
	            return false;
	        }
	        bluetoothAdapter = bm.getAdapter();
	    }
	    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
	        return true;
	    }
	    return false;
	}
    
	private LocaterPacageManager(Context context) {
		mContextWeakReference = new WeakReference<Context>(context);
		HandlerThread ht = new HandlerThread("BLE Location Manager Worker");
		ht.start();
		// The handler runs on this worker thread rather than the main looper, so listeners are
		// called off the main thread.
		mMessenger = new Messenger(new IncommingHandler(ht.getLooper()));
	}
	
	/**
	 * Null data is ignored; otherwise it becomes the last location before listeners are told.
	 */
	private void dispatchLocationMessage(LocationData ld) {
        if (ld == null) {
            return;
        }
        mLastLocation = ld;

        for (LocaterLocationNotify locationNotify : locationNotifies) {
            locationNotify.onLocationChanged(ld);
        }
    }
	
	private ServiceConnection mServiceConnection = new ServiceConnection () {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServerMessenger = new Messenger(service);
			// Set again because onServiceDisconnected clears it while the binding remains.
			mIsBoundToService = true;
			
			// registers this client's messenger with the service
			Message msg = Message.obtain(null, LocaterPacageService.MSG_CLIENT_START_LOCATING);
			msg.obj = mMessenger;
			try {
				mServerMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServerMessenger = null;
			mIsBoundToService = false;		
		}
	};
	
	private class IncommingHandler extends Handler {


		IncommingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
		    super.handleMessage(msg);
		    switch (msg.what) 
		    {
		        // location data sent by the service
		        case LocaterPacageService.MSG_SERVER_UPDATE_LOCATION:
		        	// Logs the handling thread id next to the main thread id, which shows whether
		        	// delivery happens on the worker thread.
		        	long c = Thread.currentThread().getId();
		        	long m = Looper.getMainLooper().getThread().getId();
		        	
		        	Log.v("locaterMgr", new StringBuilder().append("c:").append(c).append("-m:").append(m).toString());
		        	// msg.obj must be a LocationData, or the cast throws on the worker thread.
		        	LocationData ld = (LocationData)msg.obj;		 
		        	dispatchLocationMessage(ld);
		            break;
		    }
		}
	}
	
	private Messenger mMessenger;
	/**
	 * Messenger to the bound service; null when not connected.
	 */
	private Messenger mServerMessenger;
	private boolean mIsBoundToService;	
    private WeakReference<Context> mContextWeakReference;
    private LocationData mLastLocation;
    
    /**
     * Copy-on-write, so the dispatch loop on the worker thread is not disturbed by listeners added
     * or removed from other threads.
     */
    private Set<LocaterLocationNotify> locationNotifies = new CopyOnWriteArraySet<LocaterLocationNotify>();
    
    private static LocaterPacageManager sLocaterPacageManager;
    private static final String BLE_CLIENT_WORKER_NAME = "BLE_CLIENT_WORKER_NAME";
    private static final int VERSION_2 = 12;
}
