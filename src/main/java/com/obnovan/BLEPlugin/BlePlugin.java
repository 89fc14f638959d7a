/*
 * Bridges a Cordova web view to Android Bluetooth LE: it runs timed scans, turns each
 * advertisement into a JSON description, and manages GATT connections to SensorTag objects keyed
 * by device address. execute dispatches on the action string, and most branches post their work to
 * the UI thread, where the scanning flag, the scan callback and both address maps are read and
 * written. During a scan, onLeScan hands each device to addBleDeviceList, which calls
 * createDeviceInfo, then deviceInfo, then parseScanRecord, and streams any match to the saved scan
 * callback until the posted timeout ends the scan. Connect and disconnect results are not sent by
 * execute; they arrive later through mReceiver when GATT broadcasts for that address are received.
 * initialize must run before execute, because it sets the context and the adapter that every
 * action uses.
 */
package com.obnovan.BLEPlugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for scanning and talking to Bluetooth LE sensor tags
 */
public class BlePlugin extends CordovaPlugin {
    // Debugging
    private static final String LOG_TAG = "BlePlugin";

    /**
     * Only the ERROR flag below reads this level; any value above 0 enables the Log.d lines in the
     * exception handlers.
     */
    public static int LOGLEVEL = 1;
    /**
     * Computed once, when the class is initialised, so assigning LOGLEVEL later at run time does
     * not change ERROR.
     */
    public static boolean ERROR = LOGLEVEL > 0;

    /**
     * The default of 10000 ms gives a 10 second scan. The value is static, so changeScanInterval
     * changes it for every instance, and it is only read when a scan posts its timeout. A scan
     * that is already running keeps the interval it started with.
     */
    private static long SCAN_INTERVAL = 10000; // SCAN period in Milli Seconds

    /**
     * Shared by checkBleSupport and disconnectDevice, so it holds whichever of the two ran last.
     * mReceiver sends "Disconnect" to it on every GATT disconnect broadcast when it is not null.
     */
    private CallbackContext stateCallbackContext;
    /**
     * Receives the streamed scan results from addBleDeviceList and the final scanEnded message.
     * scan sets it, and stopScan replaces it with its own callback.
     */
    private CallbackContext scanCallbackContext;

    /**
     * Each action string must match exactly what the JavaScript side passes to execute; a string
     * that matches no branch gets an INVALID_ACTION result.
     */
    private static final String SCAN = "scan";
    private static final String CHECK_BLE_SUPPORT = "checkBleSupport";

    public static final String STOP_SCAN = "stopScan";
    public static final String CONNECT_DEVICE = "connectDevice";
    public static final String DISCONNECT_DEVICE = "disconnectDevice";
    public static final String SERVICE_DISCOVERY = "serviceDiscovery";
    public static final String ENABLE_SENSOR = "enableSensor";
    public static final String ENABLE_ACCELEROMETER_WITH_MODE = "enableAccelerometerSensorWithMode";
    public static final String DISABLE_SENSOR = "disableSensor";
    public static final String READ_ENABLED_SENSOR = "readEnabledSensor";
    public static final String ENABLE_NOTIFICATION = "enableNotification";
    public static final String DISABLE_NOTIFICATION = "disableNotification";
    public static final String SET_PERIOD = "setPeriod";
    public static final String TRIGGER_VIBRATION = "triggerVibration";
    public static final String READ_CHARACTERISTIC = "readCharacteristic";

    /**
     * The beacon configuration actions below only check that the address has a SensorTag, then
     * hand the whole argument array to the matching SensorTag method.
     */
    public static final String SET_UUID = "setUUID";
    public static final String SET_MAJORID = "setMajorID";
    public static final String SET_MINORID = "setMinorID";
    public static final String SET_CONFIRM = "setConfirm";
    public static final String GET_UUID = "getUUID";
    public static final String GET_MAJORID = "getMajorID";
    public static final String GET_MINORID = "getMinorID";

    /**
     * The one action handled synchronously on the calling thread besides checkBleSupport and
     * unknown actions; it updates SCAN_INTERVAL.
     */
    public static final String CHANGE_SCAN_INTERVAL = "changeScanInterval";

    // Member fields
    private static BluetoothAdapter mBleAdapter;

    /**
     * Holds the scan timeout Runnable, so that stopScan and connectDevice can cancel it with
     * removeCallbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * Reassigned every time a scan starts. removeCallbacks with this reference cancels only the
     * timeout of the most recent scan.
     */
    private Runnable scanTimeout;
    /**
     * Filter for deviceInfo: "ALL" passes every device. Any other value must match the advertised
     * type with manufacturer F500, or match the device name. It stays null until the first scan
     * sets it.
     */
    private String deviceTypeTobeFound = null;

    /**
     * Only one scan may run at a time. scan sets this flag, and the timeout, stopScan and
     * connectDevice clear it.
     */
    private boolean scanning = false;
    private Context context;
    /**
     * A single public static flag for all devices: any GATT connect broadcast for a known address
     * sets it and any disconnect broadcast clears it, whichever device the broadcast is for.
     */
    public static boolean isConnected = false;

    /**
     * One-time guard: the receiver registrations and adapter lookup in initialize run only while
     * this is true.
     */
    private Boolean initBle = true;
    /**
     * Stays true unless initialize finds no adapter or no FEATURE_BLUETOOTH_LE. checkBleSupport
     * reads it, and no other action checks it.
     */
    private Boolean hasBleSupport = true;

    /**
     * Devices already seen in the current scan. A new list is made at each scan start, so a device
     * reported in an earlier scan is reported again.
     */
    private ArrayList<BluetoothDevice> foundBleDevices;

    /**
     * Connect callbacks by device address. Entries are added by connectDevice and removed only
     * when creating the SensorTag throws; mReceiver uses them to report "Connected" and
     * "Disconnect".
     */
    private HashMap<String, CallbackContext> connectionCallbackContexts = new HashMap<String, CallbackContext>();
    /**
     * Live SensorTag instances by device address. Every per-device action looks its device up
     * here, and a GATT disconnect broadcast closes and removes the entry.
     */
    private HashMap<String, SensorTag> connectedSensorTags = new HashMap<String, SensorTag>();



    /**
     * Registers mReceiver and looks up the adapter once; super.initialize is also inside the
     * guard, so a second call does nothing at all.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        if (initBle == true) {
            super.initialize(cordova, webView);

            // The base context is used to register and later unregister mReceiver and is passed
            // into every SensorTag, so onDestroy must unregister on this same context.
            context = this.cordova.getActivity().getBaseContext();

            // Let's create a new Instance/Singleton of the Bluetooth Adapter
            mBleAdapter = BluetoothAdapter.getDefaultAdapter();

            // getDefaultAdapter returns null when the hardware has no Bluetooth; the flag then
            // keeps checkBleSupport from calling isEnabled on a null adapter.
            if (mBleAdapter == null) {
                // device does not support Bluetooth Low Energy
                hasBleSupport = false;
            }
            // An adapter can exist without LE support, so the package feature check is needed as
            // well; either failing check sets hasBleSupport to false.
            if (!context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                hasBleSupport = false;
            }

            // Listen to connectivity changes
            IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            // The connectivity broadcasts reach mReceiver too, but onReceive has no branch for
            // them and only logs them as an unknown action.
            context.registerReceiver(mReceiver, filter);

            // register Receiver for GATT update
            IntentFilter filter2 = new IntentFilter(
                    SensorTag.ACTION_GATT_CONNECTED);
            // The same receiver is registered under three filters. Each GATT connected or
            // disconnected broadcast carries the device address that onReceive uses to find the
            // callback and SensorTag.
            context.registerReceiver(mReceiver, filter2);
            filter2 = new IntentFilter(SensorTag.ACTION_GATT_DISCONNECTED);
            context.registerReceiver(mReceiver, filter2);

            // Clearing the guard here means a later initialize call on this instance skips all of
            // the registration above.
            initBle = false;

        }

    }

    /**
     * Dispatches on the action name. Most branches post a Runnable to the UI thread and return at
     * once, so the JavaScript result arrives asynchronously through callbackContext or, for
     * connect and disconnect, through mReceiver.
     */
    @Override
    public boolean execute(final String action, final JSONArray args,
                           final CallbackContext callbackContext) {
        // A null callbackContext skips every action, and execute still returns true.
        if (callbackContext != null) {
            Log.d("CallBackID", "exec" + callbackContext.getCallbackId());

            // Check Bluetooth LE Support State
            if (CHECK_BLE_SUPPORT.equals(action)) {
                // hasBleSupport true implies mBleAdapter is non-null, since a null adapter clears
                // the flag in initialize. Supported devices answer "ON" or "OFF" from isEnabled.
                if (hasBleSupport == true) {
                    stateCallbackContext = callbackContext;

                    // Both outcomes use status OK; the JavaScript side tells them apart only by
                    // the message "ON", "OFF" or "NOT SUPPORTED".
                    PluginResult result = new org.apache.cordova.PluginResult(
                            org.apache.cordova.PluginResult.Status.OK,
                            mBleAdapter.isEnabled() ? "ON" : "OFF");
                    // Storing this callback in stateCallbackContext means that a later GATT
                    // disconnect broadcast also sends "Disconnect" to it, even though this result
                    // already ends the callback.
                    result.setKeepCallback(false);
                    stateCallbackContext.sendPluginResult(result);
                } else {
                    PluginResult result = new org.apache.cordova.PluginResult(
                            org.apache.cordova.PluginResult.Status.OK,
                            "NOT SUPPORTED");
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            }

            // Scan
            else if (SCAN.equals(action)) {
                // Runs on the UI thread, like onLeScan's hand-off, so the scan state and
                // foundBleDevices are changed on one thread.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A second scan while one is running is rejected in the else branch, so it
                        // cannot replace the callback or the timeout of the first.
                        if (scanning == false){
                            // A fresh list resets duplicate suppression, so every device is
                            // reported at most once per scan.
                            foundBleDevices = new ArrayList<BluetoothDevice>();
                            // An empty first argument means no filter and becomes "ALL". For
                            // example "C04E" keeps only F500 devices of that type, and "SensorX"
                            // keeps a device whose name, or MAC address when it has no name, is
                            // exactly that.
                            deviceTypeTobeFound = args.optString(0);
                            if (deviceTypeTobeFound.isEmpty()){deviceTypeTobeFound = "ALL";}
                            //Scan on progress flag, To prevent another scan overriding an ongoing scan
                            scanning = true;
                            scanCallbackContext = callbackContext;

                            try {
                                //Post a delayed Handler during startScan for future call of stopScan()
                                mHandler.postDelayed(
                                        scanTimeout = new Runnable() {
                                            @Override
                                            public void run() {
                                                scanning = false;
                                                mBleAdapter.stopLeScan(mLeScanCallback);
                                                // Sends the scanEnded message with keepCallback
                                                // false, which ends the scan callback on the
                                                // JavaScript side.
                                                createDeviceInfoWithEnd();
                                            }
                                        }, SCAN_INTERVAL);

                                // Scan results arrive through mLeScanCallback. The same callback
                                // object must be passed to stopLeScan to stop this scan.
                                mBleAdapter.startLeScan(mLeScanCallback);

                                // NO_RESULT with keepCallback true delivers nothing yet but keeps
                                // the JavaScript callback open for the device results streamed by
                                // addBleDeviceList.
                                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT); //No result will be delivered now
                                result.setKeepCallback(true);
                                scanCallbackContext.sendPluginResult(result);

                            } catch (Exception Ex) {
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": scan", "Got Exception: " + Ex.getMessage());
                                }
                                // An exception from posting or from startLeScan is reported as an
                                // ERROR result that closes the scan callback.
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Scan Failed - Exception: " + Ex.getMessage());
                                result.setKeepCallback(false);
                                scanCallbackContext.sendPluginResult(result);
                            }

                        }else{//Reject with error no duplicate scan
                            // The rejection goes to the new caller's callbackContext; the running
                            // scan keeps its own callback.
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Scan Failed - Scan is Ongoing Already");
                            result.setKeepCallback(false); //Callback
                            callbackContext.sendPluginResult(result);
                        }

                    }
                });

            }

            // Stop Scan
            else if (STOP_SCAN.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        // Removing the timeout before stopping means createDeviceInfoWithEnd does
                        // not run for this scan, so no scanEnded message is sent; the stopScan
                        // caller gets "Scan Stopped" instead.
                        if(scanning == true){
                            // From here on scanCallbackContext refers to the stopScan callback,
                            // not the scan callback.
                            scanCallbackContext = callbackContext;
                            mHandler.removeCallbacks(scanTimeout); //Stop the Delayed Handler
                            mBleAdapter.stopLeScan(mLeScanCallback); //Stop scanning
                            result = new PluginResult(
                                    org.apache.cordova.PluginResult.Status.OK,
                                    "Scan Stopped");
                        }else{ //Resolve no scan ongoing
                            // Calling stopScan with no scan running is not an error; it resolves
                            // with "No Scan Ongoing".
                            result = new PluginResult(
                                    org.apache.cordova.PluginResult.Status.OK,
                                    "No Scan Ongoing");
                        }
                        // Cleared in both branches, so the next scan action is accepted.
                        scanning = false; //Reset the scanning flag
                        result.setKeepCallback(false);
                        callbackContext.sendPluginResult(result);
                    }

                });

            }
            // Connect Device

            else if (CONNECT_DEVICE.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        // The first argument is the device address. It is used as the key in both
                        // maps and as the argument to getRemoteDevice.
                        String address = args.optString(0);


                        if (address != null) {
                            // The context is saved before the device is opened, because success is
                            // reported later by mReceiver: "Connected" with keepCallback true, and
                            // later "Disconnect" with keepCallback false on the same callback.
                            connectionCallbackContexts.put(address,
                                    callbackContext); // Save context for later
                            // use with connect
                            // callback
                            if (scanning == true){
                                // This code already runs on the UI thread, and
                                // Activity.runOnUiThread runs the Runnable at once when called
                                // from that thread, so stopLeScan runs before the timeout is
                                // removed.
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBleAdapter.stopLeScan(mLeScanCallback);
                                    }
                                });
                                mHandler.removeCallbacks(scanTimeout);
                            }
                            // Cleared even when no scan was running, so a new scan is allowed
                            // after a connect.
                            scanning = false;
                            try {
                                // getRemoteDevice throws IllegalArgumentException for an address
                                // that is not a valid Bluetooth address; that lands in the catch
                                // block below.
                                BluetoothDevice mBleDevice = mBleAdapter.getRemoteDevice(address);
                                // On success nothing is sent here. The new SensorTag is stored
                                // under the address, and a second connect for the same address
                                // replaces both the saved callback and the SensorTag.
                                SensorTag sensorTag = new SensorTag(context, mBleDevice);
                                connectedSensorTags.put(address, sensorTag);

                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": connectDevice",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                // The context was stored just above, so this sends the error to
                                // this call's callback and then drops the saved entry; mReceiver
                                // therefore never reports for this address.
                                if (connectionCallbackContexts
                                        .containsKey(address)) {
                                    result = new PluginResult( //Error Callback
                                            PluginResult.Status.ERROR,
                                            "Connect Device Failed: "
                                                    + address
                                                    + " - Exception: "
                                                    + Ex.getMessage());
                                    result.setKeepCallback(false);
                                    connectionCallbackContexts.get(address)
                                            .sendPluginResult(result);

                                    connectionCallbackContexts
                                            .remove(address); // Remove saved context
                                }
                            }

                        } else {
                            // Sent directly to the caller because nothing was stored in
                            // connectionCallbackContexts.
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Connect Device Failed: device Address is NULL"); //Error Callback
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });

            }

            // Disconnect Device
            else if (DISCONNECT_DEVICE.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);

                        // The guard requires a SensorTag in connectedSensorTags, so only an
                        // address that went through connectDevice and has not since been
                        // disconnected passes.
                        if (address != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            // Saved so that mReceiver can send "Disconnect" to this caller when
                            // the disconnect broadcast for the device arrives; no result is sent
                            // here on success.
                            stateCallbackContext = callbackContext;
                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // mReceiver closes the SensorTag and removes it from the map when
                                // the disconnect broadcast arrives, not this call.
                                sensorTag.disconnect();
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": disconnectDevice",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                // Only a synchronous exception from disconnect is reported here.
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Disconnect Device Failed: "
                                                + address
                                                + " - Exception: "
                                                + Ex.getMessage()); // Callback to JS
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);

                            }

                        } else {
                            // Also reached for a non-empty address that has no SensorTag in
                            // connectedSensorTags, with the same message.
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Disconnect Device Failed: device Address is NULL");//Error Callback
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }

                });

            }

            // Service Discovery
            else if (SERVICE_DISCOVERY.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        // Every per-device action below follows this pattern: look up the
                        // SensorTag by the address in args[0] and pass a Command built from all
                        // the args plus this callback.
                        String address = args.optString(0);
                        if (address != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // On success nothing is sent here; the Command carries
                                // callbackContext into serviceDiscovery, and only synchronous
                                // exceptions produce the error below.
                                sensorTag.serviceDiscovery(new Command(args, callbackContext));
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": serviceDiscovery",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Discover Service Failed: "
                                                + address
                                                + " - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }
                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Discover Service Failed: device Address is NULL");//Error Callback
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    }
                });
            }

            // Enable Sensor
            else if (ENABLE_SENSOR.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        final String uuid = args.optString(1);
                        // The sensor actions also read args[1] and quote it in the error message;
                        // the full args go to enableSensor inside the Command.
                        if (address != null && uuid != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                sensorTag.enableSensor(new Command(args, callbackContext));

                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": enableSensor",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Enable Sensor Failed: "
                                                + uuid
                                                + " - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Enable Sensor Failed: device Address or service UUID is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // Enable Accelerometer with Mode
            else if (ENABLE_ACCELEROMETER_WITH_MODE.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);

                        if (address != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // Unlike enableSensor, this action checks only the address; all
                                // further arguments reach the SensorTag only through the Command.
                                sensorTag.enableAccelerometerWithMode(new Command(args, callbackContext));

                            }catch(Exception Ex){
                                if (ERROR) {
                                    // The log tag reuses "enableSensor", so log lines from this
                                    // action and from enableSensor look the same.
                                    Log.d(LOG_TAG + ": enableSensor",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Enable Accelerometer Sensor Failed - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Enable Accelerometer Sensor Failed: device Address is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }
            // Disable Sensor
            else if (DISABLE_SENSOR.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        final String uuid = args.optString(1);
                        if (address != null && uuid != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // Same validation as enableSensor; args[1] appears in the error
                                // message text.
                                sensorTag.disableSensor(new Command(args, callbackContext));

                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": disableSensor",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Disable Sensor Failed: "
                                                + uuid
                                                + " - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Disable Sensor Failed: device Address or service UUID is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // Read Enabled Sensor
            else if (READ_ENABLED_SENSOR.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        final String uuid = args.optString(1);
                        if (address != null && uuid != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // The read result, if any, is delivered through the callback
                                // carried by the Command, not from this Runnable.
                                sensorTag.readEnabledSensor(new Command(args, callbackContext));

                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": readEnabledSensor",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Read Enabled Sensor Failed: "
                                                + uuid
                                                + " - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Read Enabled Sensor Failed: device Address or service UUID is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // enable Notification
            else if (ENABLE_NOTIFICATION.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        final String uuid = args.optString(1);
                        if (address != null && uuid != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // Any notification data is delivered through the callback inside
                                // the Command; this Runnable only reports synchronous exceptions.
                                sensorTag.enableNotification(new Command(args, callbackContext));

                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": enableNotification",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Enable Notification Failed: "
                                                + uuid
                                                + " - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Enable Notification Failed: device Address or service UUID is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // disable Notification
            else if (DISABLE_NOTIFICATION.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        final String uuid = args.optString(1);
                        if (address != null && uuid != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // Same pattern as enableNotification, calling disableNotification
                                // on the SensorTag.
                                sensorTag.disableNotification(new Command(args, callbackContext));

                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": disableNotification",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Disable Notification Failed: "
                                                + uuid
                                                + " - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Disable Notification Failed: device Address or service UUID is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // Set Period
            else if (SET_PERIOD.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        final String uuid = args.optString(1);
                        if (address != null && uuid != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already
                            try {
                                // args[2] must parse as a long, for example "1000". Values such as
                                // "1.5" or "" throw NumberFormatException, and the parsed value is
                                // discarded because setPeriod reads the args from the Command.
                                Long.valueOf(args.optString(2)); //Validate the period
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": setPeriod",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,
                                        "Set Period Failed: period is not a number"); //Error Callback
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                                // The return ends this Runnable after the error is sent, so
                                // setPeriod is never called with a non-numeric period.
                                return;
                            }

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // Reached only after the period string has parsed, so a
                                // number-format failure and a SensorTag failure produce different
                                // messages.
                                sensorTag.setPeriod(new Command(args, callbackContext));
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": setPeriod",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Set Period Failed: "
                                                + uuid
                                                + " - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Set Period Failed: device Address or service UUID is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }
            // Trigger Vibration
            else if (TRIGGER_VIBRATION.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        if (address != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // Trigger vibration needs only the address check; any other
                                // parameters are read from the Command's args by the SensorTag.
                                sensorTag.triggerVibration(new Command(args, callbackContext));
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": triggerVibration",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Trigger Vibration Failed - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Trigger Vibration Failed: device Address is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // Read Characteristic
            else if (READ_CHARACTERISTIC.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        if (address != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // Same shape as triggerVibration; errors in the catch block quote
                                // only the exception message.
                                sensorTag.readCharacteristic(new Command(args, callbackContext));
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": readCharacteristic",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Read Characteristic Failed - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Read Characteristic Failed: device Address is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // Set UUID
            else if (SET_UUID.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        if (address != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // The beacon setters and getters from here on differ only in the
                                // SensorTag method called and in the text of their error messages.
                                sensorTag.setUUID(new Command(args, callbackContext));
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": setUUID",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Set UUID Failed - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Set UUID Failed: device Address is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // Set MajorID
            else if (SET_MAJORID.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        if (address != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // Passes the Command to setMajorID; the reply, if any, depends on
                                // the SensorTag.
                                sensorTag.setMajorID(new Command(args, callbackContext));
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": setMajorID",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Set MajorID Failed - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Set MajorID Failed: device Address is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // Set MinorID
            else if (SET_MINORID.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        if (address != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // Passes the Command to setMinorID; the error branches mirror
                                // setMajorID.
                                sensorTag.setMinorID(new Command(args, callbackContext));
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": setMinorID",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Set MinorID Failed - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Set MinorID Failed: device Address is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // Set Confirm
            else if (SET_CONFIRM.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        if (address != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // Passes the Command to setConfirm on the SensorTag stored for the
                                // address.
                                sensorTag.setConfirm(new Command(args, callbackContext));
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": setConfirm",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Set Confirm Failed - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Set Confirm Failed: device Address is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // Get UUID
            else if (GET_UUID.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        if (address != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // The value read, if any, reaches JavaScript through the callback
                                // inside the Command, not from here.
                                sensorTag.getUUID(new Command(args, callbackContext));
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": getUUID",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Get UUID Failed - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Get UUID Failed: device Address is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // Get MajorID
            else if (GET_MAJORID.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        if (address != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // Same pattern as getUUID, for the major ID.
                                sensorTag.getMajorID(new Command(args, callbackContext));
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": getMajorID",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Get MajorID Failed - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Get MajorID Failed: device Address is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // Get MinorID
            else if (GET_MINORID.equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PluginResult result;
                        String address = args.optString(0);
                        if (address != null && connectedSensorTags.containsKey(address)) { //If valid address from JS and that device exists already

                            try {
                                SensorTag sensorTag = connectedSensorTags.get(address);
                                // Same pattern as getUUID, for the minor ID.
                                sensorTag.getMinorID(new Command(args, callbackContext));
                            }catch(Exception Ex){
                                if (ERROR) {
                                    Log.d(LOG_TAG + ": getMinorID",
                                            "Got Exception: " + Ex.getMessage());
                                }
                                result = new PluginResult(PluginResult.Status.ERROR,//Error Callback
                                        "Get MinorID Failed - Exception: "
                                                + Ex.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }

                        } else {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR,
                                    "Get MinorID Failed: device Address is NULL");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);

                        }

                    }
                });
            }

            // Change Scan Interval
            else if (CHANGE_SCAN_INTERVAL.equals(action)) {
                // Runs on the calling thread rather than the UI thread and only stores the new
                // value; a running scan keeps its posted timeout.
                try {
                    // The argument is a string of milliseconds: "5000" gives 5 second scans from
                    // the next scan on. Any text Long.valueOf cannot parse lands in the catch
                    // block.
                    SCAN_INTERVAL = Long.valueOf(args.optString(0));
                    PluginResult result = new PluginResult(
                            PluginResult.Status.OK);
                    result.setKeepCallback(false); //Callback
                    callbackContext.sendPluginResult(result);

                }catch(Exception Ex){
                    if (ERROR) {
                        Log.d(LOG_TAG + ": changeScanInterval",
                                "Got Exception: " + Ex.getMessage());
                    }
                    PluginResult result = new PluginResult(
                            PluginResult.Status.ERROR,
                            "Change Scan Interval Failed: interval is not a number"); //Error Callback
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }

            }

            // Unknown Action
            else {
                // Unknown actions get INVALID_ACTION through the callback, because execute returns
                // true in every case.
                PluginResult result = new PluginResult(
                        PluginResult.Status.INVALID_ACTION);
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);

            }
        }

        // Always true, so Cordova never raises its own invalid-action error; every outcome is
        // reported through the callback.
        return true;
    }

    /**
     * Builds the JSON description of one advertising device from the records parseScanRecord
     * returns, and applies the deviceTypeTobeFound filter; it returns null when the device is
     * filtered out or scanRecord is null.
     */
    public JSONObject deviceInfo(BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {

        String devType = null;
        String manufacturerName = null;
        JSONObject deviceDescription = null;
        // Filled from the count byte of a D1CE or C04E record. A byte is sign-extended into this
        // int, so 0xC8 becomes -56.
        int d1ceCount = 0;
        // "White" is the default. It is kept unless a C04E record carries one of the color bytes
        // mapped below.
        String uuid = null; String color = "White";
        int majorId = 0, minorId = 0;
        if (scanRecord != null) {
            // Records 0 and 1 always hold the manufacturer and type bytes; any further records
            // depend on the type.
            List<AdRecord> records = parseScanRecord(scanRecord);

            JSONObject dataValues = new JSONObject();

            for (int i = 0; i < records.size(); i++) {


                if (i == 0){
                    // Record 0 gives four uppercase hex digits, for example bytes 0xF5 0x00 give
                    // "F500". With fewer than two records these stay null.
                    manufacturerName = byteArrToHexUuid(records.get(i).data)
                            .toUpperCase();
                }
                if (i == 1){
                    devType = byteArrToHexUuid(records.get(i).data)
                        .toUpperCase();
                }
                // Records from index 2 are decoded according to the type in record 1; one scan
                // record yields several such records only for 3DAC.
                if (i > 1){
                    if (devType != null){
                        if (devType.equals("BEAC")) { //To get UUID and MajorID, MinorID of a Beacon
                            uuid = uuidToString(records.get(i).uuid);
                            // Big-endian 16-bit value: bytes 0x01, 0x02 give (1 << 8) | 2 = 258.
                            // The & 0xff stops a byte such as 0x80 from sign-extending to a
                            // negative int.
                            majorId = ((records.get(i).majorId[0] & 0xff) << 8) | (records.get(i).majorId[1] & 0xff);
                            minorId = ((records.get(i).minorId[0] & 0xff) << 8) | (records.get(i).minorId[1] & 0xff);
                        }
                        if (devType.equals("D1CE")) { //To get Count
                            d1ceCount = records.get(i).count;
                            Log.i(LOG_TAG, "test");
                        }
                        // A 3DAC record list has one record per accelerometer sample, each stored
                        // in dataValues as "data0", "data1" and so on.
                        if (devType.equals("3DAC")) { //To get motion values
                            JSONObject data = new JSONObject();

                            final float scale = 4.0f;
                            final float div = 256.0f;
                            int x = records.get(i).x;
                            int y = records.get(i).y;
                            int z = records.get(i).z;
                            // The formula 2.0 * x * 4 / 256 equals x / 32: x = 64 gives 2.0 and x
                            // = -128 gives -4.0. The signed byte range -128..127 therefore maps to
                            // -4.0 to 3.96875.
                            double xSpeed = 2.0 * x * scale / div;
                            double ySpeed = 2.0 * y * scale / div;
                            double zSpeed = 2.0 * z * scale / div;

                            try { //Send Motion Values
                                data.put("x", xSpeed);
                                data.put("y", ySpeed);
                                data.put("z", zSpeed);
                                // The key index is i - 2, so the first sample record, at list
                                // index 2, becomes "data0".
                                dataValues.put("data" + (i-2), data);
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, e.getMessage(), e);
                            }
                        }
                        // A C04E packet carries one sample plus a count and a color byte, so it
                        // gives "data0" plus the count and color fields.
                        if (devType.equals("C04E")) { //To get motion values, count and color
                            JSONObject data = new JSONObject();

                            final float scale = 4.0f;
                            final float div = 256.0f;

                            int x = records.get(i).x;
                            int y = records.get(i).y;
                            int z = records.get(i).z;
                            d1ceCount = records.get(i).count;

                            double xSpeed = 2.0 * x * scale / div;
                            double ySpeed = 2.0 * y * scale / div;
                            double zSpeed = 2.0 * z * scale / div;

                            // The color byte is signed, so 0xFF reads as -1 and gives "Red"; only
                            // -1 to -16 are mapped, and any other value keeps the current color.
                            if (records.get(i).color == -1) {
                                color = "Red";
                            }
                            if (records.get(i).color == -2) {
                                color = "Orange";
                            }
                            if (records.get(i).color == -3) {
                                color = "Yellow";
                            }
                            if (records.get(i).color == -4) {
                                color = "White";
                            }
                            if (records.get(i).color == -5) {
                                color = "Blue";
                            }
                            if (records.get(i).color == -6) {
                                color = "Green";
                            }
                            if (records.get(i).color == -7) {
                                color = "Purple";
                            }
                            if (records.get(i).color == -8) {
                                color = "Black";
                            }
                            if (records.get(i).color == -9) {
                                color = "Olive";
                            }
                            if (records.get(i).color == -10) {
                                color = "Gray";
                            }
                            if (records.get(i).color == -11) {
                                color = "Maroon";
                            }
                            if (records.get(i).color == -12) {
                                color = "Navy";
                            }
                            if (records.get(i).color == -13) {
                                color = "Teal";
                            }
                            if (records.get(i).color == -14) {
                                color = "Magenta";
                            }
                            if (records.get(i).color == -15) {
                                color = "Lime";
                            }
                            if (records.get(i).color == -16) {
                                color = "Cyan";
                            }
                            try { //Send Motion Values
                                data.put("x", xSpeed);
                                data.put("y", ySpeed);
                                data.put("z", zSpeed);
                                dataValues.put("data" + (i-2), data);
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, e.getMessage(), e);
                            }

                        }

                    }
                }

            }

            // The description is built whenever scanRecord is non-null, even when it had too few
            // bytes to yield any records.
            deviceDescription = new JSONObject();

            String macAddress = device.getAddress();
            String name = device.getName();

            // With no advertised name the MAC address is used, so the name-based filter below can
            // also match a device by its address.
            if (name == null) { //Assign macAddress to name if Name is not found.
                name = macAddress;
            }

            try {
                Log.i(LOG_TAG, "Hai: name: "+device.getName());
                deviceDescription.put("name", name);
                deviceDescription.put("manufacturerName", manufacturerName);
                deviceDescription.put("type", devType);
                deviceDescription.put("data", dataValues);
                deviceDescription.put("address", device.getAddress());
                // The numeric device class from the Bluetooth class of the device.
                deviceDescription.put("class", device.getBluetoothClass()
                        .getDeviceClass());
                deviceDescription.put("rssi", rssi);
                // uuid stays null and the IDs stay 0 unless a BEAC record was decoded.
                deviceDescription.put("count", d1ceCount);
                deviceDescription.put("color", color);
                deviceDescription.put("uuid", uuid);
                deviceDescription.put("majorId", majorId);
                deviceDescription.put("minorId", minorId);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage(), e);

            }
            // "ALL" returns every device. Otherwise a device passes if its type equals the
            // requested text and its manufacturer is F500, or if its name, or its address when
            // unnamed, equals the requested text.
            if (deviceTypeTobeFound.equals("ALL")){
                return deviceDescription;
            } else{
                if (devType.equals(deviceTypeTobeFound) && manufacturerName.equals("F500")){//For all BLE Devices with F500 manufacturerName
                    return deviceDescription;
                }

                //For BLE Devices with individual names
                if (name.equals(deviceTypeTobeFound)){
                    return deviceDescription;
                }
            }

        }

        // Null tells createDeviceInfo to skip the device, so addBleDeviceList sends nothing for
        // it.
        return null;

    }

    /**
     * Formats the first 16 bytes of a beacon UUID. A null input formats 16 zero bytes instead.
     */
    private String uuidToString( byte[] uuid ) {
        byte[] newUuid = new byte[16];

        if (uuid != null){
            for (int i = 0; i < newUuid.length; i++) {
                newUuid[i] = uuid[i];
            }

        }
        return byteArrToHexUuid(newUuid);
    }

    /**
     * Writes each byte as two lowercase hex digits, with hyphens after bytes 3, 5, 7 and 9.
     * Sixteen bytes give the 8-4-4-4-12 UUID form, and a two-byte array gives four digits with no
     * hyphen, for example 0x3D 0xAC gives "3dac".
     */
    public String byteArrToHexUuid(byte[] b) { //Return the formatted UUID
        int n;
        String uuidStr;
        String uuid = "";

        if (b != null) {
            for (n = 0; n < b.length; n++) {
                // The mask turns a negative byte into 0..255 first, so -1 becomes "ff" instead of
                // a sign-extended int.
                uuidStr = Integer.toHexString(0xff & b[n]);
                // A byte below 0x10, such as 0x0A, gives a single digit "a"; the padding makes it
                // "0a" so each byte always takes two characters.
                if (uuidStr.length() == 1) { // the uuidStr method may truncate
                    // total character of 0 to single
                    // character,therefore add 0 if
                    // single character is found.
                    uuid = uuid + "0" + uuidStr;
                } else {
                    uuid = uuid + uuidStr;
                }
                if (n==3 || n==5){
                 uuid += "-";
                }
                if (n==7 || n==9){
                    uuid += "-";
                }

            }
        }

        // A null input returns an empty string.
        return uuid;

    }

    /**
     * Splits a raw advertisement into AdRecords at fixed offsets: bytes 5-6 hold the manufacturer
     * and 7-8 the type, and the payload starts at byte 9. Byte 3 is read as the declared payload
     * length, and each type is decoded only when that length matches its expected value.
     */
    public List<AdRecord> parseScanRecord(byte[] scanRecord) {

        List<AdRecord> records = new ArrayList<AdRecord>();

        // Nine header bytes come before any payload, so a record of 9 bytes or fewer returns an
        // empty list.
        int index = 9; //Samples start after the first 9 bytes
        if (scanRecord.length > index){
            AdRecord adRecordManuName = new AdRecord();
            // Record 0 is always the manufacturer code and record 1 always the type; deviceInfo
            // relies on this order.
            adRecordManuName.data = Arrays.copyOfRange(scanRecord, 5, 7 );
            records.add(adRecordManuName);

            AdRecord adRecordType = new AdRecord();
            adRecordType.data = Arrays.copyOfRange(scanRecord, 7, 9);
            records.add(adRecordType);


            // byteArrToHexUuid returns lowercase hex, so the type comparisons here use lowercase
            // while deviceInfo compares the uppercased form.
            if (byteArrToHexUuid(adRecordType.data).equals("beac")){
                // to prevent access exception during chunk processing

                int lengthInPackage = scanRecord[3];
                int lengthOfRecord = scanRecord.length;
                int length = lengthInPackage;

                // The declared length from byte 3 is capped at the array length, so a header
                // claiming more than was received does not pass the exact-length test.
                if (lengthInPackage > lengthOfRecord) {
                    length = lengthOfRecord;
                }

                // Only a declared length of exactly 27 is decoded. The 16-byte UUID is taken from
                // bytes 9-24, the major ID from 25-26 and the minor ID from 27-28.
                if (length == 27) {
                    AdRecord adRecords = new AdRecord();
                    adRecords.data = Arrays.copyOfRange(scanRecord, 7, 9);

                    adRecords.uuid = Arrays.copyOfRange(scanRecord, 9, 25);
                    adRecords.majorId = Arrays.copyOfRange(scanRecord, 25, 27);
                    // Arrays.copyOfRange pads with zeros when its end index passes the array end,
                    // so a 27-byte array still yields a two-byte minor ID.
                    adRecords.minorId = Arrays.copyOfRange(scanRecord, 27, 29);
                    records.add(adRecords);
                }

            }

            if (byteArrToHexUuid(adRecordType.data).equals("d1ce")){
                // to prevent access exception during chunk processing

                int lengthInPackage = scanRecord[3];
                int lengthOfRecord = scanRecord.length;
                int length = lengthInPackage;

                if (lengthInPackage > lengthOfRecord) {
                    length = lengthOfRecord;
                }

                // A D1CE packet is decoded only when the declared length is exactly 7; its count
                // is the single byte at offset 9.
                if (length == 7) {
                    AdRecord adRecords = new AdRecord();
                    adRecords.data = Arrays.copyOfRange(scanRecord, 7, 9);
                    // The outer length check guarantees offset 9 exists.
                    adRecords.count = scanRecord[9];
                    records.add(adRecords);
                }


            }

            if (byteArrToHexUuid(adRecordType.data).equals("3dac")) {  //X, Y, Z only

                //To prevent access exception during chunk processing
                int lengthInPackage = scanRecord[3];
                int lengthOfRecord = scanRecord.length;
                int length = lengthInPackage;

                //ManufacturerData Packet [  manufacturerName(2 Hex) +  manufacturerPacketType(2 Hex) + manufacturerData (n samples) ]

                if (lengthInPackage > lengthOfRecord) {
                    length = lengthOfRecord;
                }
                // Five bytes of the declared length are not samples: for example a declared length
                // of 20 leaves 15 bytes, which is 5 samples of x, y and z.
                length = length - 5; //Exclude Net Length of 5 (Manufacturer name + Packet Type)
                int samples = length/3; //Calculate number of Samples
                // Also capped by the bytes actually present after offset 9: a 30-byte array holds
                // (30 - 9) / 3 = 7 samples. A declared length below 5 gives a zero or negative
                // count, and the loop then adds nothing.
                int availableSamples = (scanRecord.length - index) / 3;
                if (samples > availableSamples) {
                    samples = availableSamples;
                }

                for (int i = 0; i < samples; i++) { //Loop through samples
                    AdRecord adRecords = new AdRecord();
                    adRecords.data = Arrays.copyOfRange(scanRecord, 7, 9);
                    // Sample i starts at offset 9 + 3i, so the second sample reads bytes 12, 13
                    // and 14.
                    adRecords.x = scanRecord[i*3 + index];
                    adRecords.y = scanRecord[i*3 + index + 1];
                    adRecords.z = scanRecord[i*3 + index + 2];
                    records.add(adRecords);

                }

            }

            if (byteArrToHexUuid(adRecordType.data).equals("c04e")) {
                //ManufacturerData Packet [  manufacturerName(2 Hex) +  manufacturerPacketType(2 Hex)  + manufacturerData + sendCount + rainbowCount ]

                //To prevent access exception during chunk processing
                int lengthInPackage = scanRecord[3];
                int lengthOfRecord = scanRecord.length;
                int length = lengthInPackage;


                if (lengthInPackage > lengthOfRecord) {
                    length = lengthOfRecord;
                }


                // Only a declared length of exactly 11 with at least 14 bytes present is decoded.
                // The x, y, z, count and color bytes sit at offsets 9 to 13.
                if (length == 11 && scanRecord.length > 13) { //Only handle packets with this fixed length
                    AdRecord adRecords = new AdRecord();
                    adRecords.data = Arrays.copyOfRange(scanRecord, 7, 9);
                    adRecords.x = scanRecord[9];
                    adRecords.y = scanRecord[10];
                    adRecords.z = scanRecord[11];
                    adRecords.count = scanRecord[12];
                    adRecords.color = scanRecord[13];

                    records.add(adRecords);

                } //otherwise the packet is dropped

            }

        }





        // Types other than the four handled here return just the manufacturer and type records.
        return records;
    }

    // Differentiated by device
    public void addBleDeviceList(BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {

        // Called on the UI thread for each scan hit. A device is added to the seen list before
        // filtering, so a filtered-out device, or a later advertisement from one already reported,
        // is ignored for the rest of this scan.
        if (!foundBleDevices.contains(device)) {
            foundBleDevices.add(device);

            // Null means deviceInfo filtered the device out, and nothing is sent.
            JSONArray devInfos = createDeviceInfo(device, rssi, scanRecord);
            if (devInfos != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK,
                        devInfos);

                // keepCallback true keeps the scan callback open, so each matching device arrives
                // as its own result until scanEnded closes it.
                result.setKeepCallback(true); // Keep callback
                scanCallbackContext.sendPluginResult(result);

            }

        }

    }

    /**
     * Wraps the single description from deviceInfo in a one-element array, the shape the scan
     * callback receives; it returns null when deviceInfo does.
     */
    private JSONArray createDeviceInfo(BluetoothDevice device, int rssi,
                                       byte[] scanRecord) {
        JSONArray descriptions = new JSONArray();
        JSONObject devInfo = deviceInfo(device, rssi, scanRecord);
        if (devInfo != null) {
            descriptions.put(devInfo);
        } else {
            descriptions = null;
        }
        return descriptions;
    }

    /**
     * Sends the closing scan message, a one-element array holding {"scanEnded": "scan ended"}, to
     * the current scanCallbackContext. It runs only from the scan timeout.
     */
    private void createDeviceInfoWithEnd() { //Called when scan expired
        JSONArray descriptions = new JSONArray();
        JSONObject devInfo = new JSONObject();

        try {
            devInfo.put("scanEnded", "scan ended");
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        descriptions.put(devInfo);
        PluginResult result = new PluginResult(PluginResult.Status.OK,
                descriptions);

        // keepCallback false marks this as the last result, so the JavaScript scan callback is
        // released.
        result.setKeepCallback(false); // Callback
        scanCallbackContext.sendPluginResult(result);

    }

    /**
     * One decoded piece of an advertisement. Which fields are filled depends on the packet type,
     * and unused fields keep their defaults: null arrays and zero bytes.
     */
    public class AdRecord {
        /**
         * The two type bytes, except in record 0, where they are the manufacturer bytes.
         */
        byte[] data;
        /**
         * Set for BEAC packets only, together with majorId and minorId, each copied at a fixed
         * offset.
         */
        byte[] uuid;
        byte[] majorId;
        byte[] minorId;
        /**
         * Signed accelerometer bytes for 3DAC and C04E; deviceInfo scales each by 1/32.
         */
        byte x;
        byte y;
        byte z;
        /**
         * Count byte from D1CE or C04E packets.
         */
        byte  count;
        /**
         * Signed color code from C04E packets; deviceInfo maps -1 to -16 to color names.
         */
        byte color;
    }

    // GATT connection state
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Turns the GATT broadcasts into JavaScript results for the address they carry. Receivers
        // registered without a handler run on the main thread, the same thread that runs the
        // execute Runnables that change the maps.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The address extra is the key into both maps; a broadcast for an address with no
            // entries only updates isConnected.
            String address = intent
                    .getStringExtra(SensorTag.EXTRA_ADDRESS);
            String action = intent.getAction();
            Log.i(LOG_TAG, "Broadcast received (BlePlugin): " + action);


            if (SensorTag.ACTION_GATT_CONNECTED.equals(action)) {

                Log.i(LOG_TAG, "Device connected to GATT server");
                // Only a device connected through connectDevice has a saved context; other connect
                // broadcasts are logged and ignored.
                if (connectionCallbackContexts.containsKey(address)) {
                    isConnected = true;
                    PluginResult result = new PluginResult(
                            PluginResult.Status.OK, "Connected");
                    // keepCallback true keeps the connect callback open, so this same callback
                    // later receives "Disconnect".
                    result.setKeepCallback(true); //Callback
                    connectionCallbackContexts.get(address).sendPluginResult(result);
                }

            } else if (SensorTag.ACTION_GATT_DISCONNECTED
                    .equals(action)) {

                Log.i(LOG_TAG, "Device is not connected to GATT server");
                // Cleared on any disconnect broadcast, even for an address this plugin does not
                // track.
                isConnected = false;
                // The SensorTag is closed and removed here, so later per-device actions for this
                // address fail the map check until connectDevice runs again.
                if (connectedSensorTags.containsKey(address)) { //If device exists
                    //Close the SensorTag
                    connectedSensorTags.get(address).close();
                    connectedSensorTags.remove(address);
                }
                // keepCallback false on this result ends the connect callback, although its entry
                // stays in connectionCallbackContexts.
                if (connectionCallbackContexts.containsKey(address)) {
                    PluginResult result = new PluginResult(
                            PluginResult.Status.OK, "Disconnect");
                    result.setKeepCallback(false); //Callback
                    connectionCallbackContexts.get(address).sendPluginResult(result);
                }
                // Whatever context checkBleSupport or disconnectDevice last stored also receives
                // "Disconnect", on every disconnect broadcast.
                if (stateCallbackContext != null) { //disconnectDevice's callback
                    PluginResult result = new PluginResult(
                            PluginResult.Status.OK, "Disconnect");
                    result.setKeepCallback(false); //Callback
                    stateCallbackContext.sendPluginResult(result);
                }

            }

            else {
                // Connectivity broadcasts, which initialize also registered for, end up here.
                Log.w(LOG_TAG, "Unknown action: " + action);
            }

        }

    };

    //Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                // Called by the adapter for each advertisement received. The arguments are final
                // so the Runnable can capture them.
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {
                    // Hands off to the UI thread so that foundBleDevices and scanCallbackContext
                    // are used on the same thread as the scan actions.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addBleDeviceList(device, rssi, scanRecord);
                        }

                    });
                }
            };

    /**
     * Unregisters the receiver and closes every SensorTag still in the map before Cordova's own
     * cleanup.
     */
    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "Closing");

        // One unregisterReceiver call removes all three filter registrations made in initialize.
        context.unregisterReceiver(mReceiver);

        // Close sensor instances
        if (connectedSensorTags != null) {
            // Iterates the keys and closes each SensorTag that is non-null.
            Set<String> deviceAddresses = connectedSensorTags.keySet();
            Iterator<String> deviceAddressesIterator = deviceAddresses.iterator();
            while (deviceAddressesIterator.hasNext()) {
                String address = deviceAddressesIterator.next();
                SensorTag sensorTag = connectedSensorTags.get(address);
                if (sensorTag != null) {
                    sensorTag.close();
                }
            }
            // The map is set to null after closing, so no SensorTag can be reached from this
            // plugin afterwards.
            connectedSensorTags = null;
        }


        super.onDestroy();
    }


}
