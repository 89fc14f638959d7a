/*
 * Enables the VOC service with one config write, and decodes each successful data reading into a
 * prediction value and a status word. enableSensor registers the caller's callback on the config
 * characteristic and writes 0x01. parseReadingResults takes the value read unsigned at offset 1
 * and the byte at index 3. It maps that byte to ok, warm up, error or unknown, and sends the pair
 * as JSON on a callback that stays open.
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
 * This class represents the VOC Service.
 */
class VOC extends BaseSensor {

    static final String LOG_TAG = "Sensor VOC";

    /**
     * Constructor
     *
     * @param context
     * @param bleGatt
     */
    public VOC(Context context, BluetoothGatt bleGatt) {
        super(context, bleGatt);
        characteristics.put("data", "00f54301-536d-6172-7469-666965720000");
        characteristics.put("config", "00f54302-536d-6172-7469-666965720000");
        characteristics.put("period", "00f54303-536d-6172-7469-666965720000");
        characteristics.put("notification", "00002902-0000-1000-8000-00805f9b34fb");
    }

    public static String getServiceUUID() {
        return "00f54300-536d-6172-7469-666965720000";
    }

    @Override
    public String getServiceName() {
        return "VOC";
    }

    @Override
    public boolean enableSensor(CallbackContext callbackContext) {
        boolean accept = true;
        Log.i(LOG_TAG, "enable VOC sensor: " + callbackContext);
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

                    int vocPrediction=shortUnsignedAtOffset(values,1);
                    // The & 0xFF mask keeps negative bytes from sign-extending. For example,
                    // (byte) 0x80 is -128 and becomes 128, giving "80". Without the mask,
                    // toHexString would give "ffffff80". A one-digit result is padded, so 0x05
                    // becomes "05".
                    String s = Integer.toHexString(values[3] & 0xFF);
                    //pad to two hex digits
                    if (s.length() < 2) {
                        s = "0" + s;
                    }
                    String status_s;


                    // The status is matched as text: 0x00 gives ok, 0x10 gives warm up, and 0x80
                    // gives error.
                    switch (s){
                        case ("00"):
                            status_s = "ok";
                            break;
                        case ("10"):
                            status_s = "warm up";
                            break;
                        case("80"):
                            status_s = "error";
                            break;
                        // Any other byte value, such as "05", is reported as unknown, and the
                        // reading is still sent.
                        default:
                            status_s = "unknown";
                            break;
                    }

                    try {
                        data.put("Name", "VOC");
                        data.put("prediction", vocPrediction);
                        data.put("status", status_s);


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
