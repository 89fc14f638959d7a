/*
 * Drives vibration and beacon actions through a connected Session and checks both the answer and
 * the bytes the tag holds afterwards, read with tag.written. Vibration writes to 8001, and major,
 * minor, UUID and confirm write to 4601 to 4604. Get actions answer with a JSON array.
 */
package com.obnovan.balanceapp;

import static com.obnovan.balanceapp.Session.ADDRESS;
import static com.obnovan.balanceapp.Session.uuid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VibrationBeaconTest {
    /**
     * Get actions answer with a JSONArray, and the setting sits in its first object.
     */
    private static JSONObject beacon(Page.Answer answer) throws Exception {
        return ((JSONArray) answer.value).getJSONObject(0);
    }

    @Test
    public void vibrationWritesTheCount() throws Exception {
        Session session = new Session().connected();
        assertEquals("Done", session.call("triggerVibration", ADDRESS, "3").value);
        assertArrayEquals(new byte[]{3}, session.tag.written(uuid("8001")));
    }

    @Test
    public void vibrationOverTenIsRefused() throws Exception {
        Session session = new Session().connected();
        // exec returns the call's id without waiting, so answers can show that 11 got no answer at
        // all, neither success nor error.
        String eleven = session.page.exec("triggerVibration", ADDRESS, "11");
        assertTrue(session.page.answers(eleven).isEmpty());
        // Nothing was ever set or written on 8001, so null shows the refused call wrote nothing;
        // 10 still passes, so the limit is inclusive.
        assertNull(session.tag.written(uuid("8001")));
        assertEquals("Done", session.call("triggerVibration", ADDRESS, "10").value);
    }

    @Test
    public void aNonNumericValueFailsAndLeavesTheTagFree() throws Exception {
        Session session = new Session().connected();
        for (String action : new String[]{"triggerVibration", "setMajorID", "setMinorID", "enableAccelerometerSensorWithMode"}) {
            Page.Answer failed = session.call(action, ADDRESS, "twice");
            assertEquals(PluginResult.Status.ERROR.ordinal(), failed.status);
            // A vibration succeeding after each failure shows that the failed call did not leave
            // the tag busy.
            assertEquals("Done", session.call("triggerVibration", ADDRESS, "1").value);
        }
    }

    @Test
    public void configuresTheBeacon() throws Exception {
        Session session = new Session().connected();
        assertEquals("Done", session.call("setUUID", ADDRESS, "01020304-0506-0708-090a-0b0c0d0e0f10").value);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16},
                session.tag.written(uuid("4603")));
        assertEquals("Done", session.call("setMajorID", ADDRESS, "1000").value);
        // 1000 is 0x03E8, written high byte first: 0x03, then 0xE8, which as a signed byte is -24;
        // 258 likewise gives 1, 2.
        assertArrayEquals(new byte[]{3, -24}, session.tag.written(uuid("4601")));
        assertEquals("Done", session.call("setMinorID", ADDRESS, "258").value);
        assertArrayEquals(new byte[]{1, 2}, session.tag.written(uuid("4602")));
        assertEquals("Done", session.call("setConfirm", ADDRESS, "true").value);
        assertArrayEquals(new byte[]{1}, session.tag.written(uuid("4604")));
    }

    @Test
    public void readsBackTheBeaconSettings() throws Exception {
        Session session = new Session().connected();
        session.call("setUUID", ADDRESS, "f0e0d0c0-b0a0-9080-7060-504030201000");
        assertEquals("f0e0d0c0-b0a0-9080-7060-504030201000", beacon(session.call("getUUID", ADDRESS)).getString("UUID"));
        session.call("setMajorID", ADDRESS, "1000");
        assertEquals(1000, beacon(session.call("getMajorID", ADDRESS)).getInt("majorID"));
        session.call("setMinorID", ADDRESS, "65000");
        // 65000 is above the signed 16-bit limit of 32767, so this checks that the two bytes are
        // read back unsigned.
        assertEquals(65000, beacon(session.call("getMinorID", ADDRESS)).getInt("minorID"));
    }
}
