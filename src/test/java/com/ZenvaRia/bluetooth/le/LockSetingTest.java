/*
 * Drives LockSeting end to end. Each test opens the first lock from a fresh scan screen and links
 * it through StandInLock where needed. It then works the buttons and dialogs and checks what
 * reached the lock, what is shown and what MyPref holds. BluetoothLeClass posts its callbacks to
 * the main looper, so steps that cause Bluetooth events idle the looper before asserting. Calling
 * reopen() after destroying the controller shows that a value outlived the activity.
 */
package com.ZenvaRia.bluetooth.le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockSetingTest {
    private DeviceScanActivity scan;
    private StandInLock lock;
    private ActivityController<LockSeting> controller;
    private LockSeting seting;

    @Before
    public void openLockFromScanScreen() {
        scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        lock = new StandInLock("Garage", "00:11:22:33:44:55", 0x43);
        lock.advertise();
        reopen();
    }

    private void reopen() {
        controller = DeviceScanActivityTest.open(scan, 0);
        seting = controller.get();
    }

    private static void idle() {
        // Runs everything queued on the main looper, where the GATT callbacks and the dialog
        // handlers land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int id) {
        seting.findViewById(id).performClick();
        idle();
    }

    private void link() {
        // The connect button only asks for a link. acceptLink brings the link up, and the idle
        // lets discovery and the connect listeners run.
        press(R.id.button_connect);
        lock.acceptLink();
        idle();
    }

    private static AlertDialog dialog() {
        // Null while no dialog has been shown in the test.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) seting.findViewById(id)).getText().toString();
    }

    /**
     * Undoes WriteCharEncry with the same key and strips the zero fill, so the 16-byte block
     * holding "ENShed" reads back as that string.
     */
    private String decrypted() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DeviceScanActivity.AES_KEY, "AES"));
        return new String(cipher.doFinal(lock.lastWritten())).replace("\0", "");
    }

    @Test
    public void connectButtonLinksAndDropsTheLock() {
        link();
        TextView state = seting.findViewById(R.id.textConnectState);
        assertTrue(lock.linked());
        assertEquals(seting.getString(R.string.connected), state.getText().toString());
        assertEquals(Color.argb(120, 0, 250, 0), state.getCurrentTextColor());

        press(R.id.button_connect);
        assertFalse(lock.linked());
        assertEquals(seting.getString(R.string.disconnected), state.getText().toString());
        assertEquals(Color.argb(120, 250, 0, 0), state.getCurrentTextColor());
    }

    @Test
    public void renameSendsEncryptedNameAndKeepsIt() throws Exception {
        press(R.id.button_nameChange);
        // Before a link, the rename button shows no dialog.
        assertNull(dialog());

        link();
        press(R.id.button_nameChange);
        assertEquals("Garage", ((EditText) dialog().findViewById(R.id.editNameChange)).getText().toString());
        type(R.id.editNameChange, "Shed");
        answer(DialogInterface.BUTTON_POSITIVE);
        // "EN" plus "Shed" is 6 bytes, zero-filled to one 16-byte block.
        assertEquals(16, lock.lastWritten().length);
        assertEquals("ENShed", decrypted());
        assertEquals("Shed", text(R.id.textView_name));

        controller.pause().stop().destroy();
        // The activity was destroyed, so the name shown now must come from MyPref.
        reopen();
        assertEquals("Shed", text(R.id.textView_name));
    }

    private void changePasscode(String old, String fresh, String confirm) {
        press(R.id.button_passCode);
        type(R.id.edit_oldPassword, old);
        type(R.id.edit_newPassword, fresh);
        type(R.id.edit_confirmPassword, confirm);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void passcodeChangeIsSentAndBecomesTheOldOne() throws Exception {
        link();
        // The first change gives an empty old passcode. The new passcode is then what the next
        // change must give as the old one.
        changePasscode("", "1234", "1234");
        assertEquals("EP1234", decrypted());
        changePasscode("1234", "98765432109876", "98765432109876");
        // "EP" plus 14 digits fills exactly one 16-byte block.
        assertEquals("EP98765432109876", decrypted());
    }

    @Test
    public void passcodeRefusalsToastAndSendNothing() {
        link();
        // Each row holds old, new, confirm and the expected toast. The cases are a wrong old
        // passcode, an empty passcode, one of 15 digits, and a confirm that differs.
        String[][] cases = {
                {"9999", "1234", "1234", seting.getString(R.string.password_err)},
                {"", "", "", seting.getString(R.string.password_empty)},
                {"", "123456789012345", "123456789012345", seting.getString(R.string.password_greater)},
                {"", "1234", "1235", seting.getString(R.string.password_inconsistent)},
        };
        for (String[] c : cases) {
            changePasscode(c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // lastWritten stays null, so no refused change wrote anything to the lock.
            assertNull(lock.lastWritten());
        }
    }

    @Test
    public void showPasswordsCheckBoxShowsAndHidesBothFields() {
        link();
        press(R.id.button_passCode);
        EditText fresh = dialog().findViewById(R.id.edit_newPassword);
        EditText confirm = dialog().findViewById(R.id.edit_confirmPassword);
        int visible = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT;

        // Each click flips both fields between visible text and hidden password input.
        dialog().findViewById(R.id.checkBox_passShow).performClick();
        assertEquals(visible, fresh.getInputType());
        assertEquals(visible, confirm.getInputType());
        dialog().findViewById(R.id.checkBox_passShow).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, confirm.getInputType());
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, fresh.getInputType());
    }

    @Test
    public void licenseKeyLinksInDataModeAndIsSentInTwoParts() {
        // Before a link, the key button opens no dialog. It sets connectMode to "DAT" and starts a
        // link, and the dialog appears once acceptLink brings that link up.
        press(R.id.button_licenseKey);
        assertNull(dialog());
        assertEquals("DAT", DeviceScanActivity.connectMode);
        lock.acceptLink();
        idle();

        type(R.id.editLicenseKey, "0123456789ABCDEFGHIJ");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The key goes out as plain bytes, not encrypted. The first write is "DATS" with the first
        // 15 characters, and 60 ms later "DATE" follows with the remaining five.
        assertArrayEquals("DATS0123456789ABCDE".getBytes(), lock.lastWritten());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertArrayEquals("DATEFGHIJ".getBytes(), lock.lastWritten());

        AlertDialog first = dialog();
        press(R.id.button_licenseKey);
        AlertDialog again = dialog();
        // A second press shows a new dialog. The rename press that follows leaves it as the latest
        // dialog, so rename opens none while it is up.
        assertTrue(again != first && again.isShowing());
        press(R.id.button_nameChange);
        assertSame(again, dialog());
    }

    @Test
    public void closeFinishesAndLeavingDropsTheLink() {
        link();
        assertTrue(shadowOf(seting).clickMenuItem(R.id.menu_close));
        assertTrue(seting.isFinishing());
        controller.pause().stop().destroy();
        // Leaving through the menu drops the link and, once the activity is destroyed, sets
        // connectMode back to "UL".
        assertFalse(lock.linked());
        assertEquals("UL", DeviceScanActivity.connectMode);
    }

    private void chooseAndConfirm(int buttonId, int which, int answer) {
        press(buttonId);
        // Picks item which in the choice dialog, and the button given as answer decides whether
        // the pick is kept.
        dialog().getListView().performItemClick(null, which, which);
        answer(answer);
    }

    @Test
    public void unlockWayIsSavedAndShownWhenReopened() {
        String[] ways = seting.getResources().getStringArray(R.array.ArrayUnlockWay);
        chooseAndConfirm(R.id.button_unlockWay, 2, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Unlock way: " + ways[2], text(R.id.button_unlockWay));
        // A negative answer leaves the earlier choice shown.
        chooseAndConfirm(R.id.button_unlockWay, 1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Unlock way: " + ways[2], text(R.id.button_unlockWay));

        controller.pause().stop().destroy();
        reopen();
        assertEquals("Unlock way: " + ways[2], text(R.id.button_unlockWay));
        // The row-0 entry keeps its name and the other option; only the chosen option is replaced.
        assertEquals(Arrays.asList("ULDW:0", "ULWW:2", "name:Garage"), saved());
    }

    @Test
    public void unlockDistanceIsSavedAndShownWhenReopened() {
        String[] distances = seting.getResources().getStringArray(R.array.ArrayUnlockDistance);
        chooseAndConfirm(R.id.button_unlockDistance, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Unlock distance: " + distances[1], text(R.id.button_unlockDistance));

        controller.pause().stop().destroy();
        reopen();
        assertEquals("Unlock distance: " + distances[1], text(R.id.button_unlockDistance));
        assertEquals(Arrays.asList("ULDW:1", "ULWW:0", "name:Garage"), saved());
    }

    private List<String> saved() {
        // A sorted copy of the row-0 entry, since a string set has no fixed order.
        List<String> set = new ArrayList<>(seting.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getStringSet("0", null));
        Collections.sort(set);
        return set;
    }

    @Test
    public void temporaryPasswordIsGeneratedAndCopied() {
        press(R.id.button_temporaryKey);
        Button generate = dialog().findViewById(R.id.button_generate);
        TextView code = dialog().findViewById(R.id.textViewTSK);
        generate.performClick();
        // A code is produced even with the device ID and password fields empty.
        assertTrue(code.getText().toString().matches("[0-9]{10}"));

        type(R.id.editText_deviceID, "LOCK42");
        type(R.id.editText_devicePassW, "secret");
        generate.performClick();
        assertTrue(((TextView) dialog().findViewById(R.id.textViewTKIND)).getText().toString()
                .startsWith(seting.getString(R.string.temporary_password_hint)));
        assertTrue(code.getText().toString().matches("[0-9]{10}"));

        // The positive button copies the shown code to the clipboard and shows a toast.
        answer(DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) seting.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(seting.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }
}
