/*
 * Lists LE devices found by a scan started in onCreate, one row per device. Tapping a row opens
 * LockSeting with the device's address, its advertised appearance and its saved settings. The
 * activity also owns the shared BluetoothLeClass: after service discovery it keeps the FFF6
 * characteristic, turns on notification and tells the static connect listener, and it relays drops
 * to the static disconnect listener. The static writers send bytes on that characteristic, plain
 * or AES-encrypted. onCreate must run before the statics are used, since it creates mBLE.
 */
package com.ZenvaRia.bluetooth.le;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DeviceScanActivity extends ListActivity {
    private final static String TAG = "DeviceScanActivity";

    /**
     * These match the service and characteristic that StandInLock offers in the tests. A device
     * without this service is turned away in mOnServiceDiscover.
     */
    static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_CHAR6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    static final byte[] AES_KEY = {0x79, 0x1E, 0x56, 0x78, 0x59, 0x78, 0x70, 0x21, 0x08, 0x4A, 0x51, 0x48, 0x4D, 0x4E, 0x56, 0x4F};

    // Shared with the settings screen, which reaches them through its own instance
    static String connectMode = "UL";
    static String bluetoothAddress;
    static BluetoothLeClass mBLE;
    /**
     * Set on every service discovery. It is null until the first one and keeps its last value
     * after a drop.
     */
    static BluetoothGattCharacteristic gattCharacteristic_char6;
    /**
     * Static, so a listener set through any instance serves every instance, and a later setter
     * replaces the earlier one.
     */
    private static OnConnectPassListener mOnConnectPass;
    private static OnDisconListener mOnDiscon;

    /**
     * mLeDevices, mAppearances and mAdapter grow together in onLeScan, so one list position
     * indexes all three.
     */
    private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
    private final ArrayList<Integer> mAppearances = new ArrayList<Integer>();
    private ArrayAdapter<String> mAdapter;

    public interface OnConnectPassListener {
        void onConnectPass(BluetoothGatt gatt);
        void onConnect();
    }

    public interface OnDisconListener {
        void onDiscon(BluetoothGatt gatt);
    }

    public void setOnConnectPassListener(OnConnectPassListener l) {
        mOnConnectPass = l;
    }

    public void setOnDisconListener(OnDisconListener l) {
        mOnDiscon = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(mAdapter);

        // Each onCreate replaces the static mBLE, so writes always go through the instance made
        // most recently.
        mBLE = new BluetoothLeClass(this);
        mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
        mBLE.setOnDisconnectListener(mOnDisconnect);
        startService(new Intent(this, MyService.class));
        BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            // The work is moved onto the UI thread so that the two lists and the adapter are
            // always changed together, in step.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // BluetoothDevice equality is by address. A repeat advertisement is dropped,
                    // and the row keeps the appearance from the first one.
                    if (mLeDevices.contains(device))
                        return;
                    mLeDevices.add(device);
                    mAppearances.add(appearance(scanRecord));
                    mAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            });
        }
    };

    // Low byte of the advertisement's Appearance field (AD type 0x19), 0 without one
    static int appearance(byte[] scanRecord) {
        // Walks the AD structures. Byte i holds a structure's length L, byte i+1 holds its type,
        // and the next structure starts at i+L+1. For a record beginning {2, 0x01, 0x06, 3, 0x19,
        // a}, the walk starts at i = 0, skips the type-0x01 structure to i = 3, finds 0x19 and
        // returns a. Only the byte after the type is read. A zero or negative length byte, or byte
        // i+2 lying past the end, ends the walk with 0.
        for (int i = 0; i + 2 < scanRecord.length && scanRecord[i] > 0; i += scanRecord[i] + 1) {
            if (scanRecord[i + 1] == 0x19)
                return scanRecord[i + 2] & 0xff;
        }
        return 0;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        BluetoothDevice device = mLeDevices.get(position);
        // Settings are stored under the row position, not the address. Each is a string set whose
        // entries carry the name:, ULWW: and ULDW: prefixes.
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        Set<String> set = prefs.getStringSet(Integer.toString(position), new HashSet<String>());
        // A first tap seeds the entry with the device name and both options at 0. It is committed
        // at once, so LockSeting finds it already written.
        if (set.isEmpty()) {
            set = new HashSet<String>(Arrays.asList("name:" + device.getName(), "ULWW:0", "ULDW:0"));
            prefs.edit().putStringSet(Integer.toString(position), set).commit();
        }
        Intent intent = new Intent(this, LockSeting.class);
        intent.putExtra("APPE", mAppearances.get(position));
        intent.putExtra("ADDR", device.getAddress());
        intent.putExtra("POSITION", position);
        // Set order is not fixed, but each prefix occurs once, so every extra is filled whatever
        // the order. A ULWW or ULDW value that is not a number makes parseInt throw.
        for (String s : set) {
            if (s.startsWith("name:"))
                intent.putExtra("NAME", s.substring("name:".length()));
            else if (s.startsWith("ULWW:"))
                intent.putExtra("ULWW", Integer.parseInt(s.substring("ULWW:".length())));
            else if (s.startsWith("ULDW:"))
                intent.putExtra("ULDW", Integer.parseInt(s.substring("ULDW:".length())));
        }
        startActivity(intent);
    }

    private final BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
            BluetoothGattService service = gatt.getService(UUID_SERVICE);
            if (service == null) {
                Log.e(TAG, "lock service not found");
                return;
            }
            gattCharacteristic_char6 = service.getCharacteristic(UUID_CHAR6);
            // Notification is switched on before the listener hears of the link, and
            // gattCharacteristic_char6 is already set for any write the listener makes.
            mBLE.setCharacteristicNotification(gattCharacteristic_char6, true);
            // onConnect is called in every mode; onConnectPass is called only when connectMode is
            // "CN".
            if (mOnConnectPass != null) {
                mOnConnectPass.onConnect();
                if (connectMode.equals("CN"))
                    mOnConnectPass.onConnectPass(gatt);
            }
        }
    };

    private final BluetoothLeClass.OnDisconnectListener mOnDisconnect = new BluetoothLeClass.OnDisconnectListener() {
        @Override
        public void onDisconnect(BluetoothGatt gatt) {
            if (mOnDiscon != null)
                mOnDiscon.onDiscon(gatt);
        }
    };

    public static void WriteCharX(BluetoothGattCharacteristic characteristic, byte[] data) {
        characteristic.setValue(data);
        // Sends through the static mBLE, so onCreate must have run and a link must be up. The
        // boolean from writeCharacteristic is not passed back to the caller.
        mBLE.writeCharacteristic(characteristic);
    }

    // AES/ECB without padding: the bytes are zero-filled to whole 16-byte blocks
    public static void WriteCharEncry(BluetoothGattCharacteristic characteristic, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            // (n + 15) / 16 * 16 rounds up to whole blocks: 6 bytes become 16, 16 stay 16 and 17
            // become 32. Arrays.copyOf fills the added bytes with zeros, and empty data stays
            // empty.
            WriteCharX(characteristic, cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16)));
        } catch (GeneralSecurityException e) {
            // A failure is only logged, and nothing is written.
            Log.e(TAG, "encryption failed", e);
        }
    }
}
