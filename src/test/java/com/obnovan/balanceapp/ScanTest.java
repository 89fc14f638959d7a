/*
 * Tests the scan actions. Session's tag, or extra StandInTags, advertise while a scan runs, and
 * found gathers the device descriptions reported on the scan's callback. Tests check which tags
 * are reported and how often, the fields parsed from each advertisement type, filtering by type or
 * by name, refusing a second scan, stopping a scan, and the scan interval after which a scan ends
 * with a "scanEnded" answer.
 */
package com.obnovan.balanceapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Raw advertisement payloads, one for each advertisement type that parsesEachAdvertisementType
     * checks. The expected fields are set out in that test's assertions.
     */
    private static final byte[] BEAC = {2, 1, 6, 27, -1, -11, 0, -66, -84,
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 3, -24, 1, 2, 0, 0};
    private static final byte[] DAC = {2, 1, 6, 11, -1, -11, 0, 61, -84, 32, 64, -32, 1, 2, 3};
    private static final byte[] C04E = {2, 1, 6, 11, -1, -11, 0, -64, 78, 32, 64, -32, 7, -5, 0};

    /** The device descriptions that a scan has reported so far. */
    private static List<JSONObject> found(Page page, String scan) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (Page.Answer answer : page.answers(scan)) {
            found.add(((JSONArray) answer.value).getJSONObject(0));
        }
        return found;
    }

    @Test
    public void scanReportsEachNewTagOnceThenEnds() throws Exception {
        Session session = new Session();
        // The interval is set to 1000 ms so that the 1000 ms wait further down ends this scan.
        session.call("changeScanInterval", "1000");
        String scan = session.page.exec("scan", "ALL");
        session.tag.advertise(-40);
        // The same tag advertises a second time with a different signal strength. Only one report
        // is expected, and it carries -40, the first one, so repeats are dropped rather than
        // updated.
        session.tag.advertise(-41);
        List<JSONObject> found = found(session.page, scan);
        assertEquals(1, found.size());
        assertEquals("Tag", found.get(0).getString("name"));
        // Name, manufacturer, type and count all come from the advertisement bytes that Session
        // gives its tag.
        assertEquals("F500", found.get(0).getString("manufacturerName"));
        assertEquals("D1CE", found.get(0).getString("type"));
        assertEquals(5, found.get(0).getInt("count"));
        assertEquals(-40, found.get(0).getInt("rssi"));
        session.page.wait(Duration.ofMillis(1000));
        Page.Answer end = session.page.last(scan);
        assertEquals("scan ended", ((JSONArray) end.value).getJSONObject(0).getString("scanEnded"));
        // The end answer has keep false, which closes the scan's callback.
        assertFalse(end.keep);
    }

    @Test
    public void parsesEachAdvertisementType() throws Exception {
        Session session = new Session();
        String scan = session.page.exec("scan", "ALL");
        // A tag with a null name is reported under its address, as the assertion below on the
        // "name" field shows.
        new StandInTag("00:11:22:33:44:66", null, 0x1F00, BEAC).advertise(-40);
        new StandInTag("00:11:22:33:44:77", "Dac", 0x1F00, DAC).advertise(-40);
        new StandInTag("00:11:22:33:44:88", "Coe", 0x1F00, C04E).advertise(-40);
        List<JSONObject> found = found(session.page, scan);

        // Reports arrive in the order the tags advertised, so indexes 0 to 2 match the three tags
        // above.
        JSONObject beacon = found.get(0);
        assertEquals("00:11:22:33:44:66", beacon.getString("name"));
        assertEquals("01020304-0506-0708-090a-0b0c0d0e0f10", beacon.getString("uuid"));
        assertEquals(1000, beacon.getInt("majorId"));
        assertEquals(258, beacon.getInt("minorId"));

        // The motion payload yields exactly two samples, data0 and data1.
        JSONObject motion = found.get(1).getJSONObject("data");
        assertEquals(2, motion.length());
        assertEquals(1.0, motion.getJSONObject("data0").getDouble("x"), 0);
        assertEquals(-1.0, motion.getJSONObject("data0").getDouble("z"), 0);
        assertEquals(0.09375, motion.getJSONObject("data1").getDouble("z"), 0);

        JSONObject counter = found.get(2);
        assertEquals(2.0, counter.getJSONObject("data").getJSONObject("data0").getDouble("y"), 0);
        assertEquals(7, counter.getInt("count"));
        assertEquals("Blue", counter.getString("color"));
    }

    @Test
    public void filtersByTypeByNameOrNotAtAll() throws Exception {
        Session session = new Session();
        StandInTag beacon = new StandInTag("00:11:22:33:44:66", null, 0x1F00, BEAC);
        StandInTag motion = new StandInTag("00:11:22:33:44:77", "Dac", 0x1F00, DAC);

        // "BEAC" matches the beacon by its type. The Dac and Session tags are not reported.
        String byType = session.page.exec("scan", "BEAC");
        beacon.advertise(-40);
        motion.advertise(-40);
        session.tag.advertise(-40);
        List<JSONObject> found = found(session.page, byType);
        assertEquals(1, found.size());
        assertEquals("BEAC", found.get(0).getString("type"));
        // The scan is stopped before the next filter, because a second scan is refused while one
        // runs.
        session.call("stopScan");

        // "Dac" matches by name: the tag reported here has type "3DAC", not "Dac".
        String byName = session.page.exec("scan", "Dac");
        beacon.advertise(-40);
        motion.advertise(-40);
        session.tag.advertise(-40);
        found = found(session.page, byName);
        assertEquals(1, found.size());
        assertEquals("3DAC", found.get(0).getString("type"));
        session.call("stopScan");

        // With no argument there is no filter, and all three tags are reported.
        String unfiltered = session.page.exec("scan");
        beacon.advertise(-40);
        motion.advertise(-40);
        session.tag.advertise(-40);
        assertEquals(3, found(session.page, unfiltered).size());
    }

    @Test
    public void refusesASecondScanWhileOneRunsAndKeepsTheFirst() throws Exception {
        Session session = new Session();
        String scan = session.page.exec("scan", "Tag");
        session.tag.advertise(-40);
        // The second scan is answered at once with an error. The first scan keeps running with its
        // "Tag" filter, so the repeat from Session's tag and the non-matching Dac tag add nothing:
        // one report in total.
        Page.Answer second = session.call("scan", "ALL");
        assertEquals(PluginResult.Status.ERROR.ordinal(), second.status);
        assertEquals("Scan Failed - Scan is Ongoing Already", second.value);
        session.tag.advertise(-40);
        new StandInTag("00:11:22:33:44:77", "Dac", 0x1F00, DAC).advertise(-40);
        assertEquals(1, found(session.page, scan).size());
    }

    @Test
    public void stopScanStopsAnOngoingScan() throws Exception {
        Session session = new Session();
        String scan = session.page.exec("scan", "ALL");
        // stopScan answers on its own callback. The stopped scan's callback gets nothing
        // afterwards, not even a "scanEnded", even after 60 seconds.
        assertEquals("Scan Stopped", session.call("stopScan").value);
        session.tag.advertise(-40);
        session.page.wait(Duration.ofSeconds(60));
        assertTrue(session.page.answers(scan).isEmpty());
        // A second stopScan finds no scan running.
        assertEquals("No Scan Ongoing", session.call("stopScan").value);
    }

    @Test
    public void changedScanIntervalEndsTheNextScan() throws Exception {
        Session session = new Session();
        assertEquals(PluginResult.Status.OK.ordinal(), session.call("changeScanInterval", "500").status);
        String scan = session.page.exec("scan", "ALL");
        // The interval is in milliseconds: at 499 ms the scan is still running, and the 500th
        // millisecond ends it.
        session.page.wait(Duration.ofMillis(499));
        assertTrue(session.page.answers(scan).isEmpty());
        session.page.wait(Duration.ofMillis(1));
        assertEquals("[{\"scanEnded\":\"scan ended\"}]", session.page.last(scan).value.toString());
    }
}
