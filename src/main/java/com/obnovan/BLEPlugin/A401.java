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
 * Sensor plugin class for The Force sensor of the Obnovan.
 */
class A401 extends BaseSensor {
    static final String LOG_TAG = "Sensor A401";

    /**
     * Constructor.
     *
     * @param ctx the Cordova context
     * @param gatt the BLE GATT services
     */
    public A401(Context ctx, BluetoothGatt gatt) {
        // Maps each characteristic name to its UUID. The sensor's own UUIDs differ from the
        // service UUID only in the leading group (0401, 0402, 0403 under 0400). "notification" is
        // the standard Client Characteristic Configuration descriptor UUID.
        super(ctx, gatt);
		//Sensor Data Service
		characteristics.put("data", "00f50401-536d-6172-7469-666965720000");
		
		//Sensor Config Service
		characteristics.put("config", "00f50402-536d-6172-7469-666965720000");
		
		//Sensor Period Service
		characteristics.put("period", "00f50403-536d-6172-7469-666965720000");
		//Sensor Notification Service
		characteristics.put("notification", "00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Static, so it can be called without an instance; the characteristic UUIDs above extend this
     * base.
     */
    public static String getServiceUUID() {
        return "00f50400-536d-6172-7469-666965720000";
    }

    public String getServiceName() {
        return "Force";
    }

    /**
     * Enable the force sensor.
     *
     * @param slistener the callback context (e.g. to send back sensor data)
     * @return true if all sets were successful
     */
    public boolean enableSensor(final CallbackContext slistener) {
        boolean success = true;
        Log.i(LOG_TAG, "enable Force sensor: " + slistener);
        Log.i(LOG_TAG, "enable sensor: " + callbackContexts);		
		
		BluetoothGattCharacteristic config = retrieveCharacteristicbyName("config");
		
		//check Conflict with other running operations.
		if(checkConflict(slistener)){
			// A conflict ends the call before any callback is registered or anything is written,
			// and the caller gets false.
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Operation Failed - Current Operation Conflicts with an Operation Ongoing");
			result.setKeepCallback(false); //error: callback is discarded
			slistener.sendPluginResult(result); //error: sent back to JS
			success =false;
		}
		else{
		
        // Without a config characteristic nothing is written; the listener gets an error and is
        // released.
        if (config!=null)
        {
		// Register for the callback assigned
		setCallbackContext("config", slistener);
		
		// writing 0x0F to the SENSOR CONFIG characteristic will power on/enable the sensor			 			
		byte[] data = new byte[] { 0x0F};
		write(config,data);
		}
		else
		{
			Log.i(LOG_TAG, "Operation Failed - Didn't Find Selected Sensor: " + slistener);
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Operation Failed - Didn't Find Selected Sensor");
			result.setKeepCallback(false); //error: callback is discarded
			slistener.sendPluginResult(result); //error: sent back to JS
			success =false;			
		}
		}
        // True only means there was no conflict and config was found; the return value of write is
        // not checked here.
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
						
						// The four readings sit at byte offsets 0, 2, 4 and 6, each two bytes
						// after the previous one.
						int j1 = shortSignedAtOffset(dataBuffer, 0);
						int j2 = shortSignedAtOffset(dataBuffer, 2);
						int j3 = shortSignedAtOffset(dataBuffer, 4);
						int j4 = shortSignedAtOffset(dataBuffer, 6);
						
						// If any put throws, dataOut stays empty and an OK result carrying [] is
						// still sent.
						try {
							j.put("Name", "Force");
							j.put("J1", j1);
							j.put("J2", j2);
							j.put("J3", j3);
							j.put("J4", j4);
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
