/*
 * Runs the whole example session as one test method. Most calls go through the local call, which
 * prints the answers once they are collected. The scan and the notification stream are sent with
 * exec and printed only after the tag has advertised or notified, because their callbacks only get
 * those answers once the tag acts.
 */
package com.obnovan.balanceapp;

import static com.obnovan.balanceapp.Session.ADDRESS;
import static com.obnovan.balanceapp.Session.uuid;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: starts MainActivity under Robolectric beside the stand-in tag, plays a short
 * page session through the Cordova bridge and prints each call and what came back. Surefire runs
 * it only when asked: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Set at the start of pageSession, before any call uses it.
     */
    private Page page;

    private void print(String action, Object[] args, List<Page.Answer> answers) {
        System.out.println("-> " + action + " " + Arrays.toString(args));
        for (Page.Answer answer : answers) {
            System.out.println("   <- " + answer);
        }
    }

    /**
     * Returns the callback id so that connectDevice's open callback can be printed again at the
     * end.
     */
    private String call(String action, Object... args) throws Exception {
        String callbackId = page.exec(action, args);
        print(action, args, page.answers(callbackId));
        return callbackId;
    }

    @Test
    public void pageSession() throws Exception {
        Session session = new Session();
        page = session.page;
        System.out.println("MainActivity started, page loaded: " + page.url);
        call("checkBleSupport");

        // The scan's answers are printed once the tag has advertised. The scan is then stopped so
        // that it does not end by itself later in the session.
        String scan = page.exec("scan", "ALL");
        session.tag.advertise(-48);
        print("scan", new Object[]{"ALL"}, page.answers(scan));
        call("stopScan");

        String connection = call("connectDevice", ADDRESS);
        call("serviceDiscovery", ADDRESS);

        session.tag.set(uuid("4401"), 44, 1);
        call("enableSensor", ADDRESS, uuid("4400"));
        call("readEnabledSensor", ADDRESS, uuid("4400"));

        String stream = page.exec("enableNotification", ADDRESS, uuid("4500"));
        // Three notifications, with levels 40, 50 and 60, follow the confirmation on the stream's
        // callback.
        for (int level = 40; level <= 60; level += 10) {
            session.tag.notify(uuid("4501"), level, 0);
        }
        print("enableNotification", new Object[]{ADDRESS, uuid("4500")}, page.answers(stream));
        call("disableNotification", ADDRESS, uuid("4500"));

        call("disconnectDevice", ADDRESS);
        // The connect callback stays open, so after the disconnect it has also heard the final
        // "Disconnect".
        System.out.println("connectDevice's callback heard: " + page.answers(connection));
    }
}
