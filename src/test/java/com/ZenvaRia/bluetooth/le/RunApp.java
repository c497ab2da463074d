/*
 * Opens the scan screen and lets two locks with different addresses each advertise once. It then
 * prints one line per row, so the output should report two locks.
 */
package com.ZenvaRia.bluetooth.le;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the scan screen under Robolectric, with two stand-in locks advertising. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        new StandInLock("Front door", "00:11:22:33:44:48", 0x48).advertise();
        new StandInLock("Motorbike", "00:11:22:33:44:4D", 0x4D).advertise();

        ListAdapter rows = scan.getListAdapter();
        System.out.println("Scan screen: " + rows.getCount() + " locks found");
        for (int i = 0; i < rows.getCount(); i++)
            System.out.println("  " + rows.getItem(i).toString().replace("\n", "  "));
    }
}
