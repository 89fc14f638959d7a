/*
 * Android entry activity that starts Cordova and shows the app's web start page.
 */
package com.obnovan.balanceapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must run before loadUrl, because the base setup prepares the web view and fills
        // launchUrl.
        super.onCreate(savedInstanceState);

        // Set by <content src="index.html" /> in config.xml
        super.loadUrl(launchUrl);
    }
}
