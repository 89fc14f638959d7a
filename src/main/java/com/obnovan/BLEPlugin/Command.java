/*
 * Bundles the JSON arguments of a plugin call with the Cordova callback that receives its result.
 */
package com.obnovan.BLEPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class Command {
    public JSONArray arguments;
    public CallbackContext callbackContext;

    public Command(JSONArray array, CallbackContext callback) {
        this.arguments = array;
        this.callbackContext = callback;
    }
}
