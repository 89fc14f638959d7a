/*
 * Stands in for cordova.js so that tests can call BlePlugin the way the page would and read its
 * answers by callback id. The constructor gets the bridge secret once; exec and answers then reuse
 * it on every prompt. Each call registers a list under its callback id before sending, and take
 * decodes the bridge's packed message strings into those lists. Answers only show up after the
 * main looper has run, which answers, last and wait arrange.
 */
package com.obnovan.balanceapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Plays the page's part as cordova.js does on a phone: it loads in the app's web view, opens the
 * bridge with gap_init, sends each call as a "gap:" prompt and collects the answers with gap_poll.
 */
public class Page {
    public final String url;
    private final CordovaBridge bridge;
    private final String secret;
    /**
     * Keyed by callback id; a list grows each time the plugin answers a kept callback again.
     */
    private final Map<String, List<Answer>> answers = new HashMap<>();
    /**
     * Only ever goes up, so each exec gets a new id: BlePlugin1, BlePlugin2, and so on.
     */
    private int callbacks = 0;

    /** One answer to a call, as cordova.js decodes it. */
    public static class Answer {
        public final int status;
        public final boolean keep;
        public final Object value;

        Answer(int status, boolean keep, Object value) {
            this.status = status;
            this.keep = keep;
            this.value = value;
        }

        public String toString() {
            return "status " + status + (keep ? " (kept)" : "") + ": " + value;
        }
    }

    public Page() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView and bridge are private fields of the Cordova classes, so they are read by
        // reflection.
        CordovaWebView appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        bridge = (CordovaBridge) field(SystemWebViewEngine.class, "bridge").get(appView.getEngine());
        WebView webView = (WebView) appView.getView();
        url = shadowOf(webView).getLastLoadedUrl();
        // The page-started event comes before gap_init, as it does when a real page loads. The
        // secret returned by gap_init must then go with every gap: and gap_poll: prompt.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        secret = bridge.promptOnJsPrompt(url, "", "gap_init:0");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** cordova.exec(…, "BlePlugin", action, args): returns the call's callback id. */
    public String exec(String action, Object... args) throws JSONException {
        String callbackId = "BlePlugin" + (++callbacks);
        // The list must exist before the prompt is sent, because take may add answers from the
        // prompt's own return value, and adding to a missing list would throw.
        answers.put(callbackId, new ArrayList<>());
        // The array follows the gap: prompt layout: secret as an integer, then service, action and
        // callback id. The arguments travel separately as the prompt's message.
        JSONArray call = new JSONArray(Arrays.asList(Integer.valueOf(secret), "BlePlugin", action, callbackId));
        take(bridge.promptOnJsPrompt(url, new JSONArray(Arrays.asList(args)).toString(), "gap:" + call));
        return callbackId;
    }

    /** Lets the main looper run what is due, then collects the answers. */
    public List<Answer> answers(String callbackId) throws JSONException {
        // Runs callbacks the plugin has posted to the main looper, so that their answers are
        // queued before polling.
        shadowOf(Looper.getMainLooper()).idle();
        String messages;
        do {
            messages = bridge.promptOnJsPrompt(url, "", "gap_poll:" + secret);
            take(messages);
        } while (messages.endsWith("*"));
        return answers.get(callbackId);
    }

    /** The latest answer to a call, or null. */
    public Answer last(String callbackId) throws JSONException {
        List<Answer> list = answers(callbackId);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Lets time pass on the phone. */
    public void wait(Duration time) {
        // Advances the looper's clock, which fires delayed tasks such as scan ends and timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Decodes the messages that NativeToJsMessageQueue packs: "length message" after each other. */
    private void take(String messages) throws JSONException {
        int at = 0;
        while (messages != null && at < messages.length() && messages.charAt(at) != '*') {
            int space = messages.indexOf(' ', at);
            // Each entry is a length, a space, then that many characters. For "20 S01 BlePlugin1
            // sDone", the space is at index 2, so end = 3 + 20 = 23.
            int end = space + 1 + Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, end);
            at = end;
            // Messages starting with 'J' carry script for the page, not a callback answer, so they
            // are skipped.
            if (message.charAt(0) == 'J') {
                continue;
            }
            int statusEnd = message.indexOf(' ');
            int idEnd = message.indexOf(' ', statusEnd + 1);
            String payload = message.substring(idEnd + 1);
            // Character 1 is the keep flag and the status digits run from index 2 to the first
            // space. In "S01 BlePlugin1 sDone" that gives keep false, status 1, id BlePlugin1 and
            // payload "sDone".
            answers.get(message.substring(statusEnd + 1, idEnd)).add(new Answer(
                    Integer.parseInt(message.substring(2, statusEnd)), message.charAt(1) == '1', decode(payload)));
        }
    }

    private static Object decode(String payload) throws JSONException {
        // The first character gives the payload's type: 's' string, 'n' number, 'N' null, 't' and
        // 'f' booleans, '[' an array. Anything else is parsed as a JSON object.
        switch (payload.charAt(0)) {
            case 's': return payload.substring(1);
            case 'n': return Double.valueOf(payload.substring(1));
            case 'N': return null;
            case 't': return Boolean.TRUE;
            case 'f': return Boolean.FALSE;
            case '[': return new JSONArray(payload);
            default: return new JSONObject(payload);
        }
    }
}
