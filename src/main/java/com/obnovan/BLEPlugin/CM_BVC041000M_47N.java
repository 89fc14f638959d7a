/*
 * Triggers a vibration motor over BLE by writing one byte, taken from the command's second
 * argument, to a single config characteristic of a GATT service. Conflict checks and error
 * reporting follow the same pattern as the other sensor classes.
 */
package com.obnovan.BLEPlugin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;

class CM_BVC041000M_47N extends BaseSensor {
    static final String LOG_TAG = "Sensor Vibration";

    public static String getServiceUUID() {
        return "00f58000-536d-6172-7469-666965720000";
    }

    public String getServiceName() {
        return "Vibration";
    }

    public CM_BVC041000M_47N(Context mContext, BluetoothGatt mGatt) {
        super(mContext, mGatt);
        this.characteristics.put("config", "00f58001-536d-6172-7469-666965720000");
    }

    /**
     * The count is parsed before any check, so a missing or non-numeric argument throws
     * NumberFormatException before any result is sent. Returns true once the write starts.
     */
    public boolean triggerVibration(Command command) {
        int times = Integer.parseInt(command.arguments.optString(1));
        Log.i(LOG_TAG, "enable Vibration sensor: " + command.callbackContext);
        BluetoothGattCharacteristic characteristic = retrieveCharacteristicbyName("config");
        if (!checkConflict(command.callbackContext)) {
            if (characteristic != null) {
                setCallbackContext("config", command.callbackContext);
                // The cast keeps only the low 8 bits: 3 stays 3, 300 becomes 44, and 255 is sent
                // as 0xFF (-1 as a Java byte).
                byte config = (byte) times;
                write(characteristic, new byte[]{config});
                return true;
            }
            Log.i(LOG_TAG, "Operation Failed - Didn't Find Selected Sensor: " + command.callbackContext);
            PluginResult result = new PluginResult(Status.ERROR, "Operation Failed - Didn't Find Selected Sensor");
            result.setKeepCallback(false);
            command.callbackContext.sendPluginResult(result);
            return false;
        }
        PluginResult result = new PluginResult(Status.ERROR, "Operation Failed - Current Operation Conflicts with an Operation Ongoing");
        result.setKeepCallback(false);
        command.callbackContext.sendPluginResult(result);
        return false;
    }
}
