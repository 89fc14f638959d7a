/*
 * Wraps an accelerometer on a Bluetooth LE device for a Cordova plugin. The constructor registers
 * the data, config and period characteristic UUIDs and the notification descriptor UUID under
 * short names. enableAccelerometerWithMode takes a mode number from JavaScript, writes it to the
 * config characteristic and also stores it in the mode field. parseReadingResults uses that field
 * to decode later data notifications into x, y and z values. Enabling therefore has to happen
 * before readings come in, or they are decoded with the starting mode.
 */
package com.obnovan.BLEPlugin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class KXTJ9 extends BaseSensor {

    static final String LOG_TAG = "Sensor KXTJ9";
    /**
     * Selects the decoding in parseReadingResults. It starts at 2, so readings that arrive before
     * any enable call are decoded with the 4g scaling. Only 1 to 4 have their own branch; every
     * other value falls through to the default 2g branch.
     */
    private int mode = 2;

    public KXTJ9(Context context, BluetoothGatt bleGatt) {
        super(context, bleGatt);
        characteristics.put("data", "00f50101-536d-6172-7469-666965720000");
        characteristics.put("config", "00f50102-536d-6172-7469-666965720000");
        characteristics.put("period", "00f50103-536d-6172-7469-666965720000");
        characteristics.put("notification", "00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Get the service UUID for the Accelerometer sensor.
     */
    public static String getServiceUUID() {
        return "00f50100-536d-6172-7469-666965720000";
    }

    @Override
    public String getServiceName() {
        return "Accelerometer";
    }

    /**
     * Returns true only when the config write was issued. The same number is both sent to the
     * device as the config byte and kept as the decoding mode, so the two stay in step.
     */
    public boolean enableAccelerometerWithMode(Command command) {
        // Reads the second JS argument. A missing or non-numeric value makes parseInt throw before
        // any result is sent. The field takes the new mode only when the config write is issued,
        // so a rejected enable leaves later decoding as it was.
        int newMode = Integer.parseInt(command.arguments.optString(1));
        // The cast keeps only the low 8 bits, so values 0 to 127 reach the device unchanged.
        byte b = (byte) newMode;

        Log.i(LOG_TAG, "enable Accelerometer sensor: " + command.callbackContext);
        Log.i(LOG_TAG, "enable sensor: " + callbackContexts);

        BluetoothGattCharacteristic config;
        boolean result = true;

        // look up the config characteristic
        config = retrieveCharacteristicbyName("config");

        // check for a conflicting ongoing operation
        if (checkConflict(command.callbackContext)) {
            PluginResult res;
            res = new PluginResult(PluginResult.Status.ERROR, "Operation Failed - Current Operation Conflicts with an Operation Ongoing");
            res.setKeepCallback(false);
            command.callbackContext.sendPluginResult(res);
            result = false;
        } else {

            if (config != null) {
                //use this characteristic UUID to identify the callbackContext when getting data value
                setCallbackContext("config", command.callbackContext);
                // The mode is set before the write, so the first notification after enabling is
                // already decoded with the new mode.
                mode = newMode;
                byte[] value = new byte[1];
                value[0] = b;
                write(config, value);

            } else {

                Log.i(LOG_TAG, "Operation Failed - Didn't Find Selected Sensor: " + command.callbackContext);

                PluginResult res;
                res = new PluginResult(PluginResult.Status.ERROR, "Operation Failed - Didn't Find Selected Sensor");
                res.setKeepCallback(false);
                command.callbackContext.sendPluginResult(res);
                result = false;       // characteristic not found, so returns false
            }

        } // if-then-else

        return result;
    }

    @Override
    public void parseReadingResults(Intent intent) {
        String characteristicUUID = intent.getStringExtra(SensorTag.EXTRA_UUID);

        if (characteristicUUID!=null && characteristicUUID.equals(characteristics.get("data"))) {
            int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            CallbackContext aCallbackContext = getCallbackContext(characteristicUUID);
            if (aCallbackContext != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "Reading Failed - Read Sensor Error: " + intent);
                    PluginResult res;
                    res = new PluginResult(PluginResult.Status.ERROR, "Reading Failed - Read Sensor Error");
                    res.setKeepCallback(false);
                    aCallbackContext.sendPluginResult(res);
                } else {
                    // get the value of the sensor
                    byte[] value = intent.getByteArrayExtra(SensorTag.EXTRA_DATA);

                    // arrays to return objects to JS frontend
                    JSONArray allObj = new JSONArray();
                    JSONObject obj = new JSONObject();

                    Integer x, y, z;
                    float resolution, scale;

                    // Modes 1 to 3 read one signed byte per axis at offsets 0, 1 and 2 and differ
                    // only in resolution. For example, in mode 2 a raw byte of 64 gives 64 * 4 /
                    // 128 = 2.0, and 0xC0 (-64) gives -2.0.
                    if (mode == 1) {                                                      // 2g
                        x = (int) value[0];
                        y = (int) value[1];
                        z = (int) value[2];

                        resolution = 2;
                        scale = 128.0f;

                    } else if (mode == 2) {                                                // 4g
                        x = (int) value[0];
                        y = (int) value[1];
                        z = (int) value[2];

                        resolution = 4;
                        scale = 128.0f;
                    } else if (mode == 3) {                                                // 8g
                        x = (int) value[0];
                        y = (int) value[1];
                        z = (int) value[2];

                        resolution = 8;
                        scale = 128.0f;
                    } else if (mode == 4) {                                                    // 12bit
                        // need at least 6 (3 integers = 6 bytes) to continue
                        if (value.length >= 6) {
                            x = ((value[0] << 4) | ((value[1] >> 4) & 0xf));
                            y = ((value[2] << 4) | ((value[3] >> 4) & 0xf));
                            z = ((value[4] << 4) | ((value[5] >> 4) & 0xf));

                            resolution = 2;
                            scale = 2048.0f;
                        } else {                                                            // otherwise, fails back to default
                            x = (int) value[0];
                            y = (int) value[1];
                            z = (int) value[2];

                            resolution = 2;
                            scale = 128.0f;
                        }
                    } else {                                                              // default 2g
                        x = (int) value[0];
                        y = (int) value[1];
                        z = (int) value[2];

                        resolution = 2;
                        scale = 128.0f;
                    }

                    double dX, dY, dZ;

                    // The int times the float is computed in float, then widened to double for the
                    // JSON output.
                    dX = x * resolution / scale;
                    dY = y * resolution / scale;
                    dZ = z * resolution / scale;

                    // Set output for JS
                    try {
                        obj.put("Name", "Accelerometer");
                        obj.put("x", dX);
                        obj.put("y", dY);
                        obj.put("z", dZ);
                        allObj.put(obj);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }

                    PluginResult res = new PluginResult(PluginResult.Status.OK, allObj);
                    // Keeping the callback lets each later notification deliver another x, y, z
                    // sample to the same JavaScript handler.
                    res.setKeepCallback(true);        // retain callbackContext for reading data
                    aCallbackContext.sendPluginResult(res);
                }
            }
        }
    }
}
