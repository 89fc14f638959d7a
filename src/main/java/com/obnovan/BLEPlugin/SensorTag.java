/*
 * Manages one BLE device connection for a Cordova plugin. The constructor opens GATT with
 * mGattCallback. serviceDiscovery then fills serviceListPair with one sensor object per recognised
 * service and returns the list to JavaScript as a JSON array. Each command method looks up a
 * sensor, either by the service UUID in argument 1 or by a fixed class UUID, and delegates to it.
 * Only one GATT operation may be pending: busy blocks new commands, and a 10-second timer reports
 * failure to the last caller. Read, write and notification results go out as broadcast Intents, so
 * discovery must complete before any command method runs.
 */
package com.obnovan.BLEPlugin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorTag {

	/**
	 * Keyed by service UUID string. Services that match no known sensor class are stored with a
	 * null value. The map is null until checkGattServices runs and is null again after
	 * cleanupSensors.
	 */
	public HashMap<String, BaseSensor> serviceListPair;
	
	static final String LOG_TAG = "SensorTag";

	/**
	 * Owned by this object: created in the constructor and shared with every sensor object built
	 * during discovery.
	 */
	public BluetoothGatt bleGatt;
	
	private Context context;

	/**
	 * Cached at construction and stamped as EXTRA_ADDRESS on most broadcasts, so listeners can
	 * tell devices apart.
	 */
	public String bleAddress;

	public final static String ACTION_GATT_CONNECTED = "com.example.ble.sensortag.phonegap.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.ble.sensortag.phonegap.ACTION_GATT_DISCONNECTED";

	public final static String ACTION_DATA_READ = "com.example.ble.sensortag.phonegap.ACTION_DATA_READ";
	public final static String ACTION_DATA_WRITE = "com.example.ble.sensortag.phonegap.ACTION_DATA_WRITE";

	public static final String ACTION_NOTIFICATION_ENABLED = "com.example.ble.sensortag.phonegap.ACTION_NOTIFICATION_ENABLED";

	public final static String EXTRA_ADDRESS = "com.example.ble.sensortag.phonegap.EXTRA_ADDRESS";
	public final static String EXTRA_DATA = "com.example.ble.sensortag.phonegap.EXTRA_DATA";
	public final static String EXTRA_UUID = "com.example.ble.sensortag.phonegap.EXTRA_UUID";
	public final static String EXTRA_STATUS = "com.example.ble.sensortag.phonegap.EXTRA_STATUS";

	/**
	 * Holds only the most recently posted timeout runnable, because each timeout() call overwrites
	 * it; removeCallbacks in the GATT callbacks cancels just that one.
	 */
	private Runnable timeout;

	/**
	 * Receives the discovery result or discovery error; set only by serviceDiscovery.
	 */
	private CallbackContext serviceCallbackContext = null;
	/**
	 * Receives the timeout error, and is reassigned by every operation that arms a timer.
	 */
	private CallbackContext timeoutCallbackContext = null;

	/**
	 * A Handler built without a Looper argument uses the looper of the thread running the
	 * constructor, so timeout runnables execute on that thread.
	 */
	private Handler mHandler=new Handler();
	/**
	 * Guards the single GATT operation in flight. Command methods set it before delegating and
	 * clear it again if the sensor refuses; the GATT callbacks clear it when the operation
	 * completes, and the timeout when it does not.
	 */
	private boolean busy=false;

	/**
	 * The connection is asynchronous. connectGatt returns at once with autoConnect false, and the
	 * outcome arrives later in onConnectionStateChange.
	 */
	public SensorTag(Context context, BluetoothDevice device) {

		this.context = context;
		
		// Request GATT connection
		bleGatt = device.connectGatt(context, false, mGattCallback);
		bleAddress = bleGatt.getDevice().getAddress();
	}
	/**
	 * Ignored while an operation is pending. When it does run, the result comes back through
	 * onConnectionStateChange as ACTION_GATT_DISCONNECTED.
	 */
	public void disconnect(){
		if(!busy)
			bleGatt.disconnect();
	}
	/**
	 * Sensors are closed before the GATT handle is released. While busy, nothing at all happens,
	 * so the caller must retry after the pending operation ends.
	 */
	public void close(){
		if(!busy){
			cleanupSensors();
			bleGatt.close();
		}
	}
	/**
	 * Closes every non-null sensor and then drops the map. After this, command methods find no
	 * sensors until a new discovery runs.
	 */
	public void cleanupSensors()
	{
		if (serviceListPair != null)
		{

			Iterator<String> keys = serviceListPair.keySet().iterator();
			while(keys.hasNext()) 
			{ 
				String service = keys.next(); 
				BaseSensor bs = serviceListPair.get(service);
				if(bs != null)
					bs.close();

			}
			serviceListPair = null;
		}
	}
	/**
	 * Returns false without side effects while busy; otherwise it returns what discoverServices
	 * returns. The timer is posted before the request, and the one callback is stored both for the
	 * result and for a timeout.
	 */
	public boolean serviceDiscovery(Command command){
		boolean ret = false;
		if(!busy){
			serviceCallbackContext = command.callbackContext;
			timeoutCallbackContext = command.callbackContext;
			timeout();
			ret = bleGatt.discoverServices();
		}
		return ret;
	}

	/**
	 * After 10000 ms, sends an ERROR "Action Timeout" to the last stored callback and releases
	 * busy, unless a completion callback removes it first.
	 */
	private void timeout(){
		// A new runnable is created on each call and stored in the timeout field before posting,
		// so the GATT callbacks can cancel it by reference.
		mHandler.postDelayed(timeout=new Runnable(){
			public void run(){
				PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Action Timeout");
				result.setKeepCallback(false);
				// Reads the field when the runnable fires, not when it was posted, so the error
				// goes to whichever command last set timeoutCallbackContext.
				timeoutCallbackContext.sendPluginResult(result);
				busy = false;
			}
		}, 10000);
	}
	// send data to any listener with a broadcast intent
	private void broadcastReadingUpdate(final String action,
			final BluetoothGattCharacteristic characteristic, final int status) {
		// Nothing is sent when the characteristic has no value. Otherwise the intent carries
		// address, UUID, the raw value bytes and the GATT status.
		final Intent intent = new Intent(action);

		String uuid = characteristic.getUuid().toString();
		byte[] value = characteristic.getValue();
		if (uuid != null && value != null) {
			intent.putExtra(EXTRA_ADDRESS, bleAddress);
			intent.putExtra(EXTRA_UUID, uuid);
			intent.putExtra(EXTRA_DATA, value);
			intent.putExtra(EXTRA_STATUS, status);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Used for connection events: it carries only the address, and nothing is sent when the
	 * address is null.
	 */
	private void broadcastUpdate(final String action, final String address) {
		
		final Intent intent = new Intent(action);

		if (address != null) {
			intent.putExtra(EXTRA_ADDRESS, address);
			context.sendBroadcast(intent);
		}

	}

	/**
	 * Always broadcasts, with the cached bleAddress and the status but no UUID.
	 */
	private void broadcastUpdate(final String action, final int status) {
		final Intent intent = new Intent(action);

		intent.putExtra(EXTRA_ADDRESS, bleAddress);
		intent.putExtra(EXTRA_STATUS, status);
		context.sendBroadcast(intent);

	}

	/**
	 * Like broadcastReadingUpdate but with no value bytes; used for write acknowledgements and
	 * descriptor writes.
	 */
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic, int status) {
		final Intent intent = new Intent(action);
		String uuid = characteristic.getUuid().toString();
		
		if (uuid != null) {
			intent.putExtra(EXTRA_ADDRESS, bleAddress);
			intent.putExtra(EXTRA_UUID, uuid);
			intent.putExtra(EXTRA_STATUS, status);
			context.sendBroadcast(intent);
		}
	}


	/*
	 * Section: Implementation of callback functions.
	 */
	/*
	 * Begin: BluetoothGattCallback (event callbacks)
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		/*
		 * onConnectionStateChange: called when the client connects or
		 * disconnects from the BLE server.
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Extract the address used to identify the BLE device:
			BluetoothDevice device = gatt.getDevice();
			// This local shadows the field and is read from the callback's gatt.
			String bleAddress = device.getAddress();

			// Is it a connect or a disconnect?
			// If connected, send a broadcast to any listener.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// A NullPointerException during the broadcast is printed and swallowed, so busy is
				// still cleared below.
				try {
					broadcastUpdate(ACTION_GATT_CONNECTED, bleAddress);
				} catch (NullPointerException nullpointer) {
					nullpointer.printStackTrace();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(LOG_TAG, "Disconnected from GATT server.");
				// If disconnected, send a broadcast to any listener.
				try {
					broadcastUpdate(ACTION_GATT_DISCONNECTED, bleAddress);
				} catch (NullPointerException nullpointer) {
					nullpointer.printStackTrace();
				}
			}
			// Any state change clears busy, including states other than connected and
			// disconnected.
			busy = false;
		}

		/*
		 * onServicesDiscovered: The event raised when the client has discovered
		 * the services on the BLE server.
		 */

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt,
				int status) {

			// The timeout is cancelled before the status is checked. A failed discovery sends an
			// error to serviceCallbackContext.
			if(mHandler!=null)
				mHandler.removeCallbacks(timeout);

			if (status == BluetoothGatt.GATT_SUCCESS) {

				// On success, checkGattServices builds the sensors and sends the OK reply itself.
				checkGattServices(bleGatt.getServices());

			} else {
				Log.w(LOG_TAG, "onServicesDiscovered received: " + status);
				PluginResult result = new PluginResult(PluginResult.Status.ERROR,
						"Discover Service Failed: status " + status);
				result.setKeepCallback(false);
				serviceCallbackContext.sendPluginResult(result);
			}

		}

		// Rebuilds the sensor map from scratch. For example, with two services where only one
		// matches TMP006, the map gets two keys (one value null) and the array sent to JavaScript
		// has one entry.
		private void checkGattServices(List<BluetoothGattService> gattServices) {
			BaseSensor sensor;
			// serviceListPair is a class variable in SensorTag
			cleanupSensors();
			JSONArray array = new JSONArray();
			serviceListPair = new HashMap<String, BaseSensor>();

			for (BluetoothGattService gattService : gattServices) {

				JSONObject obj = new JSONObject();
				
				String serviceUuid = gattService.getUuid().toString();

				// The map is new, so this finds a sensor only when the same UUID appeared earlier
				// in this list and was matched; such a repeat is skipped entirely.
				sensor = serviceListPair.get(serviceUuid);

				if (sensor == null) {

					// The checks are independent ifs, not else-ifs, so if two classes reported the
					// same UUID, the last matching one would win.
					try{
						if (serviceUuid.equals(KXTJ9.getServiceUUID())) {
							sensor = new KXTJ9(context, bleGatt);
						}
	
						if (serviceUuid.equals(TMP006.getServiceUUID())) {
							sensor = new TMP006(context, bleGatt);
						}
						if (serviceUuid.equals(SHT21.getServiceUUID())) {
							sensor = new SHT21(context, bleGatt);
						}
					
						if (serviceUuid.equals(MAG3110.getServiceUUID())) {
							sensor = new MAG3110(context, bleGatt);
						}
						if (serviceUuid.equals(T5400.getServiceUUID())) {
							sensor = new T5400(context, bleGatt);
						}
						if (serviceUuid.equals(IMU3000.getServiceUUID())) {
							sensor = new IMU3000(context, bleGatt);
						}
						if (serviceUuid.equals(BATTERY.getServiceUUID())) {
							sensor = new BATTERY(context, bleGatt);
						}
						if (serviceUuid.equals(A401.getServiceUUID())) {
							sensor = new A401(context, bleGatt);
						}
	
					if(serviceUuid.equals(VOC.getServiceUUID())){
						sensor = new VOC(context, bleGatt);
					}
					if(serviceUuid.equals(ISL29020.getServiceUUID())){
						sensor = new ISL29020(context, bleGatt);
					}
					
					if(serviceUuid.equals(MP33AB01.getServiceUUID())){
						sensor = new MP33AB01(context, bleGatt);
					}
					if(serviceUuid.equals(CM_BVC041000M_47N.getServiceUUID())){
						sensor = new CM_BVC041000M_47N(context, bleGatt);
					}
					if(serviceUuid.equals(Beacon_Config.getServiceUUID())){
						sensor = new Beacon_Config(context, bleGatt);
					}
						// Only recognised services reach JavaScript, as objects with "Service" and
						// "Uuid" keys.
						if(sensor != null){
						String name = sensor.getServiceName();
						obj.put("Service", name);
						obj.put("Uuid", serviceUuid);
						array.put(obj);
						}
						Log.i(LOG_TAG, "Serv UUID: " + serviceUuid);
						// Stored even when sensor is null, so the map's keys list every discovered
						// service.
						serviceListPair.put(serviceUuid, sensor);
					}catch(JSONException j){
						Log.e(LOG_TAG, j.getMessage(), j);
					}
				}

			}

			// Sent even when no service matched, in which case the array is empty. busy is cleared
			// only after the reply has been sent.
			PluginResult result = new PluginResult(PluginResult.Status.OK,
					array);
			result.setKeepCallback(false);
			serviceCallbackContext.sendPluginResult(result);
			busy = false;
		}

		/*
		 * onCharacteristicRead: The event raised when the client has got the
		 * result for a read operation.
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			
			Log.i(LOG_TAG, "ACTION_DATA_READ "+status);
			// A failed read is not broadcast at all, yet it still releases busy and cancels the
			// timer below.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastReadingUpdate(ACTION_DATA_READ, characteristic, status);
			}
			busy = false;
			mHandler.removeCallbacks(timeout);
			Log.i(LOG_TAG, "sync ACTION_DATA_READ "+busy);
			

		}

		/*
		 * onCharacteristicChanged: The event raised when we receive a Bluetooth
		 * LE notification.
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			// Notifications are unsolicited. They report GATT_SUCCESS and do not touch
			// busy or the timeout.
			broadcastReadingUpdate(ACTION_DATA_READ, characteristic, BluetoothGatt.GATT_SUCCESS);

		};

		/*
		 * onCharacteristicWrite: The event raised when we receive a Bluetooth
		 * LE Write Acknowledgement.
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.i(LOG_TAG, "ACTION_DATA_WRITE "+status+" "+characteristic.getUuid());

			// Broadcast whatever the status is; listeners must check EXTRA_STATUS.
			broadcastUpdate(ACTION_DATA_WRITE, characteristic, status);
			busy = false;
			mHandler.removeCallbacks(timeout);
			Log.i(LOG_TAG, "sync ACTION_DATA_WRITE "+busy);

		};

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {

			Log.i(LOG_TAG, "ACTION_NOTIFICATION_ENABLED "+status+" "+descriptor);
			// Reported with the parent characteristic's UUID, for disabling as well as enabling,
			// since any descriptor write ends up here.
			broadcastUpdate(ACTION_NOTIFICATION_ENABLED,
					descriptor.getCharacteristic(), status);
			busy = false;
			mHandler.removeCallbacks(timeout);
			Log.i(LOG_TAG, "sync ACTION_NOTIFICATION_ENABLED "+busy);

		}

	};

	/**
	 * Template shared by the command methods below. It returns false when busy, when argument 1
	 * names no stored sensor, or when the sensor refuses, and in those cases busy ends false. On
	 * true, the reply comes later through a broadcast or the timeout. busy is set before
	 * delegating, so the lock is already held if a GATT callback fires.
	 */
	public boolean enableSensor(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync enableSensor "+busy);
		if(busy)
			ret = false;
		else{
			// Argument 1 is the service UUID string exactly as stored by checkGattServices;
			// argument 0 is not read here.
			String servUuid = command.arguments.optString(1);
			BaseSensor sensor = serviceListPair.get(servUuid);
			busy = true;
			if(sensor == null || !sensor.enableSensor(command.callbackContext)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}
		}
		return ret;
	}
	/**
	 * Same lock, lookup and timer pattern as enableSensor.
	 */
	public boolean disableSensor(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync disableSensor "+busy);
		if(busy)
			ret = false;
		else{
			String servUuid = command.arguments.optString(1);
			BaseSensor sensor = serviceListPair.get(servUuid);
			busy = true;
			if(sensor == null || !sensor.disableSensor(command.callbackContext)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}
		}
		return ret;
	}
	/**
	 * Completion arrives in onDescriptorWrite as ACTION_NOTIFICATION_ENABLED.
	 */
	public boolean enableNotification(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync enableNotification "+busy);
		if(busy)
			ret = false;
		else{
			String servUuid = command.arguments.optString(1);
			BaseSensor sensor = serviceListPair.get(servUuid);
			busy = true;
			if(sensor == null || !sensor.enableNotification(command.callbackContext)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}
		}
		return ret;
	}
	/**
	 * Also completes in onDescriptorWrite, which broadcasts ACTION_NOTIFICATION_ENABLED here as
	 * well.
	 */
	public boolean disableNotification(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync disableNotification "+busy);
		if(busy)
			ret = false;
		else{
			String servUuid = command.arguments.optString(1);
			BaseSensor sensor = serviceListPair.get(servUuid);
			busy = true;
			if(sensor == null || !sensor.disableNotification(command.callbackContext)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}
		}
		return ret;
	}
	/**
	 * The whole Command is passed on, so the sensor reads the period from its arguments.
	 */
	public boolean setPeriod(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync setPeriod "+busy);
		if(busy)
			ret = false;
		else{
			String servUuid = command.arguments.optString(1);
			BaseSensor sensor = serviceListPair.get(servUuid);
			busy = true;
			if(sensor == null || !sensor.setPeriod(command)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}
		}
		return ret;
	}
	/**
	 * A successful read completes in onCharacteristicRead; a failed one only releases the lock and
	 * is not broadcast.
	 */
	public boolean readCharacteristic(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync readCharacteristic "+busy);
		if(busy)
			ret = false;
		else{
			String servUuid = command.arguments.optString(1);
			BaseSensor sensor = serviceListPair.get(servUuid);
			busy = true;
			if(sensor == null || !sensor.readCharacteristic(command)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}

		}
		return ret;
	}
	/**
	 * Same pattern; the sensor receives only the callback context.
	 */
	public boolean readEnabledSensor(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync readEnabledSensor "+busy);
		if(busy)
			ret = false;
		else{
			String servUuid = command.arguments.optString(1);
			BaseSensor sensor = serviceListPair.get(servUuid);
			busy = true;
			if(sensor == null || !sensor.readEnabledSensor(command.callbackContext)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}
		}
		return ret ;
	}
	/**
	 * The sensor is found by KXTJ9's own service UUID, because argument 1 carries the mode, not a
	 * UUID.
	 */
	public boolean enableAccelerometerWithMode(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync enableAccelerometerWithMode "+busy);
		if(busy)
			ret = false;
		else{
			// The cast holds for any non-null value, because checkGattServices stores only a KXTJ9
			// under this key.
			KXTJ9 sensor = (KXTJ9)serviceListPair.get(KXTJ9.getServiceUUID());
			// A non-numeric argument 1 makes parseInt throw here, before busy is set.
			Integer.parseInt(command.arguments.optString(1));
			busy = true;
			if(sensor == null || !sensor.enableAccelerometerWithMode(command)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}

		}
		return ret ;
	}
	/**
	 * Looks up the fixed vibration service. For example, "3" passes the range check and is
	 * delegated, while "11" returns false with busy released.
	 */
	public boolean triggerVibration(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync triggerVibration "+busy);
		if(busy)
			ret = false;
		else{
			CM_BVC041000M_47N sensor = (CM_BVC041000M_47N)serviceListPair.get(CM_BVC041000M_47N.getServiceUUID());
			// Argument 1 is parsed as an int. Values above 10 are rejected, while negative values
			// pass this check. A non-numeric argument makes parseInt throw NumberFormatException
			// before busy is set.
			int times = Integer.parseInt(command.arguments.optString(1));
			busy = true;
			if(sensor == null ||  times > 10 || !sensor.triggerVibration(command)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}

		}
		return ret ;
	
	}
	/**
	 * This and the next six methods all address the Beacon_Config service by its fixed UUID; each
	 * one delegates the full Command.
	 */
	public boolean getUUID(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync getUUID "+busy);
		if(busy)
			ret = false;
		else{
			Beacon_Config sensor = (Beacon_Config)serviceListPair.get(Beacon_Config.getServiceUUID());
			busy = true;
			if(sensor == null ||  !sensor.getUUID(command)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}

		}
		return ret ;
	}
	/**
	 * Same Beacon_Config pattern; it starts a read of the major ID.
	 */
	public boolean getMajorID(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync getMajorID "+busy);
		if(busy)
			ret = false;
		else{
			Beacon_Config sensor = (Beacon_Config)serviceListPair.get(Beacon_Config.getServiceUUID());
			busy = true;
			if(sensor == null ||  !sensor.getMajorID(command)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}

		}
		return ret ;
	}
	/**
	 * Same Beacon_Config pattern; it starts a read of the minor ID.
	 */
	public boolean getMinorID(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync getMinorID "+busy);
		if(busy)
			ret = false;
		else{
			Beacon_Config sensor = (Beacon_Config)serviceListPair.get(Beacon_Config.getServiceUUID());
			busy = true;
			if(sensor == null ||  !sensor.getMinorID(command)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}

		}
		return ret ;
	}
	/**
	 * Argument 1 is passed unchecked; any validation is left to Beacon_Config.
	 */
	public boolean setUUID(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync setUUID "+busy);
		if(busy)
			ret = false;
		else{
			Beacon_Config sensor = (Beacon_Config)serviceListPair.get(Beacon_Config.getServiceUUID());
			busy = true;
			if(sensor == null ||  !sensor.setUUID(command)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}

		}
		return ret ;
	}
	/**
	 * Argument 1 must parse as an int before the lock is taken.
	 */
	public boolean setMajorID(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync setMajorID "+busy);
		if(busy)
			ret = false;
		else{
			Beacon_Config sensor = (Beacon_Config)serviceListPair.get(Beacon_Config.getServiceUUID());
			// A non-numeric argument 1 makes parseInt throw here, before busy is set.
			Integer.parseInt(command.arguments.optString(1));
			busy = true;
			if(sensor == null ||  !sensor.setMajorID(command)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}

		}
		return ret ;
	}
	/**
	 * Mirrors setMajorID for the minor ID.
	 */
	public boolean setMinorID(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync setMinorID "+busy);
		if(busy)
			ret = false;
		else{
			Beacon_Config sensor = (Beacon_Config)serviceListPair.get(Beacon_Config.getServiceUUID());
			// A non-numeric argument 1 makes parseInt throw here, before busy is set.
			Integer.parseInt(command.arguments.optString(1));
			busy = true;
			if(sensor == null ||  !sensor.setMinorID(command)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}

		}
		return ret ;
	}
	/**
	 * No argument check here; the lock and timeout follow the same pattern as the methods above.
	 */
	public boolean setConfirm(Command command){
		boolean ret = true;
		Log.i(LOG_TAG,"sync setConfirm "+busy);
		if(busy)
			ret = false;
		else{
			Beacon_Config sensor = (Beacon_Config)serviceListPair.get(Beacon_Config.getServiceUUID());
			busy = true;
			if(sensor == null ||  !sensor.setConfirm(command)){
				busy = false;
				ret = false;
			}else{
				timeoutCallbackContext = command.callbackContext;
				timeout();
			}

		}
		return ret ;
	
	}
}
