/*
 * Stand-in for the Bluetooth LE lock, a device that can't be had here. It plays the lock
 * through Robolectric's Bluetooth shadows: it advertises its name, address and appearance
 * to the app's scan callbacks, accepts the app's link with service FFF0 and characteristic
 * FFF6, and gives back the bytes the app last wrote to it.
 */
package com.ZenvaRia.bluetooth.le;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInLock {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID CHAR6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final int appearance;

    public StandInLock(String name, String address, int appearance) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.appearance = appearance;
    }

    /** One advertisement to every running scan: flags, then the Appearance field (AD type 0x19). */
    public void advertise() {
        byte[] record = {2, 0x01, 0x06, 3, 0x19, (byte) appearance, 0x00, 0};
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    /** Accepts the app's newest link request: offers the lock's service and reports the link up. */
    public void acceptLink() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHAR6,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        link().addDiscoverableService(service);
        link().notifyConnection(device.getAddress());
    }

    public boolean linked() {
        return link().isConnected();
    }

    public byte[] lastWritten() {
        return link().getLatestWrittenBytes();
    }

    private ShadowBluetoothGatt link() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return shadowOf(gatts.get(gatts.size() - 1));
    }
}
