/*
 * Base class for BLE sensor drivers behind a Cordova plugin. It turns plugin calls into GATT
 * reads, writes and notification toggles, and answers the JavaScript callback when the matching
 * broadcast arrives. Most requests look up a characteristic by a short name in the characteristics
 * map, park their CallbackContext under that name, and start the GATT operation. mReceiver is
 * registered in the constructor and removed by close; it filters broadcasts by device address and
 * routes them to the read, write or notification handler. Each handler maps the broadcast UUID
 * back to a name and takes the parked callback. Byte helpers decode little-endian 16-bit values
 * and convert between 16-byte arrays and UUID strings.
 */
package com.obnovan.BLEPlugin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Nothing in this class puts entries into characteristics, so every name lookup fails until
 * entries are added. Subclasses must implement getServiceName and may override checkConflict,
 * enableSensor and parseReadingResults.
 */
abstract class BaseSensor {

	private static final String LOG_TAG = "BaseSensor";
	
	/**
	 * These strings become the payload of ERROR plugin results, so JavaScript callers see them
	 * verbatim.
	 */
	protected static final String SENSOR_MISSING = "Operation Failed - Didn't Find Selected Sensor";
	protected static final String CONFLICT = "Operation Failed - Current Operation Conflicts with an Operation Ongoing";
	protected static final String READING_FAILED = "Reading Failed - Read Sensor Error";
	
	/**
	 * Pending callbacks keyed by characteristic name (config, data, period, notification). put
	 * replaces any earlier callback under the same name, so only the latest request for a name
	 * gets the reply.
	 */
	protected HashMap<String, CallbackContext> callbackContexts 	= new HashMap<String, CallbackContext>();
	/**
	 * Maps a short name to a UUID string. The notification entry holds a descriptor UUID, which is
	 * looked up on the data characteristic.
	 */
	protected HashMap<String, String> characteristics  		= new HashMap<String, String>();
	protected BluetoothGatt bleGatt 	= null;
	private Context context 			= null;
	/**
	 * Set before the descriptor write is confirmed; enableNotificationResults reads it to tell an
	 * enable from a disable and reverts it if the write fails.
	 */
	protected boolean notificationEnabled 			= false;
	
	public BaseSensor(Context context, BluetoothGatt gatt) {
    	bleGatt = gatt;
    	this.context = context;
    	
    	// One receiver is registered under three filters; close makes a single unregisterReceiver
    	// call, which removes all of them.
    	IntentFilter readingFilter = new IntentFilter(SensorTag.ACTION_DATA_READ);
    	context.registerReceiver(mReceiver, readingFilter);

    	readingFilter = new IntentFilter(SensorTag.ACTION_DATA_WRITE);
    	context.registerReceiver(mReceiver, readingFilter);
    	
    	readingFilter = new IntentFilter(SensorTag.ACTION_NOTIFICATION_ENABLED);
    	context.registerReceiver(mReceiver, readingFilter);
		
	}

	/**
	 * Always false here, so every request passes the conflict check unless a subclass overrides
	 * this.
	 */
	protected boolean checkConflict(CallbackContext callbackContext) {
    	return false;
    }

	public abstract String getServiceName();
    
	/**
	 * Replies OK at once with no GATT traffic; the callback is not kept, so JavaScript gets
	 * exactly one answer.
	 */
	public boolean enableSensor(CallbackContext callbackContext){
		Log.i(LOG_TAG, "enable sensor super: " + callbackContext);
		PluginResult result = new PluginResult(PluginResult.Status.OK, "Done");
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
        return true;
	}
	
    protected boolean disableSensor(CallbackContext callbackContext){
    	// The config characteristic is looked up first only to check that the sensor exists; it is
    	// looked up again before the write.
    	BluetoothGattCharacteristic ch = retrieveCharacteristicbyName("config");
    	Log.i(LOG_TAG, "disable sensor: " + callbackContexts);
    	boolean response = false;
    	if (!checkConflict(callbackContext)){
    		if (ch != null){
    			ch = retrieveCharacteristicbyName("data");
        		// Notifications are turned off locally only, with no descriptor write, so no
        		// notification broadcast answers this path.
        		if ((ch != null) && (notificationEnabled == true)){
 
        			bleGatt.setCharacteristicNotification(ch, false);
        			notificationEnabled = false;
        			// The return value is discarded. The call is made after notificationEnabled
        			// turns false, so getCallbackContext removes the stored data callback instead
        			// of keeping it.
        			getCallbackContext(characteristics.get("data"));    			
        		}

        		setCallbackContext("config", callbackContext);
        		ch = retrieveCharacteristicbyName("config");
        		byte[] byteval = new byte[1];
            	byteval[0]=0x00; 
            	// Writing 0x00 to config turns the sensor off. The reply reaches the callback
            	// later through parseWritingResults as a config write, not from this method.
            	write(ch, byteval);
            	response = true;
    		}
    		else{
    			Log.i(LOG_TAG, SENSOR_MISSING + ": " + callbackContext);
    			PluginResult result = new PluginResult(PluginResult.Status.ERROR, SENSOR_MISSING);
				result.setKeepCallback(false);
				callbackContext.sendPluginResult(result);
				response = false;
    		}
    	}
    	else{
    		PluginResult result = new PluginResult(PluginResult.Status.ERROR, CONFLICT);
			result.setKeepCallback(false);
			callbackContext.sendPluginResult(result);
			response = false;
    	}
    	
    	return response;
    }

    public boolean enableNotification(CallbackContext callbackContext){
    	Log.i(LOG_TAG, "enable notification: " + callbackContext);
    	boolean response = false;
    	
    	BluetoothGattCharacteristic ch = retrieveCharacteristicbyName("data");
    	if (!checkConflict(callbackContext)){
    		if (ch != null){
        		// The same callback goes under data, so notification values can reach it, and
        		// under notification, so enableNotificationResults can confirm the descriptor
        		// write.
        		setCallbackContext("data", callbackContext);
        		setCallbackContext("notification", callbackContext);
        		// The flag is set before the GATT calls so the result handler knows an enable was
        		// requested.
        		notificationEnabled = true;

        		bleGatt.setCharacteristicNotification(ch, true);

				// setCharacteristicNotification only changes local delivery; the peripheral starts
				// sending only after this descriptor write succeeds.
				UUID uuid = UUID.fromString(characteristics.get("notification"));
				BluetoothGattDescriptor descriptor = ch.getDescriptor(uuid);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

				bleGatt.writeDescriptor(descriptor);
            	response = true;
        	}
        	else  {
        		 PluginResult result =  new PluginResult(PluginResult.Status.ERROR, "Enable Notification Failed - No Sensor to Enable");
	             result.setKeepCallback(false);
	             callbackContext.sendPluginResult(result);
        	}
    		
    	}
    	else{
    		PluginResult result = new PluginResult(PluginResult.Status.ERROR, CONFLICT);
			result.setKeepCallback(false);
			callbackContext.sendPluginResult(result);
    	}
    		
    	
    	return response;
    }
    
    protected boolean disableNotification(CallbackContext callbackContext){
    	boolean response = false;
    	
    	// Without this guard a disable with notifications already off would send a descriptor
    	// write nobody expects.
    	if (notificationEnabled == true){
    		Log.i(LOG_TAG, "disable notification: " + callbackContext);
    		BluetoothGattCharacteristic ch = retrieveCharacteristicbyName("data");
        	if (!checkConflict(callbackContext)){
        		if (ch != null){
        			// The flag is cleared first, so when the result arrives
        			// enableNotificationResults treats it as a disable; on failure it sets the
        			// flag back to true.
        			notificationEnabled = false;
            		setCallbackContext("data", callbackContext);
            		setCallbackContext("notification", callbackContext);

            		bleGatt.setCharacteristicNotification(ch, false);

					UUID uuid = UUID.fromString(characteristics.get("notification"));
					BluetoothGattDescriptor descriptor = ch.getDescriptor(uuid);
					descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

					bleGatt.writeDescriptor(descriptor);
                	response = true;
                	
            	}
            	else  {
            		 PluginResult result =  new PluginResult(PluginResult.Status.ERROR, "Disable Notification Failed - No Sensor to Disable");
    	             result.setKeepCallback(false);
    	             callbackContext.sendPluginResult(result);
            	}
        	}
        	else{
        		PluginResult result = new PluginResult(PluginResult.Status.ERROR, CONFLICT);
    			result.setKeepCallback(false);
    			callbackContext.sendPluginResult(result);
        	}
    	}
    	else {
    		PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Disable Notification Failed - No Notification Enabled");
			result.setKeepCallback(false);
			callbackContext.sendPluginResult(result);
    	}
    	
    	
    	return response;
    }
    
    protected boolean setPeriod(Command command){
    	// The third argument must parse as an int, or parseInt throws NumberFormatException.
    	int period = Integer.parseInt(command.arguments.optString(2));
    	Log.i(LOG_TAG, "set sensor period: " + command.callbackContext);
    	
    	BluetoothGattCharacteristic ch = retrieveCharacteristicbyName("period");
    	boolean response = false;
    	if (!checkConflict(command.callbackContext)){
    		if (ch != null){
        		setCallbackContext("period", command.callbackContext);
            	byte[] byteval = new byte[1];
            	// Only the low 8 bits are written. For example 300 becomes 44, and 200 is sent as
            	// the byte 0xC8.
            	byteval[0]=(byte) period; 
            	write(ch, byteval);
            	response = true;

        	}
        	else {
        		 Log.i(LOG_TAG, SENSOR_MISSING + ": " + command.callbackContext);
        		 PluginResult result = new PluginResult(PluginResult.Status.ERROR, SENSOR_MISSING);
      			 result.setKeepCallback(false);
      			 command.callbackContext.sendPluginResult(result);
      			 response = false;
        		
        	}  
    		
    	}
    	else{
    		PluginResult result = new PluginResult(PluginResult.Status.ERROR, CONFLICT);
  			result.setKeepCallback(false);
  			command.callbackContext.sendPluginResult(result);
  			response = false;
    	}
    	
    	return response;
    }
    
    public boolean readCharacteristic(Command command){
    	// The third argument names the characteristic, such as data or config. The callback is
    	// stored under that name and read from it later.
    	String characteristicType = command.arguments.optString(2);
    	Log.i(LOG_TAG, "read characteristic: " + command.callbackContext);
    	
    	BluetoothGattCharacteristic ch = retrieveCharacteristicbyName(characteristicType);
    	boolean response = false;
    	if (!checkConflict(command.callbackContext)){
    		if (ch != null){
        		
        		setCallbackContext(characteristicType, command.callbackContext);
            	// Only starts the read. The value comes back through an ACTION_DATA_READ broadcast
            	// to parseReadingResults, which does nothing in this class.
            	read(ch);
            	response = true;
        

        	}
        	else {
        		 Log.i(LOG_TAG, SENSOR_MISSING + ": " + command.callbackContext);
        		 PluginResult result = new PluginResult(PluginResult.Status.ERROR, SENSOR_MISSING);
      			 result.setKeepCallback(false);
      			 command.callbackContext.sendPluginResult(result);
        		
        	}  
    		
    	}
    	else{
    		PluginResult result = new PluginResult(PluginResult.Status.ERROR, CONFLICT);
  			result.setKeepCallback(false);
  			command.callbackContext.sendPluginResult(result);
    	}
    	return response;
    }
    
    /**
     * Same as readCharacteristic with the name fixed to data. Because getCallbackContext keeps the
     * data callback while notifications are on, a read then shares the callback with notification
     * values.
     */
    protected boolean readEnabledSensor(CallbackContext callbackContext){
    	Log.i(LOG_TAG, "read sensor: " + callbackContext);
    	BluetoothGattCharacteristic ch = retrieveCharacteristicbyName("data");
    	boolean response = false;
    	if (!checkConflict(callbackContext)){
    		if (ch != null){
        		
        		setCallbackContext("data", callbackContext);
            	read(ch);
            	response = true;
        

        	}
        	else {
        		 Log.i(LOG_TAG, SENSOR_MISSING + ": " + callbackContext);
        		 PluginResult result = new PluginResult(PluginResult.Status.ERROR, SENSOR_MISSING);
      			 result.setKeepCallback(false);
      			 callbackContext.sendPluginResult(result);
        		
        	}  
    		
    	}
    	else{
    		PluginResult result = new PluginResult(PluginResult.Status.ERROR, CONFLICT);
  			result.setKeepCallback(false);
  			callbackContext.sendPluginResult(result);
    	}
    	
    	return response;
    }
    
    public void close() {
    	// Must be called once per instance; the receiver was registered once in the constructor,
    	// and unregistering again throws IllegalArgumentException.
    	context.unregisterReceiver(mReceiver);
    }
 
    /**
     * setValue must come before writeCharacteristic because the GATT write sends the
     * characteristic's current value. The boolean only says whether the write was started.
     */
    protected boolean write(BluetoothGattCharacteristic c, byte[] b) {
        c.setValue(b);
        return bleGatt.writeCharacteristic(c);
    }
    
    /**
     * Only config and period writes get an answer here; write broadcasts for other characteristics
     * are ignored, and their stored callbacks stay in place.
     */
    public void parseWritingResults(Intent intent){      
        String characteristicUUID = intent.getStringExtra(SensorTag.EXTRA_UUID);  

        if ((characteristicUUID.equals(characteristics.get("config"))) && (characteristicUUID != null)){
            // A missing status extra is treated as GATT_SUCCESS, so such a broadcast answers OK.
            int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
            // getCallbackContext removes the entry, so a second broadcast for the same write finds
            // null and sends nothing.
            CallbackContext temp = getCallbackContext(characteristicUUID);
            
            if (temp != null){
					
				PluginResult result;
				if (status!= BluetoothGatt.GATT_SUCCESS){
					Log.i(LOG_TAG, "Writing Failed - Writing Characteristic Error: " + intent);
					result =  new PluginResult(PluginResult.Status.ERROR, "Writing Failed - Writing Characteristic Error");
					
				}

				else{
					Log.i(LOG_TAG, "Done");
					result =  new PluginResult(PluginResult.Status.OK, "Done");
					
				}
                result.setKeepCallback(false);
				temp.sendPluginResult(result);
				
            }
            	
        }
        
        if ((characteristicUUID.equals(characteristics.get("period"))) && (characteristicUUID != null)){
			int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
			CallbackContext temp = getCallbackContext(characteristicUUID);
			

			
			if (temp != null){
				PluginResult result;
				if (status!= BluetoothGatt.GATT_SUCCESS){
					Log.i(LOG_TAG, "Writing Failed - Set Period Error: " + intent);
					result =  new PluginResult(PluginResult.Status.ERROR, "Writing Failed - Set Period Error");
					
				}

				else {
					Log.i(LOG_TAG, "Done");
					result =  new PluginResult(PluginResult.Status.OK, "Done");
					
				}
				
				result.setKeepCallback(false);
				temp.sendPluginResult(result);
    		
			}	
			
        }
        
        
    
    }
    
    protected boolean read(BluetoothGattCharacteristic c) {

        return bleGatt.readCharacteristic(c);
    	
    	 	
    }
    
    /**
     * Does nothing here, so read broadcasts get no answer unless a subclass overrides it.
     */
    public void parseReadingResults(Intent intent){
    	
    }

    public  void enableNotificationResults(Intent intent){
        String characteristicUUID = intent.getStringExtra(SensorTag.EXTRA_UUID);
        int status = intent.getIntExtra(SensorTag.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
        // Only descriptor results for the data characteristic count; the notification flag then
        // picks which outcome to report.
        if ((characteristicUUID.equals(characteristics.get("data"))) && (characteristicUUID != null)){
		    if (status!= BluetoothGatt.GATT_SUCCESS){
		    	CallbackContext temp = getCallbackContext(characteristics.get("notification"));
		    	if (temp != null){
		    		PluginResult result;
		    		// A false flag means a disable was in flight. On failure notifications are
		    		// still on, so the flag is restored and the callback kept for further data.
		    		if (notificationEnabled == false){
		    			notificationEnabled = true;
			    		Log.i(LOG_TAG, "Disable Notification Failed: " + intent);
			    		result = new PluginResult(PluginResult.Status.ERROR, "Disable Notification Failed");
			    		result.setKeepCallback(true);
			    	}
		    		else{
		    			// A failed enable clears the flag and releases the callback, since no
		    			// notifications will follow.
		    			notificationEnabled = false;
			    		Log.i(LOG_TAG, "Enable Notification Failed: " + intent);
			    		result = new PluginResult(PluginResult.Status.ERROR, "Enable Notification Failed");
			    		result.setKeepCallback(false);
		    		}
		    		temp.sendPluginResult(result);

		    	}
		    	
		    }
		    else{
		    	
    			if (notificationEnabled == false){
    				 Log.i(LOG_TAG, "Notification Disabled: " + intent);
    				CallbackContext temp = getCallbackContext(characteristics.get("notification"));
    				if (temp != null){
                		PluginResult result = new PluginResult(PluginResult.Status.OK, "Notification Disabled");
                    	result.setKeepCallback(false);
                    	temp.sendPluginResult(result);
                		}
    				
    				
    			}
    			else {
    				Log.i(LOG_TAG, "Notification Enabled: " + intent);
    				CallbackContext temp = getCallbackContext(characteristics.get("notification"));
	    			
    				if (temp != null){
                		PluginResult result = new PluginResult(PluginResult.Status.OK, "Notification Enabled");
                    	// Kept so the same callback keeps getting notification values after this
                    	// confirmation.
                    	result.setKeepCallback(true);
                    		temp.sendPluginResult(result);
                	}
                
    			}
		    	
		    }  
    	}
    }
    
    /**
     * Broadcasts are app-wide, so each sensor instance checks the device address and acts only on
     * its own device.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String gattAddress = intent.getStringExtra(SensorTag.EXTRA_ADDRESS);
        	
        	if (gattAddress.equals(bleGatt.getDevice().getAddress())){
	        	if (gattAddress != null){
	
	            	final String action = intent.getAction();
	
	            	if (SensorTag.ACTION_DATA_READ.equals(action)) {
	
	            		parseReadingResults(intent);
	
	                } 
	            	else if (SensorTag.ACTION_DATA_WRITE.equals(action)){
	            		parseWritingResults(intent);
	            		
	            	}
	        		else if (SensorTag.ACTION_NOTIFICATION_ENABLED.equals(action)){
	        			enableNotificationResults(intent);
	            		       		
	            	}
	
				}
		  	}
        	
        }
    };

    protected CallbackContext getCallbackContext(String uuid){

		// Turns a UUID back into a name. An unknown UUID gives a null key and a null result
		// without touching the map.
		String key = checkUuidType(uuid);
		
		CallbackContext response = null;
		
    	if (key != null){
    		response = callbackContexts.get(key);
    		// The data callback is kept while notifications are on
    		if (!((key.equals("data")) && (notificationEnabled == true)))
    			callbackContexts.remove(key);
    		
    	}
    	
    	return response;

    }

    /**
     * Returns the callback it replaced, or null if the key was empty.
     */
    protected CallbackContext setCallbackContext(String key, CallbackContext callback){
    	return callbackContexts.put(key, callback);
    }
    

    
    /**
     * Compares the lowercased stored UUID with UUID.toString, which is lowercase. An unknown name
     * returns null at the first characteristic, so the scan only runs when the name exists.
     */
    protected BluetoothGattCharacteristic retrieveCharacteristicbyName(String characteristicName){
    	List<BluetoothGattService> gattServices = bleGatt.getServices();

        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristic = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattChar : gattCharacteristic) {
            	String uuid = characteristics.get(characteristicName);
            	if (uuid != null) {
					if(uuid.toLowerCase().equals(gattChar.getUuid().toString())){
						return gattChar;
					}
				}
            	else return null;

            }

        }
        
        return null;
    }
 
    
    /**
     * Returns the first name whose UUID equals uuid. HashMap order is unspecified if two names
     * share a UUID.
     */
    private String getKey(HashMap<String,String> characteristics, String uuid) {
    	String key = null;
        for (Map.Entry<String, String> entry : characteristics.entrySet()){
        	if ((uuid.equals(entry.getValue())) && (uuid != null)) {
        		key = entry.getKey();
        		break;
        	}
        }
        
        return key;
    }
    
    /**
     * containsValue runs first so unknown UUIDs skip the scan in getKey.
     */
    public String checkUuidType(String uuid){
    	String response = null;
    	
    	if (characteristics.containsValue(uuid))
    		response = getKey(characteristics, uuid);
    	return response;
    	
    }
    
    /**
     * Little-endian signed 16-bit value. The low byte is masked to 0..255 and the high byte keeps
     * its sign, so {0x34, 0xFF} gives (-1 << 8) + 52 = -204. Needs offset + 1 inside the array.
     */
    protected Integer shortSignedAtOffset(byte[] c, int offset) {
		
    	Integer lowerByte = (int) c[offset] & 0xFF;
        Integer upperByte = (int) c[offset + 1]; // Note: interpret MSB as signed.

        return (upperByte << 8) + lowerByte;
    }
  
    /**
     * Both bytes are masked, so {0x34, 0xFF} gives 255 * 256 + 52 = 65332, in the range 0..65535.
     */
    protected Integer shortUnsignedAtOffset(byte[] c, int offset) {
        Integer lowerByte = (int) c[offset] & 0xFF;
        Integer upperByte = (int) c[offset+1] & 0xFF;

        return (upperByte << 8) + lowerByte;
    }
    
    protected Integer unsignedByteToInt(byte b) {
		return (int) b & 0xFF;
	}

	protected short unsignedByteToShort(byte b) {
		return (short) (b & 0xFF);
	}
    
    /**
     * Uses only the first 16 bytes; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    protected String uuidToString(byte[] bl){
    	byte[] temp =new byte[16];
        for (int w=0; w < temp.length; w++){
        	temp[w] = bl[w];
        }
    	
    	return byteArrToHexUuid(temp);

    }
    
    /**
     * Skips dashes and packs each following pair of hex digits into one byte, so "12" gives 1 * 16
     * + 2 = 18. The string must have hex digits in pairs, at most 32 of them.
     */
    protected byte[] stringToUUID(String s){
    	char[] chars = s.toCharArray();
    	byte[] bytes = new byte[16];
    	int n = 0;
    	for (int i=0; i< chars.length;i++){
    		if (chars[i] != '-'){
    			bytes[n] = (byte) (Character.digit(chars[i], 16) * 16 + Character.digit(chars[i+1], 16));
    			i++;
    			n++;
    			
    		}
    		
    	}
    	return bytes;
    }
    
    /**
     * Two lowercase hex digits per byte, with dashes after bytes 3, 5, 7 and 9, so 16 bytes
     * produce the 8-4-4-4-12 UUID layout.
     */
    protected String byteArrToHexUuid(byte[] b) {
        String ret = "";
        for (int n = 0; n < b.length; n++) {
            String hex = Integer.toHexString(b[n] & 0xff);
            if (hex.length() == 1) {
                ret += "0" + hex;
            } else {
                ret += hex;
            }
            if (n == 3 || n == 5) {
                ret += "-";
            } else if (n == 7 || n == 9) {
                ret += "-";
            }

        }
        return ret;
    }
    
}
