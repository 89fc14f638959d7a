/*
 * Drives the barometer service of a BLE device through an enable sequence: a config write, its
 * confirmation, a read of the calibration characteristic, and a second config write. enableSensor
 * starts the sequence. parseWritingResults reacts to each confirmed config write.
 * parseReadingResults stores the calibration coefficients and then finishes the enable. The shared
 * calibrated flag decides which step follows. Later data reads turn a raw temperature and pressure
 * pair into scaled values using the stored coefficients, and push them to a callback that stays
 * open. The caller's Cordova callback is handed from characteristic to characteristic so that the
 * one request receives the final outcome.
 */
package com.obnovan.BLEPlugin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the Barometer (Pressure) service.
 */
class T5400 extends BaseSensor {

    static final String LOG_TAG = "Sensor T5400";

    /**
     * Becomes true only when a calibration read succeeds, and nothing here resets it. While it is
     * false, enabling writes 0x02, and a confirmed config write leads to a calibration read
     * instead of an OK result.
     */
    boolean calibrated;
    /**
     * Holds the eight coefficients built by calibrate: four read unsigned, then four read signed.
     * The data formulas use them as c[0]..c[7]. The list stays null until a calibration read
     * succeeds.
     */
    private ArrayList<Integer> barCal;

    /**
     * Constructor
     *
     * @param context
     * @param bleGatt
     */
    public T5400(Context context, BluetoothGatt bleGatt) {
        super(context, bleGatt);
        // Maps logical names to characteristic UUIDs. retrieveCharacteristicbyName and
        // setCallbackContext take the name, while incoming intents carry the UUID, which is
        // compared against these entries.
        characteristics.put("data", "00f54201-536d-6172-7469-666965720000");
        characteristics.put("config", "00f54202-536d-6172-7469-666965720000");
        characteristics.put("calibration", "00f54203-536d-6172-7469-666965720000");
        characteristics.put("period", "00f54204-536d-6172-7469-666965720000");
        characteristics.put("notification", "00002902-0000-1000-8000-00805f9b34fb");
        calibrated = false;
    }

    public static String getServiceUUID() {
        return "00f54200-536d-6172-7469-666965720000";
    }

    @Override
    public String getServiceName() {
        return "Barometer";
    }

    @Override
    public boolean enableSensor(CallbackContext callbackContext) {
        boolean accept = true;
        Log.i(LOG_TAG, "enable Barometer sensor: " + callbackContext);
        Log.i(LOG_TAG, "enable sensor: " + this.callbackContexts);

        BluetoothGattCharacteristic config = retrieveCharacteristicbyName("config");
        // A conflicting request is refused with an error and false is returned; nothing is
        // written.
        if (!checkConflict(callbackContext)) {
            if (config != null) {

                //the callback context receives the result of the config write
                setCallbackContext("config", callbackContext);


                //enabling the sensor. Until calibrated, 0x02 is written so that the
                //calibration values are read after the write succeeds.


                byte value = !calibrated ? (byte) 0x02 : (byte) 0x01;

                // This only starts the write; its outcome arrives later through
                // parseWritingResults. So a true result means the request was accepted, not that
                // the sensor is on.
                write(config, new byte[]{value});
            } else {

                // The config characteristic is missing from the service, so the caller gets an
                // error and the method returns false.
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
    public void parseWritingResults(Intent intent) {
        final String uuid = intent.getStringExtra(SensorTag.EXTRA_UUID);

        // On success, a config write has two possible outcomes. Before calibration it triggers the
        // calibration read; after calibration it ends the enable with "done".
        if (uuid != null && uuid.equals(characteristics. get("config") )) {
            // A missing status extra counts as success.
            final int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);

            //retrieve Selected Callback Context
            CallbackContext aCallbackContext = getCallbackContext(uuid);

            // If no callback is stored for this characteristic, the result is dropped without a
            // reply.
            if (aCallbackContext != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {

                    Log.i(LOG_TAG, "Writing Failed - Enable Calibration Reading Error: " + intent);

                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Writing Failed - Enable Calibration Reading Error");
                    result.setKeepCallback(false);
                    aCallbackContext.sendPluginResult(result);

                } else if (!calibrated) {
                    BluetoothGattCharacteristic calibration = retrieveCharacteristicbyName("calibration");

                    // The same callback moves to the calibration characteristic so that the
                    // reading step can answer it.
                    setCallbackContext("calibration", aCallbackContext);

                    // The sequence continues in parseReadingResults when this read completes.
                    read(calibration);
                } else {

                    // Reached on the second config write of an enable, or on the only config write
                    // once calibrated. keepCallback false closes the request.
                    PluginResult result = new PluginResult(PluginResult.Status.OK, "done");
                    result.setKeepCallback(false);
                    aCallbackContext.sendPluginResult(result);
                }
            }

        }

        // A period write only reports success or failure to the callback registered for the period
        // characteristic.
        if (uuid != null && uuid.equals(characteristics. get("period") )) {
            final int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);

            //retrieve Selected Callback Context
            CallbackContext aCallbackContext = getCallbackContext(uuid);

            if (aCallbackContext != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {

                    Log.i(LOG_TAG, "Writing Failed - Set Period Error: " + intent);

                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Writing Failed - Set Period Error");
                    result.setKeepCallback(false);
                    aCallbackContext.sendPluginResult(result);

                } else {

                    PluginResult result = new PluginResult(PluginResult.Status.OK, "done");
                    result.setKeepCallback(false);
                    aCallbackContext.sendPluginResult(result);
                }
            }

        }
    }

    @Override
    public void parseReadingResults(Intent intent) {
        final String uuid = intent.getStringExtra(SensorTag.EXTRA_UUID);

        // A successful calibration read stores the coefficients and then writes config again. A
        // failed read ends the request with an error, and calibrated stays false.
        if (uuid != null && uuid.equals(characteristics.get("calibration"))) {
            final int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);

            //retrieve Selected Callback Context
            CallbackContext aCallbackContext = getCallbackContext(uuid);

            if (aCallbackContext != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "Reading Failed - Read Calibration Error: " + intent);
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Reading Failed - Read Calibration Error");
                    result.setKeepCallback(false);
                    aCallbackContext.sendPluginResult(result);

                } else {
                    // The flag is set before the bytes are parsed, so later enables skip the
                    // calibration step.
                    calibrated = true;
                    byte[] values = intent.getByteArrayExtra(SensorTag.EXTRA_DATA);
                    calibrate(values);

                    final BluetoothGattCharacteristic config = retrieveCharacteristicbyName("config");


                    if (config != null) {
                        setCallbackContext("config", aCallbackContext);

                        //enabling the sensor.
                        byte value = 0x01;
                        // This second config write uses 0x01. Its confirmation arrives with
                        // calibrated now true, which sends "done". If config is missing, no result
                        // is sent at all.
                        write(config, new byte[]{value});
                    }
                }
            }


        }

        // Data readings are turned into pressure and temperature using barCal. That list is only
        // filled after a successful calibration read.
        if (uuid != null && uuid.equals(characteristics.get("data"))) {
            final int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);

            //retrieve Selected Callback Context
            CallbackContext aCallbackContext = getCallbackContext(uuid);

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


                    // The raw temperature is read signed from offset 0, and the raw pressure
                    // unsigned from offset 2.
                    Integer t_r = shortSignedAtOffset(values, 0);
                    Integer p_r = shortUnsignedAtOffset(values, 2);

                    //-- calculate temperature
                    Log.d(LOG_TAG, "calibratePart: " + barCal);
                    // Copies the coefficients into an int array, so c[i] follows the order
                    // calibrate added them.
                    int[] c = new int[barCal.size()];
                    for(int i = 0; i < barCal.size(); i++) {
                        c[i] = barCal.get(i).intValue();
                    }

                    // Example: with t_r = 0, t_a = 100 * c[1] * 64 / 65536. The reported
                    // temperature, t_a/100, is then c[1] / 1024, so c[1] = 25600 gives 25.0. Each
                    // c[i] * t_r product is computed in int before the division by a double.
                    Double t_a = (100 * (c[0] * t_r / Math.pow(2.0, 8.0) + c[1] * Math.pow(2.0, 6.0))) / Math.pow(2.0, 16.0);

                    //-- calculate pressure
                    Double S = (c[2] + c[3] * t_r / Math.pow(2.0, 17.0) + ((c[4] * t_r / Math.pow(2.0, 15.0)) * t_r) / Math.pow(2.0, 19.0));

                    // S, on the line above, is the factor applied to the raw pressure, and O is
                    // the offset. Both are quadratic in t_r. Example: with t_r = 0, S = c[2] and O
                    // = c[5] * 16384.
                    Double O = c[5] * Math.pow(2.0, 14.0) + c[6] * t_r / Math.pow(2.0, 3.0) + ((c[7] * t_r / Math.pow(2.0, 15.0)) * t_r) / Math.pow(2.0, 4.0);

                    // Continuing the t_r = 0 case, p_a = (c[2] * p_r + c[5] * 16384) / 16384, and
                    // the reported pressure is that divided by 100.
                    Double p_a = (S * p_r + O) / Math.pow(2.0, 14.0);

                    try {
                        data.put("Name", "Barometer");
                        // Both outputs are divided by 100. For temperature, this cancels the
                        // factor of 100 built into t_a.
                        data.put("pressure", p_a/100);
                        data.put("temperature", t_a/100);

                        dataValues.put(data);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }

                    PluginResult result = new PluginResult(PluginResult.Status.OK, dataValues);
                    // keepCallback true leaves the callback open, so each later data reading
                    // reaches the same JavaScript callback.
                    result.setKeepCallback(true);
                    aCallbackContext.sendPluginResult(result);
                }
            }
        }
    }


    /**
     * Parses the calibration bytes into barCal as eight two-byte-spaced values: the first four
     * unsigned, the last four signed.
     */
    private void calibrate(byte[] values) {
        // A fresh list replaces any earlier one, so a repeated calibration does not append to old
        // coefficients.
        barCal = new ArrayList<>();

        Log.d(LOG_TAG, "calibratePart: " + barCal);

        // The signed half starts at offset 8, and the second loop stops at twice that, 16. So
        // offsets 0, 2, 4 and 6 give c[0]..c[3], and offsets 8, 10, 12 and 14 give c[4]..c[7].
        final int c9_c15_offset = 8;
        final int step = 2;

        for (int offset = 0; offset < c9_c15_offset ; offset += step) {
            barCal.add(shortUnsignedAtOffset(values, offset));
        }

        Log.d(LOG_TAG, "calibratePart: " + barCal);

        for (int offset = c9_c15_offset; offset < (2 * c9_c15_offset) ; offset += step) {
            barCal.add(shortSignedAtOffset(values, offset));
        }

        Log.d(LOG_TAG, "calibratePart: " + barCal);
    }

}
