/*
 * Wraps a combined humidity and temperature sensor on a Bluetooth LE device for a Cordova plugin.
 * The constructor registers the characteristic UUIDs under short names. enableSensor writes 0x01
 * to the config characteristic and registers the JavaScript callback. parseReadingResults decodes
 * each successful data notification from two unsigned words, humidity at offset 2 and temperature
 * at offset 0, using linear formulas. It sends both values in one JSON object and keeps the
 * callback open for later notifications.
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

class SHT21 extends BaseSensor {

    static final String LOG_TAG = "Sensor SHT21";

    public SHT21(Context context, BluetoothGatt bleGatt) {

        super(context, bleGatt);
        // Other methods look up these UUIDs by their short names. 0x2902 is the standard Client
        // Characteristic Configuration descriptor.
        characteristics.put("data", "00f54101-536d-6172-7469-666965720000");
        characteristics.put("config", "00f54102-536d-6172-7469-666965720000");
        characteristics.put("period", "00f54103-536d-6172-7469-666965720000");
        characteristics.put("notification", "00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Get the service UUID for the humidity sensor.
     */
    public static String getServiceUUID() {
        return "00f54100-536d-6172-7469-666965720000";
    }

    @Override
    public String getServiceName() {
        return "Humidity";
    }

    @Override
    public boolean enableSensor(CallbackContext callbackContext) {

        byte b = 0x01;

        Log.i(LOG_TAG, "enable Humidity sensor: " + callbackContext);
        Log.i(LOG_TAG, "enable sensor: " + callbackContexts);

        BluetoothGattCharacteristic config;
        boolean result = true;

        // look up the config characteristic
        config = retrieveCharacteristicbyName("config");

        // check for a conflicting ongoing operation
        if (checkConflict(callbackContext)) {
            PluginResult res;
            res = new PluginResult(PluginResult.Status.ERROR, "Operation Failed - Current Operation Conflicts with an Operation Ongoing");
            res.setKeepCallback(false);
            callbackContext.sendPluginResult(res);
            result = false;
        } else {

            if (config != null) {

                //use this characteristic UUID to identify the callbackContext when getting data value
                setCallbackContext("config", callbackContext);
                byte[] value = new byte[1];
                value[0] = b;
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

    @Override
    public void parseReadingResults(Intent intent) {
        String characteristicUUID = intent.getStringExtra(SensorTag.EXTRA_UUID);

        if (characteristicUUID != null && characteristicUUID.equals(characteristics.get("data"))) {
            // A missing status extra defaults to GATT_SUCCESS, so such an intent is decoded as a
            // valid reading.
            int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            CallbackContext aCallbackContext = getCallbackContext(characteristicUUID);
            // Without a callback registered for the data UUID, the notification is dropped
            // silently.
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

                    float humidity = 0, temperature = 0;

                    Integer v;
                    // The constants start with the humidity formula's values. c1 and c3 are then
                    // reassigned for temperature, so the humidity step has to run first.
                    float c1 = 125f, c2 = 1f / 65536f, c3 = -6f;
                    int fraction;

                    // humidity
                    v = shortUnsignedAtOffset(value, 2);
                    // Subtracting v % 4 clears the two lowest bits before scaling. For example, v
                    // = 26003 becomes 26000, and the humidity is 125 * 26000 / 65535 - 6 ≈ 43.59.
                    fraction = (v - (v % 4));

                    humidity = c1 * (fraction / 65535f) + c3;


                    // temperature
                    c1 = 175.72f * c2;
                    c3 = -46.85f;

                    v = shortUnsignedAtOffset(value, 0);
                    // The temperature word is used without clearing any bits. For example, v =
                    // 26000 gives -46.85 + 175.72 * 26000 / 65536 ≈ 22.86.
                    temperature = c3 + (c1 * v.floatValue());

                    try {
                        obj.put("Name", "Humidity");
                        obj.put("Humidity", humidity);
                        // The floats are widened to double inside JSONObject.put, and both values
                        // go into the same object under the name "Humidity".
                        obj.put("Temperature", temperature);
                        allObj.put(obj);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }

                    PluginResult res = new PluginResult(PluginResult.Status.OK, allObj);
                    // Keeping the callback lets every later notification deliver another humidity
                    // and temperature pair to the same JavaScript handler.
                    res.setKeepCallback(true);        // retain callbackContext for reading data
                    aCallbackContext.sendPluginResult(res);
                }

            }
        }
    }
}
