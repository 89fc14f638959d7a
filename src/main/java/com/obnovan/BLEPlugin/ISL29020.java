/*
 * Wraps a light sensor on a Bluetooth LE device and bridges it to a Cordova JavaScript callback.
 * The constructor stores the sensor's characteristic UUIDs in the inherited characteristics map
 * under short names. enableSensor uses the "config" name to find the characteristic, writes the
 * enable byte and registers the caller's callback. parseReadingResults later receives result
 * intents, picks out the ones for the "data" UUID and sends each reading to the callback stored
 * for that UUID as a one-element JSON array.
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

class ISL29020 extends BaseSensor {

    static final String LOG_TAG = "Sensor Light";

    public ISL29020(Context context, BluetoothGatt bleGatt) {

        super(context, bleGatt);
        // Other methods look up characteristics through these four keys, so renaming a key breaks
        // those lookups; 0x2902 is the standard Client Characteristic Configuration descriptor
        // UUID.
        characteristics.put("data", "00f54401-536d-6172-7469-666965720000");
        characteristics.put("config", "00f54402-536d-6172-7469-666965720000");
        characteristics.put("period", "00f54403-536d-6172-7469-666965720000");
        characteristics.put("notification", "00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Get the service UUID for the Light sensor.
     */
    public static String getServiceUUID()   { return "00f54400-536d-6172-7469-666965720000"; }

    @Override
    public String getServiceName() {
        return "Light";
    }

    @Override
    public boolean enableSensor(CallbackContext callbackContext) {

        Log.i(LOG_TAG, "enable Light sensor: " + callbackContext);
        Log.i(LOG_TAG, "enable sensor: " + callbackContexts);

        BluetoothGattCharacteristic config;
        boolean result = true;

        // look up the config characteristic
        config = retrieveCharacteristicbyName("config");

        // check for a conflicting ongoing operation
        if(checkConflict(callbackContext)) {
            // The conflict check comes before the null check on config, so a conflicting call is
            // rejected even when the characteristic exists.
            PluginResult res;
            res = new PluginResult(PluginResult.Status.ERROR, "Operation Failed - Current Operation Conflicts with an Operation Ongoing");
            res.setKeepCallback(false);
            callbackContext.sendPluginResult(res);
            result = false;
        } else {

            if (config != null) {

                //use this characteristic UUID to identify the callbackContext when getting data value
                setCallbackContext("config", callbackContext);
                // The one-byte payload 0x01 is the value this sensor's config characteristic
                // receives to switch it on.
                byte[] value = new byte[1];
                value[0] = 0x01;
                write(config, value);

            } else {

                Log.i(LOG_TAG, "Operation Failed - Didn't Find Selected Sensor: " + callbackContext);

                PluginResult res;
                res = new PluginResult(PluginResult.Status.ERROR, "Operation Failed - Didn't Find Selected Sensor");
                res.setKeepCallback(false);
                callbackContext.sendPluginResult(res);
                result = false;       // characteristic not found, so returns false
            }

        } // if-then-else

        return result;
    }

    /**
     * @param intent parse the results of reading a light sensor value
     */
    @Override
    public void parseReadingResults(Intent intent) {
        String characteristicUUID = intent.getStringExtra(SensorTag.EXTRA_UUID);

        if (characteristicUUID!=null && characteristicUUID.equals(characteristics.get("data"))) {
            // A missing status extra defaults to GATT_SUCCESS, so an intent without a status is
            // decoded as a good reading.
            int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            CallbackContext aCallbackContext = getCallbackContext(characteristicUUID);
            // If no callback is registered for the data UUID, the reading is dropped without any
            // result.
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

                    // The unsigned value at byte offset 0 goes to JavaScript as a raw integer,
                    // with no scaling.
                    Integer lux = shortUnsignedAtOffset(value, 0);

                    try {
                        obj.put("Name", "Light");
                        obj.put("illuminance", lux);
                        allObj.put(obj);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }

                    PluginResult res = new PluginResult(PluginResult.Status.OK, allObj);
                    // Keeping the callback lets each later notification deliver another reading
                    // through the same JavaScript success handler.
                    res.setKeepCallback(true);        // retain callbackContext for reading data
                    aCallbackContext.sendPluginResult(res);
                }
            }
        }
    }
}
