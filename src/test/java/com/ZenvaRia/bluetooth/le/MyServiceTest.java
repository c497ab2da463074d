/*
 * Checks that MyService, while it exists, answers Bluetooth adapter broadcasts by opening the scan
 * screen only when the adapter turns on. It also checks that the service stops answering once it
 * is destroyed.
 */
package com.ZenvaRia.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    private void bluetoothState(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        // The broadcast carries no EXTRA_STATE, so the state set on the shadow adapter is all that
        // differs between calls.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothTurningOnBringsUpTheScanScreenAndOtherStatesNothing() {
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        Application app = RuntimeEnvironment.getApplication();

        bluetoothState(BluetoothAdapter.STATE_TURNING_ON);
        bluetoothState(BluetoothAdapter.STATE_OFF);
        // Turning on and turning off must start nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        bluetoothState(BluetoothAdapter.STATE_ON);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), started.getComponent().getClassName());
        // One STATE_ON starts exactly one scan screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        service.destroy();
        // After destroy, the same broadcast starts nothing.
        bluetoothState(BluetoothAdapter.STATE_ON);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
