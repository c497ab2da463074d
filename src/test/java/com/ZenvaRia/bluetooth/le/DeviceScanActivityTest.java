/*
 * Robolectric tests of the scan screen. StandInLock advertisements feed the activity's scan
 * callback, and the tests check the list rows and the LockSeting that a tap starts. LockSetingTest
 * reuses open() to reach a lock's settings the way a user would.
 */
package com.ZenvaRia.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    /** Taps row p of the scan screen and starts the settings screen it asks for. */
    static ActivityController<LockSeting> open(DeviceScanActivity scan, int p) {
        // performItemClick reaches onListItemClick, whose startActivity is only recorded here.
        // Building LockSeting from that intent gives it the extras the scan screen put in.
        scan.getListView().performItemClick(null, p, p);
        return Robolectric.buildActivity(LockSeting.class, shadowOf(scan).getNextStartedActivity()).setup();
    }

    @Test
    public void scanScreenListsEachLockOnceAndStartsMyService() {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        StandInLock car = new StandInLock("Car lock", "00:11:22:33:44:01", 0x43);
        car.advertise();
        new StandInLock("Bike lock", "00:11:22:33:44:02", 0x42).advertise();
        // Advertising the first lock again after the second checks that a repeat adds no row and
        // leaves the order as it was.
        car.advertise();

        ListAdapter rows = scan.getListAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Car lock\n00:11:22:33:44:01", rows.getItem(0));
        assertEquals("Bike lock\n00:11:22:33:44:02", rows.getItem(1));
        // onCreate is expected to have started MyService.
        assertEquals(MyService.class.getName(), shadowOf(scan).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tappingARowOpensThatLocksSettings() {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        new StandInLock("Car lock", "00:11:22:33:44:01", 0x43).advertise();
        new StandInLock("Bike lock", "00:11:22:33:44:02", 0x42).advertise();

        // Row 1 is the second lock to advertise. Its appearance 0x42 should give the bike
        // drawable. The seeded ULWW:0 and ULDW:0 should show the first choice of each list.
        LockSeting seting = open(scan, 1).get();
        ImageView image = seting.findViewById(R.id.imageView1);
        assertEquals(R.drawable.bike, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("Bike lock", ((TextView) seting.findViewById(R.id.textView_name)).getText().toString());
        assertEquals("00:11:22:33:44:02", ((TextView) seting.findViewById(R.id.textView_addr)).getText().toString());
        assertEquals("Unlock way: Button", ((Button) seting.findViewById(R.id.button_unlockWay)).getText().toString());
        assertEquals("Unlock distance: Near", ((Button) seting.findViewById(R.id.button_unlockDistance)).getText().toString());
    }
}
