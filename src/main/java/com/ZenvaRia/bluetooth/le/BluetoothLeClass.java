/*
 * Wraps a single GATT link to one LE device. connect() opens the link with mGattCallback. Once the
 * link is up, the callback starts service discovery and hands the discovered GATT to the service
 * listener. On a drop it calls the disconnect listener and then closes the GATT.
 * writeCharacteristic and setCharacteristicNotification go straight to the GATT from the last
 * connect(), so they need a connect() first.
 */
package com.ZenvaRia.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BluetoothLeClass
{
    private final static String TAG = "BluetoothLeClass";

    private Context mContext;
    /**
     * Set by each connect(). After a disconnect callback it still refers to the GATT that was
     * closed there.
     */
    private BluetoothGatt mBluetoothGatt;
    private OnServiceDiscoverListener mOnServiceDiscover;
    private OnDisconnectListener mOnDisconnect;

    public interface OnServiceDiscoverListener
    {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener
    {
        void onDisconnect(BluetoothGatt gatt);
    }

    public BluetoothLeClass(Context c)
    {
        mContext = c;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l)
    {
        mOnServiceDiscover = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l)
    {
        mOnDisconnect = l;
    }

    // Callbacks come on the main thread, where the listeners may show dialogs
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Discovery is only requested once the link is up, and its result arrives in
            // onServicesDiscovered. The status argument is not read, so any report of
            // STATE_DISCONNECTED runs the second branch.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "connected, discovering services");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "disconnected");
                // The listener runs before close(), so it can still use gatt.
                if (mOnDisconnect != null)
                    mOnDisconnect.onDisconnect(gatt);
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // A discovery that fails calls no listener at all.
            if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscover != null)
                mOnServiceDiscover.onServiceDiscover(gatt);
        }
    };

    public boolean connect(String address)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false without trying when there is no Bluetooth adapter or no address was given.
        if (adapter == null || address == null) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect is false, so one direct attempt is made. The Handler on the main looper is
        // what puts the callbacks on the main thread. This overload of connectGatt needs API level
        // 26.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE,
                BluetoothDevice.PHY_LE_1M_MASK, new Handler(Looper.getMainLooper()));
        // True means only that the attempt started; the outcome arrives later in
        // onConnectionStateChange.
        return mBluetoothGatt != null;
    }

    public void disconnect()
    {
        // This only asks for the drop; close() follows in the STATE_DISCONNECTED callback.
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        return mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }
}
