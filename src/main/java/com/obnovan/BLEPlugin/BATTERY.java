package com.obnovan.BLEPlugin;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sensor plugin class for The battery service of the Obnovan.
 */
class BATTERY extends BaseSensor {
    static final String LOG_TAG = "Sensor BATTERY";

    /**
     * Constructor.
     *
     * @param ctx the Cordova context
     * @param gatt the BLE GATT services
     */
    public BATTERY(Context ctx, BluetoothGatt gatt) {
        // Only data and notification are mapped; this service has no config or period entry.
        super(ctx, gatt);
		//Sensor Data Service
		characteristics.put("data", "00f58101-536d-6172-7469-666965720000");
		
		//Sensor Notification Service
		characteristics.put("notification", "00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Static, so it can be called without an instance; the data UUID extends this base.
     */
    public static String getServiceUUID() {
        return "00f58100-536d-6172-7469-666965720000";
    }

    public String getServiceName() {
        return "Battery";
    }

    /**
     * Enable the Battery sensor.
     *
     * @param slistener the callback context (e.g. to send back sensor data)
     * @return true if all sets were successful
     */
    public boolean enableSensor(final CallbackContext slistener) {
        // Unlike the force sensor, nothing is written here and no callback is registered. The
        // result is false only on a conflict, otherwise true.
        boolean success = true;
        Log.i(LOG_TAG, "enable Battery service: " + slistener);
        Log.i(LOG_TAG, "enable sensor: " + callbackContexts);		
		
		retrieveCharacteristicbyName("config");
		
		//check Conflict with other running operations.
		if(checkConflict(slistener)){
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Operation Failed - Current Operation Conflicts with an Operation Ongoing");
			result.setKeepCallback(false); //error: callback is discarded
			slistener.sendPluginResult(result); //error: sent back to JS
			success =false;
		}
        return success;
    }
	
    public void parseReadingResults (Intent intent) {		
			String callbackkey = intent.getStringExtra(SensorTag.EXTRA_UUID);
			// if we receive a broadcast for a service we are not an observer of, discard it.			
			if (callbackkey!=null && callbackkey.equals(characteristics.get("data"))){ 

				// A missing status extra defaults to GATT_SUCCESS, so such an intent is handled as
				// a good reading.
				int resultStatus = intent.getIntExtra(SensorTag.EXTRA_STATUS,BluetoothGatt.GATT_SUCCESS);
			
				// Looked up by the full data UUID; if no listener is registered, the broadcast is
				// dropped without a result.
				CallbackContext aCallbackContext = getCallbackContext(callbackkey);
				
				if(aCallbackContext!=null)
				{
					if (resultStatus != BluetoothGatt.GATT_SUCCESS){
						// something went wrong in the GATT layer
						Log.i(LOG_TAG, "Reading Failed - Read Sensor Error: " + intent);
						PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Reading Failed - Read Sensor Error");
						result.setKeepCallback(false); // error: this callback is no longer alive
						aCallbackContext.sendPluginResult(result); //error: the reading of the sensor went bad , send the error related to this operation					
					}
					else{
						byte[] dataBuffer = intent.getByteArrayExtra(SensorTag.EXTRA_DATA);
						JSONArray dataOut = new JSONArray();


						JSONObject  j = new JSONObject();					
						// Only the first payload byte becomes the level; any later bytes are
						// ignored.
						int m = unsignedByteToInt(dataBuffer[0]);						
						
						// If any put throws, dataOut stays empty and an OK result carrying [] is
						// still sent.
						try {
							j.put("Name", "Battery");
							j.put("level", m);
							dataOut.put(j);								
						} catch (JSONException e) {
							Log.e(LOG_TAG, e.getMessage(), e);
						}
					
						PluginResult reading_result = new PluginResult(PluginResult.Status.OK, dataOut);
						reading_result.setKeepCallback(true); // keep this callback alive for notifications or further operations					
						aCallbackContext.sendPluginResult(reading_result); //queue a successful result	
					}
				}
			}
		}
}
