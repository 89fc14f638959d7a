/*
 * Checks that a new Page loads the asset index page and passes exec calls to the plugin, whose
 * last answer reports Bluetooth LE as ON, OFF or NOT SUPPORTED, or flags an invalid action.
 */
package com.obnovan.balanceapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsFromConfigXmlAndHandsPageCallsToThePlugin() throws Exception {
        StandInTag.blePhone();
        Page page = new Page();
        assertEquals("file:///android_asset/www/index.html", page.url);
        assertEquals("ON", page.last(page.exec("checkBleSupport")).value);
    }

    @Test
    public void bleSupportIsOffOrNotSupported() throws Exception {
        // blePhone has not been called yet, so the phone lacks the Bluetooth LE feature and the
        // check answers NOT SUPPORTED.
        Page phoneWithoutLe = new Page();
        assertEquals("NOT SUPPORTED", phoneWithoutLe.last(phoneWithoutLe.exec("checkBleSupport")).value);
        StandInTag.blePhone();
        // blePhone both adds the LE feature and enables the adapter, so the adapter is switched
        // off afterwards to reach OFF.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Page bluetoothOff = new Page();
        assertEquals("OFF", bluetoothOff.last(bluetoothOff.exec("checkBleSupport")).value);
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        Page page = new Page();
        // The answer's status is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), page.last(page.exec("fly")).status);
    }
}
