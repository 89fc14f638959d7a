/*
 * Configures a beacon over a BLE GATT service by reading and writing four characteristics (major
 * ID, minor ID, UUID and a confirm flag) and reporting each outcome to a Cordova callback. Each
 * public set/get method checks for a conflicting operation, finds the characteristic by its short
 * name, registers the command's callback and starts an asynchronous write or read. The GATT result
 * arrives later as an Intent, which parseWritingResults or parseReadingResults turns into one
 * final PluginResult. A successful confirm write also asks the GATT client to refresh its cached
 * services.
 */
package com.obnovan.BLEPlugin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Beacon_Config extends BaseSensor {
    static final String LOG_TAG = "Sensor Beacon Config";

    public static String getServiceUUID() {
        return "00f54600-536d-6172-7469-666965720000";
    }

    public String getServiceName() {
        return "Beacon Config";
    }

    /**
     * Registers the short names that every method below resolves through
     * retrieveCharacteristicbyName; the parse methods compare incoming UUID strings against these
     * same values.
     */
    public Beacon_Config(Context mContext, BluetoothGatt mGatt) {
        super(mContext, mGatt);
        this.characteristics.put("majorID", "00f54601-536d-6172-7469-666965720000");
        this.characteristics.put("minorID", "00f54602-536d-6172-7469-666965720000");
        this.characteristics.put("UUID", "00f54603-536d-6172-7469-666965720000");
        this.characteristics.put("confirm", "00f54604-536d-6172-7469-666965720000");
    }

    /**
     * Writes the beacon UUID from argument index 1, converted by stringToUUID. It returns true
     * once the write is started, not when it completes; the final result is delivered through
     * parseWritingResults. On a conflict or a missing characteristic it sends an error with
     * keepCallback false, which ends that callback, and returns false.
     */
    public boolean setUUID(Command command) {
        Log.i(LOG_TAG, "set beacon UUID: " + command.callbackContext);
        // The lookup happens before the conflict check, but its result is only used once no
        // conflict is reported.
        BluetoothGattCharacteristic characteristic = retrieveCharacteristicbyName("UUID");
        if (!checkConflict(command.callbackContext)) {
            if (characteristic != null) {
                // The callback is registered only after checkConflict passes, so a rejected
                // request never registers its callback.
                setCallbackContext("UUID", command.callbackContext);
                // optString yields an empty string rather than null when index 1 is missing or
                // holds null.
                String uuid = command.arguments.optString(1);
                write(characteristic, stringToUUID(uuid));
                return true;
            }
            // Reached when the service has no characteristic under the "UUID" name.
            Log.i(LOG_TAG, "Operation Failed - Didn't Find Selected Sensor: " + command.callbackContext);
            PluginResult result = new PluginResult(Status.ERROR, "Operation Failed - Didn't Find Selected Sensor");
            result.setKeepCallback(false);
            command.callbackContext.sendPluginResult(result);
            return false;
        }
        // Reached when checkConflict reports a clash; this method registered no callback, so this
        // error is the only result the caller gets.
        PluginResult result = new PluginResult(Status.ERROR, "Operation Failed - Current Operation Conflicts with an Operation Ongoing");
        result.setKeepCallback(false);
        command.callbackContext.sendPluginResult(result);
        return false;
    }

    /**
     * Writes the major ID as two bytes, high byte first, with the same conflict and lookup
     * handling as setUUID.
     */
    public boolean setMajorID(Command command) {
        Log.i(LOG_TAG, "set beacon majorID: " + command.callbackContext);
        BluetoothGattCharacteristic characteristic = retrieveCharacteristicbyName("majorID");
        if (!checkConflict(command.callbackContext)) {
            if (characteristic != null) {
                setCallbackContext("majorID", command.callbackContext);
                String majorID = command.arguments.optString(1);
                // The value is parsed twice and then split, so 513 (0x0201) becomes {0x02, 0x01}.
                // Only the low 16 bits survive: 70000 (0x11170) is sent as {0x11, 0x70} and reads
                // back as 4464. A missing or non-numeric argument makes Integer.parseInt throw
                // NumberFormatException out of this method after the callback is registered and
                // before any result is sent.
                write(characteristic, new byte[]{(byte) (Integer.parseInt(majorID) >> 8), (byte) Integer.parseInt(majorID)});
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

    /**
     * Uses the same two-byte, high-byte-first encoding as setMajorID, written to the minor ID
     * characteristic. Negative input keeps its two's-complement low bytes, so -1 is sent as {0xFF,
     * 0xFF} and reads back as 65535.
     */
    public boolean setMinorID(Command command) {
        Log.i(LOG_TAG, "set beacon minorID: " + command.callbackContext);
        BluetoothGattCharacteristic characteristic = retrieveCharacteristicbyName("minorID");
        if (!checkConflict(command.callbackContext)) {
            if (characteristic != null) {
                setCallbackContext("minorID", command.callbackContext);
                String minorID = command.arguments.optString(1);
                write(characteristic, new byte[]{(byte) (Integer.parseInt(minorID) >> 8), (byte) Integer.parseInt(minorID)});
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

    /**
     * Writes one byte to the confirm characteristic: 1 when argument index 1 parses as true,
     * otherwise -1, which goes out as 0xFF.
     */
    public boolean setConfirm(Command command) {
        byte config;
        Log.i(LOG_TAG, "set beacon confirm: " + command.callbackContext);
        BluetoothGattCharacteristic characteristic = retrieveCharacteristicbyName("confirm");
        if (!checkConflict(command.callbackContext)) {
            if (characteristic != null) {
                setCallbackContext("confirm", command.callbackContext);
                // Boolean.parseBoolean accepts "true" in any letter case. Anything else, including
                // a missing argument or "yes", counts as false and produces the -1 byte.
                boolean isconfirm = Boolean.parseBoolean(command.arguments.optString(1));
                if (isconfirm) {
                    config = 1;
                } else {
                    config = -1;
                }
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

    /**
     * Starts an asynchronous read of the UUID characteristic; parseReadingResults delivers the
     * value later, formatted by uuidToString.
     */
    public boolean getUUID(Command command) {
        Log.i(LOG_TAG, "get beacon UUID: " + command.callbackContext);
        BluetoothGattCharacteristic characteristic = retrieveCharacteristicbyName("UUID");
        if (!checkConflict(command.callbackContext)) {
            if (characteristic != null) {
                setCallbackContext("UUID", command.callbackContext);
                read(characteristic);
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

    /**
     * Reads the two-byte major ID; parseReadingResults rebuilds it as an unsigned 16-bit number.
     */
    public boolean getMajorID(Command command) {
        Log.i(LOG_TAG, "get beacon majorID: " + command.callbackContext);
        BluetoothGattCharacteristic characteristic = retrieveCharacteristicbyName("majorID");
        if (!checkConflict(command.callbackContext)) {
            if (characteristic != null) {
                setCallbackContext("majorID", command.callbackContext);
                read(characteristic);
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

    /**
     * Follows the same flow as getMajorID, for the minor ID characteristic.
     */
    public boolean getMinorID(Command command) {
        Log.i(LOG_TAG, "get beacon minorID: " + command.callbackContext);
        BluetoothGattCharacteristic characteristic = retrieveCharacteristicbyName("minorID");
        if (!checkConflict(command.callbackContext)) {
            if (characteristic != null) {
                setCallbackContext("minorID", command.callbackContext);
                read(characteristic);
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

    /**
     * Handles a write-completion Intent. The characteristic UUID extra selects which of the four
     * branches runs, and because the four UUIDs differ, at most one matches. Each branch looks up
     * a callback by that UUID and, if one is found, sends OK "Done" or an error and closes the
     * callback. An Intent for another characteristic, or one with no callback found, produces no
     * result.
     */
    public void parseWritingResults(Intent intent) {
        String characteristicUUID = intent.getStringExtra(SensorTag.EXTRA_UUID);
        Log.i(LOG_TAG, "set beacon: " + intent);
        if (characteristicUUID != null && characteristicUUID.equals(this.characteristics.get("UUID"))) {
            // A missing status extra defaults to GATT_SUCCESS, so such an Intent is reported as a
            // successful write.
            int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            CallbackContext callbackContext = getCallbackContext(characteristicUUID);
            if (callbackContext != null) {
                PluginResult result;
                // Any status other than GATT_SUCCESS is reported as an error, and the callback is
                // still closed.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "Writing Failed - Read UUID Error: " + intent);
                    result = new PluginResult(Status.ERROR, "Writing Failed - Writing UUID Error");
                } else {
                    Log.i(LOG_TAG, "Done");
                    result = new PluginResult(Status.OK, "Done");
                }
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        }
        // Each branch repeats the same status handling; only the log and error texts differ.
        if (characteristicUUID != null && characteristicUUID.equals(this.characteristics.get("majorID"))) {
            int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            CallbackContext callbackContext = getCallbackContext(characteristicUUID);
            if (callbackContext != null) {
                PluginResult result;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "Writing Failed - Read MajorID Error: " + intent);
                    result = new PluginResult(Status.ERROR, "Writing Failed - Writing MajorID Error");
                } else {
                    Log.i(LOG_TAG, "Done");
                    result = new PluginResult(Status.OK, "Done");
                }
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        }
        if (characteristicUUID != null && characteristicUUID.equals(this.characteristics.get("minorID"))) {
            int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            CallbackContext callbackContext = getCallbackContext(characteristicUUID);
            if (callbackContext != null) {
                PluginResult result;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "Writing Failed - Read MinorID Error: " + intent);
                    result = new PluginResult(Status.ERROR, "Writing Failed - Writing MinorID Error");
                } else {
                    Log.i(LOG_TAG, "Done");
                    result = new PluginResult(Status.OK, "Done");
                }
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        }
        if (characteristicUUID != null && characteristicUUID.equals(this.characteristics.get("confirm"))) {
            int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            CallbackContext callbackContext = getCallbackContext(characteristicUUID);
            if (callbackContext != null) {
                PluginResult result;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "Writing Failed - Read Confirm Error: " + intent);
                    result = new PluginResult(Status.ERROR, "Writing Failed - Writing Confirm Error");
                } else {
                    Log.i(LOG_TAG, "Done");
                    result = new PluginResult(Status.OK, "Done");
                    // Refreshes the GATT client's cached services only after a successful confirm
                    // write. The result goes to the caller whether or not the refresh worked.
                    refreshDeviceCache(bleGatt);
                }
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        }
    }

    /**
     * Handles a read-completion Intent for the UUID, major ID or minor ID and sends one final
     * result. The result is a JSONArray holding a single object with "Name" and the decoded value.
     * There is no confirm branch, so a read of confirm sends nothing.
     */
    public void parseReadingResults(Intent intent) {
        String characteristicUUID = intent.getStringExtra(SensorTag.EXTRA_UUID);
        if (characteristicUUID != null && characteristicUUID.equals(this.characteristics.get("UUID"))) {
            int status;
            status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            CallbackContext callbackContext = getCallbackContext(characteristicUUID);
            if (callbackContext != null) {
                PluginResult result;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "Reading Failed - Read UUID Error: " + intent);
                    result = new PluginResult(Status.ERROR, "Reading Failed - Read UUID Error");
                } else {
                    // Takes the raw bytes from the EXTRA_DATA extra and turns them into text with
                    // uuidToString.
                    byte[] data = intent.getByteArrayExtra(SensorTag.EXTRA_DATA);
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("Name", "Beacon");
                        jsonObject.put("UUID", uuidToString(data));
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                    result = new PluginResult(Status.OK, jsonArray);
                }
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        }
        if (characteristicUUID != null && characteristicUUID.equals(this.characteristics.get("majorID"))) {
            int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            CallbackContext callbackContext = getCallbackContext(characteristicUUID);
            if (callbackContext != null) {
                PluginResult result;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "Reading Failed - Read MajorID Error: " + intent);
                    result = new PluginResult(Status.ERROR, "Reading Failed - Read MajorID Error");
                } else {
                    byte[] data = intent.getByteArrayExtra(SensorTag.EXTRA_DATA);
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("Name", "Beacon");
                        // Masking each byte with 0xff stops sign extension before the bytes are
                        // combined: {0x02, 0x01} gives 513, and {0xFF, 0xFE} gives 65534 rather
                        // than a negative number. Only the first two bytes are read.
                        jsonObject.put("majorID", ((data[0] & 0xff) << 8) | (data[1] & 0xff));
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                    result = new PluginResult(Status.OK, jsonArray);
                }
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        }
        if (characteristicUUID != null && characteristicUUID.equals(this.characteristics.get("minorID"))) {
            int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            CallbackContext callbackContext = getCallbackContext(characteristicUUID);
            if (callbackContext != null) {
                PluginResult result;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "Reading Failed - Read MinorID Error: " + intent);
                    result = new PluginResult(Status.ERROR, "Reading Failed - Read MinorID Error");
                } else {
                    byte[] data = intent.getByteArrayExtra(SensorTag.EXTRA_DATA);
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("Name", "Beacon");
                        // Uses the same unsigned, high-byte-first decoding as the major ID branch.
                        jsonObject.put("minorID", ((data[0] & 0xff) << 8) | (data[1] & 0xff));
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                    result = new PluginResult(Status.OK, jsonArray);
                }
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        }
    }

    /**
     * Calls BluetoothGatt's refresh method through reflection because it is not in the SDK's
     * published API. If the method is absent, getMethod throws NoSuchMethodException; that, or any
     * failure of invoke, is caught and logged and gives false. Otherwise it returns the Boolean
     * that refresh reports.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "An Exception Occurred While Refreshing Device");
        }
        return false;
    }
}
