/*
 * Drives a gyroscope exposed as a BLE GATT service. enableSensor writes a fixed byte to the config
 * characteristic, and parseReadingResults turns each data reading into x, y and z values scaled by
 * a fixed factor and sent to the Cordova callback. Successful readings keep the callback open, so
 * one callback can receive a stream of results, while errors close it.
 */
package com.obnovan.BLEPlugin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IMU3000 extends BaseSensor {
    static final String LOG_TAG = "Sensor IMU3000";

    public static String getServiceUUID() {
        return "00f50300-536d-6172-7469-666965720000";
    }

    public String getServiceName() {
        return "Gyroscope";
    }

    /**
     * Maps the short names to UUIDs in this service. "notification" holds the standard Client
     * Characteristic Configuration descriptor UUID (0x2902) rather than one from the service.
     */
    public IMU3000(Context mContext, BluetoothGatt mGatt) {
        super(mContext, mGatt);
        this.characteristics.put("data", "00f50301-536d-6172-7469-666965720000");
        this.characteristics.put("config", "00f50302-536d-6172-7469-666965720000");
        this.characteristics.put("period", "00f50303-536d-6172-7469-666965720000");
        this.characteristics.put("notification", "00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Takes a bare CallbackContext instead of a Command. Returns true once the write of byte 7 to
     * config has started. On a conflict or a missing characteristic, it sends a closing error and
     * returns false.
     */
    public boolean enableSensor(CallbackContext callbackContext) {
        Log.i(LOG_TAG, "enable Gyroscope sensor: " + callbackContext);
        Log.i(LOG_TAG, "enable sensor: " + callbackContexts);
        BluetoothGattCharacteristic characteristic = retrieveCharacteristicbyName("config");
        if (!checkConflict(callbackContext)) {
            if (characteristic != null) {
                setCallbackContext("config", callbackContext);
                write(characteristic, new byte[]{7});
                return true;
            }
            Log.i(LOG_TAG, "Operation Failed - Didn't Find Selected Sensor: " + callbackContext);
            PluginResult result = new PluginResult(Status.ERROR, "Operation Failed - Didn't Find Selected Sensor");
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
            return false;
        }
        PluginResult result = new PluginResult(Status.ERROR, "Operation Failed - Current Operation Conflicts with an Operation Ongoing");
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
        return false;
    }

    /**
     * Handles only readings of the data characteristic; any other UUID, or a reading with no
     * callback found, is ignored.
     */
    public void parseReadingResults(Intent intent) {
        String characteristicUUID = intent.getStringExtra(SensorTag.EXTRA_UUID);
        if (characteristicUUID != null && characteristicUUID.equals(this.characteristics.get("data"))) {
            // A missing status extra counts as success.
            int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            CallbackContext callbackContext = getCallbackContext(characteristicUUID);
            if (callbackContext != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "Reading Failed - Read Sensor Error: " + intent);
                    PluginResult result = new PluginResult(Status.ERROR, "Reading Failed - Read Sensor Error");
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                    // The error result closes the callback, so no later readings reach it through
                    // this path.
                    return;
                }
                byte[] data = intent.getByteArrayExtra(SensorTag.EXTRA_DATA);
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                // Each axis value is read at byte offsets 0, 2 and 4 and multiplied by the same
                // factor: a raw value of 1000 gives about 7.63, and -1000 gives about -7.63.
                float f_Gx = shortSignedAtOffset(data, 0).intValue() * 0.0076293945f;
                float f_Gy = shortSignedAtOffset(data, 2).intValue() * 0.0076293945f;
                float f_Gz = shortSignedAtOffset(data, 4).intValue() * 0.0076293945f;
                try {
                    jsonObject.put("Name", "Gyroscope");
                    jsonObject.put("x", f_Gx);
                    jsonObject.put("y", f_Gy);
                    jsonObject.put("z", f_Gz);
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
                PluginResult result = new PluginResult(Status.OK, jsonArray);
                // keepCallback true leaves the Cordova callback open, so later readings reach the
                // same JavaScript callback.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        }
    }
}
