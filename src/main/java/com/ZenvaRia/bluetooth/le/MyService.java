/*
 * Runs as a started-only service that creates a BluetoothLeClass instance and listens for
 * Bluetooth adapter state broadcasts. Each time the adapter reaches STATE_ON it launches
 * DeviceScanActivity in a new task; the other states are only logged. The receiver is registered
 * in onCreate and must be unregistered in onDestroy.
 */
package com.ZenvaRia.bluetooth.le;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service
{
	
		private final static String TAG = "MyService";
		/**
		 * Static field holding the instance built in onCreate; nothing shown here reads it.
		 */
		private static BluetoothLeClass mmBLE; 
		  
		public void onCreate() {
			Log.d(TAG,"serviceonCreate");
		    super.onCreate();
		    
			mmBLE = new BluetoothLeClass( this );
		    
		    IntentFilter mFilter = new IntentFilter();
	        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	        registerReceiver(mmBroadcastReceiver, mFilter); //注册监听广播
	    
		}
	     
		public void onStart(Intent intent, int startId) {
			Log.d(TAG,"serviceonStart");
			super.onStart(intent, startId);
	        
	    }
		  
		public void onDestroy()  {
			Log.d(TAG,"serviceonDestroy");
			// Pairs with the registerReceiver call in onCreate.
			unregisterReceiver(mmBroadcastReceiver);
			super.onDestroy();
		}
		  
		/**
		 * Returning null means clients can't bind; the service can only be started.
		 */
		public IBinder onBind(Intent intent) {
			return null;
		}
		
        //监听蓝牙开关的广播
        private BroadcastReceiver mmBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The adapter state is read from the default adapter when the broadcast arrives,
                // not from the intent's extras.
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
     
                    switch (mBluetoothAdapter.getState()) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d(TAG, "蓝牙开中...");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "蓝牙打");

                            // A service is not an activity context, so FLAG_ACTIVITY_NEW_TASK is
                            // needed to start the activity from here.
                            Intent intent2 = new Intent(context, DeviceScanActivity.class);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent2);

                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                        	Log.d(TAG, "蓝牙关中...");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                        	Log.d(TAG, "蓝牙关");
                            break;
                    }
                }

            }
        };
}
