/*
 * Enables the infrared temperature service with a single config write, and converts each
 * successful data reading into an ambient and a target temperature. enableSensor registers the
 * caller's callback on the config characteristic and writes 0x01. The results of data reads arrive
 * in parseReadingResults. It derives both temperatures from the raw bytes and sends them as JSON
 * on a callback kept open for further readings.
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

/**
 * This class represents the Infrared Sensor.
 */
class TMP006 extends BaseSensor {

    static final String LOG_TAG = "Sensor TMP006";

    /**
     * Constructor
     *
     * @param context
     * @param bleGatt
     */
    public TMP006(Context context, BluetoothGatt bleGatt) {
        super(context, bleGatt);
        characteristics.put("data", "00f54001-536d-6172-7469-666965720000");
        characteristics.put("config", "00f54002-536d-6172-7469-666965720000");
        characteristics.put("period", "00f54003-536d-6172-7469-666965720000");
        characteristics.put("notification", "00002902-0000-1000-8000-00805f9b34fb");
    }

    public static String getServiceUUID() {
        return "00f54000-536d-6172-7469-666965720000";
    }

    @Override
    public String getServiceName() {
        return "IR Temperature";
    }

    @Override
    public boolean enableSensor(CallbackContext callbackContext) {
        boolean accept = true;
        Log.i(LOG_TAG, "enable IR Temperature sensor: " + callbackContext);
        Log.i(LOG_TAG, "enable sensor: " + this.callbackContexts);

        BluetoothGattCharacteristic config = retrieveCharacteristicbyName("config");

        // A conflicting request is refused with an error and false is returned; nothing is
        // written.
        if (!checkConflict(callbackContext)) {
            if (config != null) {

                //the callback context receives the result of the config write
                setCallbackContext("config", callbackContext);



                //enabling the sensor.
                byte value = 0x01;
                // This only starts the write, so true means the request was accepted, not that the
                // write succeeded.
                write(config, new byte[]{value});
            } else {

                Log.i(LOG_TAG, "Operation Failed - Didn't Find Selected Sensor: " + callbackContext);

                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Operation Failed - Didn't Find Selected Sensor");
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
                accept = false;
            }
        } else {

            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Operation Failed - Current Operation Conflicts with an Operation Ongoing");
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
            accept = false;
        }
        return accept;
    }

    @Override
    public void parseReadingResults(Intent intent) {
        final String uuid = intent.getStringExtra(SensorTag.EXTRA_UUID);

        // Only readings of the data characteristic are handled; any other UUID is ignored.
        if (uuid != null && uuid.equals(characteristics.get("data"))) {
            // A missing status extra counts as success.
            final int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);

            //retrieve Selected Callback Context
            CallbackContext aCallbackContext = getCallbackContext(uuid);

            // If no callback is stored for the data characteristic, the reading is dropped.
            if (aCallbackContext != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "Reading Failed - Read Sensor Error: " + intent);
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Reading Failed - Read Sensor Error");
                    result.setKeepCallback(false);
                    aCallbackContext.sendPluginResult(result);

                } else {

                    byte[] values = intent.getByteArrayExtra(SensorTag.EXTRA_DATA);

                    JSONArray dataValues = new JSONArray();
                    JSONObject data = new JSONObject();

                    // The unsigned value at offset 2 is scaled by 1/128; for example, 3200 gives
                    // 25.0.
                    double ambientTemperature = shortUnsignedAtOffset(values, 2)/ 128.0;

                    double vObj2 = shortSignedAtOffset(values, 0);
                    vObj2 *= 156.25e-9;

                    // Adding 273.15 converts the ambient value to kelvin for the formula below;
                    // the result is converted back at the end.
                    double tdie = ambientTemperature + 273.15;

                    double s0 = 5.593e-14;	// Calibration factor
                    double a1 = 1.75e-3;
                    double a2 = -1.678e-5;
                    double b0 = -2.94e-5;
                    double b1 = -5.7e-7;
                    double b2 = 4.63e-9;
                    double c2 = 13.4;
                    double tref = 298.15;
                    // S and Vos both depend on the distance from tref. Example: an ambient of 25.0
                    // gives tdie = 298.15 = tref, so S = s0 and Vos = b0.
                    double S = s0*(1+a1*(tdie - tref)+a2*Math.pow((tdie - tref),2));
                    double Vos = b0 + b1*(tdie - tref) + b2*Math.pow((tdie - tref),2);
                    // fObj is zero when vObj2 equals Vos.
                    double fObj = (vObj2 - Vos) + c2*Math.pow((vObj2 - Vos),2);
                    // The target is the fourth root of tdie^4 + fObj/S. With fObj = 0, this gives
                    // tObj = tdie, so the target temperature equals the ambient temperature.
                    double tObj = Math.pow(Math.pow(tdie,4) + (fObj/S),.25);

                    double objectTemperature = tObj - 273.15;

                    try {
                        data.put("Name", "IR Temperature");
                        data.put("Ambient", ambientTemperature);
                        data.put("Target", objectTemperature);

                        dataValues.put(data);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }

                    PluginResult result = new PluginResult(PluginResult.Status.OK, dataValues);
                    // keepCallback true keeps the callback open for each later reading; the error
                    // path above closes it instead.
                    result.setKeepCallback(true);
                    aCallbackContext.sendPluginResult(result);
                }
            }

        }
    }
}
