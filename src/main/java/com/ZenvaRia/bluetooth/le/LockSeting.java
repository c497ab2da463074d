/*
 * Shows and edits settings for one Bluetooth LE lock, whose name, address, list position,
 * appearance code and unlock options arrive as intent extras. It registers connect and disconnect
 * listeners on a DeviceScanActivity instance; their callbacks set passFlag and conpassFlag and
 * post messages to a Handler that updates the connection label on the thread that ran onCreate.
 * Unlock way and unlock distance choices are stored per lock in a "MyPref" string set keyed by
 * list position. Name changes, passcode changes and license keys are sent as prefixed commands
 * written to gattCharacteristic_char6. A ten-digit temporary code is computed locally from a
 * device ID, a password and the current time, and onDestroy disconnects and detaches both
 * listeners.
 */
package com.ZenvaRia.bluetooth.le;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LockSeting extends Activity {
    private final static String TAG = "LockSeting";

    private SharedPreferences prefs;

    private ImageView imageView_lock;
    private TextView textView_name;
    private TextView textView_addr;
    private TextView textConnectState;
    private Button button_unlockWay;
    private Button button_unlockDistance;
    private LinearLayout name_change;
    private EditText editNameChange;
    private LinearLayout passcode_chang;
    private EditText edit_oldPassword;
    private EditText edit_newPassword;
    private EditText edit_confirmPassword;
    private CheckBox checkBox_passShow;

    private EditText editText_deviceID;
    private EditText editText_devicePassW;
    private TextView textViewTKIND;
    private TextView textViewTSK;

    private LinearLayout temporary_key;
    private LinearLayout license_key;
    private EditText editLicenseKey;

    /**
     * Option labels loaded from resources in onCreate; unlockWay_which and unlockDistance_which
     * index into them, so those indexes must stay inside the array bounds.
     */
    public String[] unlockWay;
    public String[] unlockDistance;
    private int unlockWay_which;
    private int unlockDistance_which;
    /**
     * Holds the pending choice while either single-choice dialog is open; it is copied into the
     * real index only when Confirm is pressed, so Cancel leaves the setting unchanged.
     */
    private int whichTemp;
    /**
     * The lock's list position, used as a string to key its entry set in the "MyPref" preferences.
     */
    private int positionTemp;
    public  int   lockAppearance;
    /**
     * Full license payload ("DATS" plus the typed key); it is kept here so the delayed
     * LICENSEKEY_SENT_EVENT can send the part after the first 19 characters.
     */
    public String strdata;

    /**
     * passFlag is true only after onConnectPass and gates the name and passcode edits. conpassFlag
     * is also set by a plain onConnect and decides whether a license key request must connect
     * first.
     */
    private boolean passFlag = false;
    private boolean conpassFlag = false;

    /**
     * Static, so the same DeviceScanActivity reference, its connectMode and its mBLE connection
     * are reached through this field for the whole screen.
     */
    static DeviceScanActivity mDS;

    private Handler mHandler = null;
    
    /**
     * Message codes for mHandler; the listener callbacks post them instead of touching the views
     * directly.
     */
    public static final int CONNECT_PASS_EVENT = 1;
    public static final int DISCONNECT_EVENT = 2;
    public static final int LICENSEKEY_SENT_EVENT = 3;
 
    /**
     * Connection events from DeviceScanActivity: onConnectPass marks the link as fully passed,
     * while onConnect only marks a raw connection and, in "DAT" mode, goes straight to the license
     * key dialog.
     */
    private DeviceScanActivity.OnConnectPassListener mOnConnectPass = new DeviceScanActivity.OnConnectPassListener()
    {
        @Override
        public void onConnectPass(BluetoothGatt mBluetoothGatt)
        {
        	passFlag = true;
        	conpassFlag = true;
        	mHandler.sendEmptyMessage(CONNECT_PASS_EVENT);
        	Log.i(TAG,"connectPass");
        }
        @Override
		public void onConnect()
        {
            conpassFlag = true;
            // connectMode is "DAT" only when onClick_licenseKey started the connection, so only
            // that path opens the license dialog automatically after connecting.
            if( mDS.connectMode.equals( "DAT" ) )
            {
                mHandler.sendEmptyMessage( CONNECT_PASS_EVENT );
                onSend_licenseKey();
            }
        }
    };

    /**
     * Clears both flags on disconnect so the name, passcode and license actions fall back to their
     * not-connected behaviour.
     */
    private DeviceScanActivity.OnDisconListener mOnDiscon = new DeviceScanActivity.OnDisconListener()

    {
        @Override
        public void onDiscon(BluetoothGatt mBluetoothGatt)
        {
        	passFlag = false;
        	conpassFlag = false;
        	mHandler.sendEmptyMessage(DISCONNECT_EVENT);
            Log.i(TAG, "disconnect send close");
        }
    };

    /**
     * Reads the intent extras and stored preferences, fills the views, then creates mDS, attaches
     * the listeners and builds mHandler. Missing int extras read as 0, and getExtras must not
     * return null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unlockWay = getResources().getStringArray(R.array.ArrayUnlockWay);
        unlockDistance = getResources().getStringArray(R.array.ArrayUnlockDistance);
        // Resets the mode to normal connect before the screen is shown; this runs on the mDS value
        // already in the static field, before a new instance is created below.
        mDS.connectMode = "CN";
        setContentView(R.layout.lock_seting);
        getActionBar().setTitle(R.string.settings);

        imageView_lock = findViewById(R.id.imageView1);
        textView_name = findViewById(R.id.textView_name);
        textView_addr = findViewById(R.id.textView_addr);
        textConnectState = findViewById(R.id.textConnectState);
        button_unlockWay = findViewById(R.id.button_unlockWay);
        button_unlockDistance = findViewById(R.id.button_unlockDistance);

        Bundle b = getIntent().getExtras();
        lockAppearance = b.getInt("APPE");
        // Each known appearance code selects a drawable; any other code leaves the image given by
        // the layout.
        if(lockAppearance==0x43)
        {
            imageView_lock.setImageResource(R.drawable.car);
        }
        else if(lockAppearance==0x42)
        {
            imageView_lock.setImageResource(R.drawable.bike);
        }
        else if(lockAppearance==0x48)
        {
            imageView_lock.setImageResource(R.drawable.home);
        }
        else if(lockAppearance==0x4D)
        {
            imageView_lock.setImageResource(R.drawable.motor);
        }

        textView_name.setText(b.getString("NAME"));
        textView_addr.setText(b.getString("ADDR"));
        positionTemp = b.getInt("POSITION");
        unlockWay_which = b.getInt("ULWW");
        unlockDistance_which = b.getInt("ULDW");

        Log.i(TAG,"ULWW" + unlockWay_which);

        // A stored "ULWW:n" entry for this position overrides the unlock way passed in the intent;
        // the unlock distance is taken from the intent only.
        prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        Set<String> newSet = prefs.getStringSet(Integer.toString(positionTemp), new HashSet<String>());
        if(!newSet.isEmpty()) {
            for (String s : newSet) {
                if (s.startsWith("ULWW:")) {
                    // Throws NumberFormatException if the text after the prefix is not an integer.
                    unlockWay_which = Integer.parseInt(s.substring("ULWW:".length()));
                    break;
                }
            }
        }
        
        button_unlockWay.setText(getResources().getString(R.string.unlock_way) + unlockWay[unlockWay_which]);
        button_unlockDistance.setText(getResources().getString(R.string.unlock_distance) + unlockDistance[unlockDistance_which]);
        // The listeners are attached to this new instance; mHandler is assigned only afterwards,
        // so a callback arriving in between would find it null.
        mDS = new DeviceScanActivity();
        mDS.setOnConnectPassListener(mOnConnectPass);
        mDS.setOnDisconListener(mOnDiscon);
        // Handler bound to the looper of the thread running onCreate, so the view updates below
        // run there even when the callbacks come from elsewhere.
        mHandler = new Handler(new Handler.Callback() {
        	 
			@Override
			public boolean handleMessage(Message msg) {
				  if(msg.what == CONNECT_PASS_EVENT)
				  {
					  textConnectState.setText(R.string.connected);
					  textConnectState.setTextColor(Color.argb(120, 0, 250, 0)); 
				  }
				  else if(msg.what == DISCONNECT_EVENT)
				  {
	                    textConnectState.setText(R.string.disconnected);
	                    textConnectState.setTextColor(Color.argb(120, 250, 0, 0)); 
				  }
				  else if(msg.what == LICENSEKEY_SENT_EVENT)
				  {
						// Second part of the license key: everything after the first 19 characters
						String str = "DATE" + strdata.substring(19);
				        // Reads strdata as left by the last confirmed license dialog; for example,
				        // a 20-character key gives a 24-character strdata, so this sends "DATE"
				        // plus its last 5 characters.
				        DeviceScanActivity.WriteCharX(mDS.gattCharacteristic_char6, str.getBytes());
				  }

				 // Returning false lets the Handler continue its normal message handling after
				 // this callback.
				 return false;
			} 	
		});
    }

    /**
     * Acts as a toggle keyed only on passFlag: before a passed connection it connects in "CN" mode
     * to the shown address, afterwards it disconnects.
     */
    public void onClick_connect(View view) {
        if(passFlag == false)
        {
        	mDS.connectMode = "CN";
            mDS.bluetoothAddress = textView_addr.getText().toString();
            boolean bRet = mDS.mBLE.connect(mDS.bluetoothAddress);
            Log.i(TAG,"connect bRet = " + bRet);
        }
        else
        {
            mDS.mBLE.disconnect();

        }
    }

    /**
     * Shows the unlock way choices with the current one checked; on Confirm it updates the button
     * and rewrites this lock's "ULWW:" entry in preferences.
     */
    public void unlockWayButtonClick(View view) {
        whichTemp = unlockWay_which;
        new AlertDialog.Builder(this)
                .setTitle(R.string.unlock_way)
                .setSingleChoiceItems(unlockWay, unlockWay_which,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                whichTemp = which;
                            }
                        })
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                unlockWay_which=whichTemp;
                                button_unlockWay.setText(getResources().getString(R.string.unlock_way) + unlockWay[unlockWay_which]);
                                Set<String> newSet = prefs.getStringSet(Integer.toString(positionTemp), new HashSet<String>());
                                SharedPreferences.Editor editor = prefs.edit();

                                // Nothing is saved when the lock has no stored entry set yet; only
                                // the button text changes.
                                if (!newSet.isEmpty()) {
                                    // Replaces an existing "ULWW:" entry; if none is found by the
                                    // last element, the else branch appends one, so the set ends
                                    // with exactly one such entry.
                                    for (Iterator<String> iterator = newSet.iterator(); iterator.hasNext();) {
                                        String s = iterator.next();
                                        if (s.startsWith("ULWW:")) {
                                            iterator.remove();
                                            newSet.add("ULWW:"+Integer.toString(unlockWay_which));
                                            // Removing and committing the key first makes the
                                            // following put register as a change, because the
                                            // mutated set is the same object the preferences
                                            // already hold and would otherwise compare equal.
                                            editor.remove(Integer.toString(positionTemp));
                                            editor.commit();
                                            editor.putStringSet(Integer.toString(positionTemp), newSet);
                                            editor.commit();
                                            Log.i(TAG,"ULWW1" + unlockWay_which);
                                            break;
                                        } else if (iterator.hasNext() == false) {
                                        	newSet.add("ULWW:"+Integer.toString(unlockWay_which));
                                        	editor.remove(Integer.toString(positionTemp));
                                            editor.commit();
                                        	editor.putStringSet(Integer.toString(positionTemp), newSet);
                                        	editor.commit();
                                            Log.i(TAG,"ULWW2" + unlockWay_which);
                                            break;
                                        }
                                    }
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    /**
     * Inflates the menu holding menu_close, handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.seting_close, menu);
        return true;
    }

    /**
     * Same flow as unlockWayButtonClick, but for the distance index and the "ULDW:" entry.
     */
    public void unlockDistanceButtonClick(View view) {
        whichTemp = unlockDistance_which;
        new AlertDialog.Builder(this)
                .setTitle(R.string.unlock_distance)
                .setSingleChoiceItems(unlockDistance, unlockDistance_which,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                whichTemp = which;
                            }
                        })
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                unlockDistance_which = whichTemp;
                                button_unlockDistance.setText(getResources().getString(R.string.unlock_distance) + unlockDistance[unlockDistance_which]);
                                Set<String> newSet = prefs.getStringSet(Integer.toString(positionTemp), new HashSet<String>());
                                SharedPreferences.Editor editor = prefs.edit();

                                // Empty sets are skipped here too; otherwise an existing "ULDW:"
                                // entry is replaced, or one is appended on the last element.
                                if (!newSet.isEmpty()) {
                                    for (Iterator<String> iterator = newSet.iterator(); iterator.hasNext(); ) {
                                        String s = iterator.next();
                                        if (s.startsWith("ULDW:")) {
                                            iterator.remove();
                                            newSet.add("ULDW:"+Integer.toString(unlockDistance_which));
                                            editor.remove(Integer.toString(positionTemp));
                                            editor.commit();
                                            editor.putStringSet(Integer.toString(positionTemp), newSet);
                                            editor.commit();
                                            Log.i(TAG,"ULDW1" + unlockDistance_which);
                                            break;
                                        } else if (iterator.hasNext() == false) {
                                            newSet.add("ULDW:"+Integer.toString(unlockDistance_which));
                                            editor.remove(Integer.toString(positionTemp));
                                            editor.commit();
                                            editor.putStringSet(Integer.toString(positionTemp), newSet);
                                            editor.commit();
                                            Log.i(TAG,"ULDW2" + unlockDistance_which);
                                            break;
                                        }
                                    }
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    /**
     * Ignored until passFlag is set. On Confirm it sends "EN" plus the new name, then replaces the
     * stored "name:" entry.
     */
    public void onClick_nameChange(View view)
    {
        if (passFlag == false) {
            return; 
        }
        name_change = (LinearLayout) getLayoutInflater().inflate(R.layout.name_change, null);
        editNameChange = name_change.findViewById(R.id.editNameChange);
        editNameChange.setText(textView_name.getText());
        new AlertDialog.Builder(this)
                .setTitle(R.string.name_change)
                .setView(name_change)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String cmdstr = "EN" + editNameChange.getText().toString();

                        // Rechecked because the link may drop while the dialog is open; the
                        // preference update below still runs in that case.
                        if (passFlag == true) {
                            DeviceScanActivity.WriteCharEncry(mDS.gattCharacteristic_char6, cmdstr.getBytes());
                        }
                        Log.i(TAG,cmdstr);
                        
                        Set<String> newSet = prefs.getStringSet(Integer.toString(positionTemp), new HashSet<String>());
                        SharedPreferences.Editor editor = prefs.edit();

                        // If there is no entry set, or no "name:" entry in it, the shown name is
                        // left unchanged even though the command may already have been sent.
                        if (newSet.isEmpty()) {
                            return;
                        }
                        for (Iterator<String> iterator = newSet.iterator(); iterator.hasNext(); ) {
                            String s = iterator.next();
                            if (s.startsWith("name:") == false)
                                continue;
                            iterator.remove();
                            newSet.add("name:"+editNameChange.getText());
                            editor.remove(Integer.toString(positionTemp));
                            editor.commit();
                            editor.putStringSet(Integer.toString(positionTemp), newSet);
                            editor.commit();
                            textView_name.setText(editNameChange.getText());
                            break;
                        }

                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Ignored until passFlag is set. The submitted form must give the old password, a new one of 1
     * to 14 bytes and a matching confirmation before "EP" plus the password is sent.
     */
    public void onClick_PassCode(View view)
    {
        if (passFlag == false) {
            return;
        }

        passcode_chang = (LinearLayout) getLayoutInflater().inflate(R.layout.pass_code_chang, null);
        edit_oldPassword = passcode_chang.findViewById(R.id.edit_oldPassword);
        edit_newPassword = passcode_chang.findViewById(R.id.edit_newPassword);
        edit_confirmPassword = passcode_chang.findViewById(R.id.edit_confirmPassword);
        checkBox_passShow = passcode_chang.findViewById(R.id.checkBox_passShow);

        new AlertDialog.Builder(this)
                .setTitle(R.string.passcode_change)
                .setView(passcode_chang)
                .setPositiveButton(R.string.submit,
                        new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The stored password is kept under the lock's address; when nothing is
                        // stored the old password must be empty to match.
                        if (edit_oldPassword.getText().toString().equals(prefs.getString(textView_addr.getText().toString(), "")))
                        {
                            String newPassStr = edit_newPassword.getText().toString();
                            if ( newPassStr.length() < 1 ) {
                            	Toast.makeText(LockSeting.this.getApplicationContext(), R.string.password_empty, Toast.LENGTH_SHORT).show();
                            	return;
                            }
                            // The limit counts bytes in the platform default encoding, so
                            // multi-byte characters count more than once; for example, 7 two-byte
                            // characters use all 14.
                            if ( newPassStr.getBytes().length > 14 ) {
                                Toast.makeText(LockSeting.this.getApplicationContext(), R.string.password_greater, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if ( newPassStr.equals(edit_confirmPassword.getText().toString()) == false ) {
                                Toast.makeText(LockSeting.this.getApplicationContext(), R.string.password_inconsistent, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Confirm and new text are equal at this point, so either field gives
                            // the same command.
                            String cmdstr = "EP" + edit_confirmPassword.getText().toString();

                            if (passFlag == true) {
                                DeviceScanActivity.WriteCharEncry(mDS.gattCharacteristic_char6, cmdstr.getBytes());
                                // The local copy is updated only when the command was written,
                                // keeping it in step with the value last sent.
                                prefs.edit().putString(textView_addr.getText().toString(), newPassStr).commit();
                            }
                            Log.i(TAG,"passcode change sent");
                        }
                        else
                        {
                            Toast.makeText(LockSeting.this.getApplicationContext(), R.string.password_err, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Switches both new-password fields between visible and hidden input, then moves each cursor
     * to the end of its text.
     */
    public void onClick_passShow(View view)
    {
        if(checkBox_passShow.isChecked())
        {
            edit_newPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            Editable etable = edit_newPassword.getText();
            Selection.setSelection(etable, etable.length());
            edit_confirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            Editable etable1 = edit_confirmPassword.getText();
            Selection.setSelection(etable1, etable1.length());
        }
        else
        {
            edit_newPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            Editable etable = edit_newPassword.getText();
            Selection.setSelection(etable, etable.length());
            edit_confirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            Editable etable1 = edit_confirmPassword.getText();
            Selection.setSelection(etable1, etable1.length());
        }
    }

    /**
     * Opens the temporary code dialog; Copy puts whatever textViewTSK shows onto the clipboard.
     */
    public void onClick_temporaryKey(View view)
    {
        temporary_key = (LinearLayout) getLayoutInflater().inflate(R.layout.temporary_key, null);
        editText_deviceID = temporary_key.findViewById(R.id.editText_deviceID);
        editText_devicePassW = temporary_key.findViewById(R.id.editText_devicePassW);
        textViewTKIND = temporary_key.findViewById(R.id.textViewTKIND);
        textViewTSK = temporary_key.findViewById(R.id.textViewTSK);

        new AlertDialog.Builder(this)
                .setTitle(R.string.temporary_password_generator)
                .setView(temporary_key)
                .setPositiveButton(R.string.copy,
                        new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText("Label", textViewTSK.getText()));

                        Toast toast = Toast.makeText(LockSeting.this.getApplicationContext(), R.string.copied_to_clipboard, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Builds a ten-digit code by XORing, position by position, the ID bytes, the password bytes
     * and ten bytes taken from the current time string.
     */
    public void onClick_temporaryKeyGenerate(View view)
    {
        // Zero-filled ten-byte buffers, so inputs shorter than ten bytes leave zeros at the end
        // and longer inputs are cut at ten.
        byte[] bArr_DeviceIDTmp16= {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        byte[] bArr_DevicePassWTmp16= {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        byte[] bArr_TSKTmp16 = new byte[10];
        byte[] bArr_DeviceID = editText_deviceID.getText().toString().getBytes();
        byte[] bArr_DevicePassW = editText_devicePassW.getText().toString().getBytes();
        byte[] bArr_TKIND = new byte[10];
        Time t = new Time();
        t.setToNow();
        byte[] btoArr = t.toString().getBytes();
        int int_TempHex;
        int int_i;

        // Takes time-string indexes 12, 11, 10, 9 and then 7 down to 2, skipping index 8, so the
        // string must be at least 13 bytes long.
        for (int_i = 0; int_i < 10; int_i++)
        {
            if (int_i < 4)
            {
                bArr_TKIND[int_i] = btoArr[12 - int_i];
            }
            else
            {
                bArr_TKIND[int_i] = btoArr[11 - int_i];
            }
        }

        for (int_i = 0; int_i < 10; int_i++)
        {
            if (int_i >= bArr_DeviceID.length)
                break;
            // Clears the top bit of each input byte before the XOR.
            bArr_DeviceIDTmp16[int_i] = (byte) (bArr_DeviceID[int_i] & 0x7f);

        }
        for (int_i = 0; int_i < 10; int_i++)
        {
            if (int_i >= bArr_DevicePassW.length)
                break;
            bArr_DevicePassWTmp16[int_i] = (byte) (bArr_DevicePassW[int_i] & 0x7f);

        }

        textViewTKIND.setText(getResources().getString(R.string.temporary_password_hint) + "\r\n" + getResources().getString(R.string.temporary_password) + ":");

        for (int_i = 0; int_i < 10; int_i++)
        {
            // Worked example: an XOR result of 0x3B keeps its low nibble 11, 11 % 10 gives 1, and
            // OR 0x30 stores the character '1'; nibble values 10 to 15 become digits 0 to 5.
            int_TempHex = bArr_DevicePassWTmp16[int_i] ^ bArr_TKIND[int_i] ^ bArr_DeviceIDTmp16[int_i];
            int_TempHex = int_TempHex & 0x0f;
            int_TempHex = int_TempHex % 10;
            int_TempHex |= 0x30; //ASCII
            bArr_TSKTmp16[int_i] = (byte) int_TempHex;
        }
        String str = new String(bArr_TSKTmp16);
        textViewTSK.setText(str);

    }
    
    /**
     * When no connection exists, connects in "DAT" mode and lets onConnect open the key dialog;
     * otherwise opens it right away.
     */
    public void onClick_licenseKey(View view) {
    	 if (conpassFlag == false) {
         	mDS.connectMode =  "DAT";
             mDS.bluetoothAddress = textView_addr.getText().toString();
             boolean bRet = mDS.mBLE.connect(mDS.bluetoothAddress);
             Log.i(TAG,"connect bRet = " + bRet);
         }
    	 else {
    		 onSend_licenseKey();
         }
    }

    /**
     * On Confirm, writes "DATS" plus the key; payloads over 19 characters are split, with the rest
     * sent by mHandler as "DATE" plus the remainder.
     */
    public void onSend_licenseKey() {
        license_key = (LinearLayout) getLayoutInflater().inflate(R.layout.license_key, null);
        editLicenseKey = license_key.findViewById(R.id.editLicenseKey);
        new AlertDialog.Builder(this)
                .setTitle(R.string.user_authorize)
                .setView(license_key)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    	strdata = "DATS" +editLicenseKey.getText().toString();
                        byte data[] = strdata.getBytes();

                        // Only the first 19 characters fit in one write; the rest is sent later
                        if (strdata.length()>19) {
                            data = strdata.substring(0, 19).getBytes();
                        }
                        DeviceScanActivity.WriteCharX( mDS.gattCharacteristic_char6, data );   
                        if (strdata.length()>19) {
                            // The 60 ms delay puts the second write after the first instead of
                            // issuing both back to back.
                            mHandler.sendEmptyMessageDelayed(LICENSEKEY_SENT_EVENT, 60);
                        }
                        
                        Log.i(TAG,"license key sent");
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    

    /**
     * menu_close finishes the activity, which runs onDestroy and its disconnect.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_close:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Disconnects if either flag shows a link, sets connectMode to "UL" and removes both listeners
     * so later callbacks don't reach this finished screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(passFlag == true || conpassFlag == true) {
            mDS.mBLE.disconnect();
        	passFlag =false;
        	conpassFlag =false;
        }
        mDS.connectMode = "UL";
        mDS.setOnConnectPassListener(null);
        mDS.setOnDisconListener(null);
    }
}
