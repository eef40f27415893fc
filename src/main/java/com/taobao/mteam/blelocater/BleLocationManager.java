/*
 * Lets callers receive BLE location updates from BleLocaterService and download map data.
 * startLocating registers a listener, asks DownloadDataLoader for update info on a worker thread
 * and passes any result to listeners, then enables Bluetooth and binds to the service if not
 * already bound. Once connected, the client's Messenger is sent to the service; location messages
 * come back to a handler on the main looper, are cached as the last location and passed to every
 * registered listener. stopLocating unbinds when the last listener is removed, and updateData
 * downloads new data and unpacks a zip archive in place.
 */
package com.taobao.mteam.blelocater;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.taobao.mteam.blelocater.service.BleLocaterService;
import com.taobao.mteam.blelocater.service.LocationData;
import com.taobao.mteam.localoc.connector.HttpFileRetriever;
import com.taobao.mteam.localoc.loader.DownloadDataLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BleLocationManager {
	/**
	 * Result of checkBleAvailability, tested in this order: context gone, then OS level or missing
	 * BLE feature, then adapter switched off.
	 */
	public enum BleAvailability {
		BLE_AVAILABLE,
		BLE_FEATURE_NOT_AVAILABLE,
		BT_NOT_ENABLED,
		MANAGER_NOT_INITED
	}
	
	/**
	 * Returns null for a null context; otherwise the first call builds the instance from the
	 * application context, and contexts passed later are ignored.
	 */
	public static BleLocationManager getInstance(Context context) {
	    
        if (context == null) {
            return null;
        }
        if (sBleLocationManager == null) {
        	sBleLocationManager = new BleLocationManager(context.getApplicationContext());
        }
        return sBleLocationManager;
    }
	 
	public BleAvailability checkBleAvailability() {

	    // The context is held only weakly, so it can be gone; that case is reported as
	    // MANAGER_NOT_INITED.
	    Context context = mContextWeakReference.get();
	    if (context == null) {
	    	return BleAvailability.MANAGER_NOT_INITED;
	    }

		// BLE needs API 18 (JELLY_BEAN_MR2) plus the hardware feature; the short-circuit skips the
		// feature query on older releases.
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
	 * The listener joins the set before the context check, so it stays registered even when
	 * nothing else runs; adding the same listener twice has no effect.
	 */
	public void startLocating(BleLocationNotify bleLocationNotify) {
	    mBleLocationNotifies.add(bleLocationNotify);
	    final Context context = mContextWeakReference.get();
	       
	    if (context == null) {
	    	return;
	    }
	    // asks the download host for newer map data, off the caller's thread
	    mThreadHandler.post(new Runnable() {
	    	@Override
	    	public void run() {
	    		// Runs on the worker HandlerThread, so the lookup never blocks the caller; with a
	    		// null config, no listener is told anything. Each listener gets this manager so it
	    		// can call updateData with the url.
	    		DownloadDataLoader.RemoteConfig config = new DownloadDataLoader().getUpdateInfo(context);
	    		if (config != null) {
	    			for (BleLocationNotify locationNotify : mBleLocationNotifies) {
	    				locationNotify.updateDataRequired(config.url, config.version, BleLocationManager.this);
	    			}
	    		}
	    	}
	    });
	    // Only the first call binds; later callers just join the listener set and share the
	    // existing connection.
	    if (mIsBoundToService) {
	    	return;
	    } 
	    // Set before bindService so a second call made before onServiceConnected does not bind
	    // again.
	    mIsBoundToService = true;
	    
	    // Bluetooth is switched on directly, without a user prompt, when the adapter is off.
	    enableBluetooth();
	    context.bindService(new Intent(context, BleLocaterService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Downloads urlStr to the path from DownloadDataLoader.getLocalStorageFilePath and reports
	 * progress and the result to updateDataNotifier. A null URL ends at once with
	 * onFinished(false), without a download.
	 */
	public void updateData(Context context, String urlStr, final UpdateDataNotifier updateDataNotifier) {
		final String path = DownloadDataLoader.getLocalStorageFilePath(context);
		
		if (urlStr == null) {
			updateDataNotifier.onFinished(false);
			return;
		}
		HttpFileRetriever httpFileRetriever = new HttpFileRetriever();
		httpFileRetriever.retrieveFile(urlStr, new File(path), new HttpFileRetriever.RetrieveProgressIndicator() {
			
			@Override
			public void indicateRetrieveProgress(long alreadyRetrieved, long total) {
				updateDataNotifier.onProgress(alreadyRetrieved, total);
			}
			
			@Override
			public void retrieveResult(String filePath, boolean isSuccess) {
				// a downloaded zip archive is replaced by its first entry
				if(isSuccess && isZipFile(filePath)){
					// The first entry is copied byte by byte to a sibling _temp file; then the
					// archive is deleted and the temp file renamed to the original path, so the
					// data ends up where the download was. Later entries are ignored, and an
					// archive with no entries is left untouched while still reporting success.
					String path2 = filePath + "_temp";
					File dstFile = new File(path2);
                    File srcFile = new File(filePath);
                    
                    BufferedInputStream bis = null;
                    ZipInputStream zis = null;                    
                    BufferedOutputStream bos = null;                              
                    
                    try{                    	
                    	bis = new BufferedInputStream(new FileInputStream(srcFile));
                    	zis = new ZipInputStream(bis);
                    	
                    	ZipEntry zen = null;
                    	
                    	if ((zen = zis.getNextEntry()) != null) {  
                    		bos = new BufferedOutputStream(new FileOutputStream(dstFile));
                    		 
                    		int b = 0;
                    		
                    		while ((b = zis.read()) != -1) {
                    			bos.write(b);
                    	    }
                    		bos.flush();
                    		// Streams are closed and set to null before delete and rename, so the
                    		// source file is no longer open and the finally block does not close
                    		// them again.
                    		bos.close();
                    		bos = null;
                    		
                    		bis.close();
                    		bis = null;
                    		
                    		zis.close();
                    		zis = null;
                    		
                    		srcFile.delete();
                    		dstFile.renameTo(new File(filePath));
                         }	    			                                   
                    }catch(Exception e){					
    					// Any read or write error during extraction turns the reported result into
    					// failure.
    					isSuccess = false;
    				}finally{
    					if (null != bis){
    						try{
    							bis.close();
    						}catch(Exception e){}
    					} 
    	                
    	                if (null != zis){
    	                	try{
    	                		zis.close();
    	                	}catch(Exception e){}
    	                }
    	                    	               
    	                if (null != bos){
    	                	try{
    	                		bos.close();
    	                	}catch(Exception e){}
    	                }     	                    	                    	                                           
    				}                                       
                }				
				
				// Reached once per download result, with the extraction outcome when the file was
				// an archive.
				updateDataNotifier.onFinished(isSuccess);
			}
		});
	}

	/**
	 * Returns true only when the first four bytes are 80, 75, 3 and 4; a file shorter than four
	 * bytes reads -1 and fails, and a missing or unreadable file gives false.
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
	 * Once no listener is left, the service messenger is dropped and the service unbound; if the
	 * manager was not bound, or the context is gone, nothing more happens.
	 */
	public void stopLocating(BleLocationNotify bleLocationNotify) {
	    mBleLocationNotifies.remove(bleLocationNotify);
	    if (mBleLocationNotifies.isEmpty()) {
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
	 * Returns the cached location only when it exists and reports valid data, otherwise null.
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
	 * Finds the adapter through BluetoothManager; a missing manager or adapter counts as disabled.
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
    
	private BleLocationManager(Context context) {
		mContextWeakReference = new WeakReference<Context>(context);
		// Incoming service messages are handled on the main looper, so listeners get
		// onLocationChanged on the main thread.
		mMessenger = new Messenger(new IncommingHandler(context.getMainLooper()));
		
		// This worker thread serves the update-info lookup posted by startLocating.
		HandlerThread ht = new HandlerThread("BLE Location Manager Worker");
		ht.start();
		
		mThreadHandler = new Handler(ht.getLooper());
	}
	
	/**
	 * Null data is dropped without replacing the cached location. Iterating the copy-on-write set
	 * lets listeners be added or removed while this loop runs.
	 */
	private void dispatchLocationMessage(LocationData ld) {
        if (ld == null) {
            return;
        }
        mLastLocation = ld;

        for (BleLocationNotify locationNotify : mBleLocationNotifies) {
            locationNotify.onLocationChanged(ld);
        }
    }
	
	private ServiceConnection mServiceConnection = new ServiceConnection () {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The flag is set again here because onServiceDisconnected clears it while the binding
			// itself stays in place.
			mServerMessenger = new Messenger(service);
			mIsBoundToService = true;
			
			// registers this client's messenger with the service
			Message msg = Message.obtain(null, BleLocaterService.MSG_CLIENT_START_LOCATING);
			msg.obj = mMessenger;
			try {
				// A failed send is only logged, so the service gets no reply target from this
				// connection.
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
		    // Only MSG_SERVER_UPDATE_LOCATION is handled, and its msg.obj must be a LocationData
		    // or the cast throws.
		    switch (msg.what) {
		        // location data sent by the service
		        case BleLocaterService.MSG_SERVER_UPDATE_LOCATION:
		        	LocationData ld = (LocationData)msg.obj;
		 
		        	dispatchLocationMessage(ld);
		            break;
		    }
		}
	}
	
	/**
	 * Reply target handed to the service so it can send location messages back.
	 */
	private Messenger mMessenger;
	/**
	 * Messenger to the bound service; null while not connected.
	 */
	private Messenger mServerMessenger;
	/**
	 * True from the bind request until stopLocating unbinds or the service disconnects.
	 */
	private boolean mIsBoundToService;
	private Handler mThreadHandler;
	

    private WeakReference<Context> mContextWeakReference;
    
    private LocationData mLastLocation;
    
    /**
     * Copy-on-write, so the loops on the worker and main threads see a stable snapshot while
     * listeners come and go.
     */
    private Set<BleLocationNotify> mBleLocationNotifies = new CopyOnWriteArraySet<BleLocationNotify>();
    
    private static BleLocationManager sBleLocationManager;
    private static final String BLE_CLIENT_WORKER_NAME = "BLE_CLIENT_WORKER_NAME";
    private static final int VERSION_2 = 12;
}
