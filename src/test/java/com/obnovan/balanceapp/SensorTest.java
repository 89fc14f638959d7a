package com.obnovan.balanceapp;

import static com.obnovan.balanceapp.Session.ADDRESS;
import static com.obnovan.balanceapp.Session.uuid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    /**
     * Compared with Page.Answer.status, which is the integer status the bridge sends.
     */
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /** The first object of a reading. */
    private static JSONObject reading(Page.Answer answer) throws Exception {
        return ((JSONArray) answer.value).getJSONObject(0);
    }

    /**
     * The short service id is expanded with Session.uuid; the plugin works out which data
     * characteristic to read.
     */
    private static JSONObject read(Session session, String service) throws Exception {
        return reading(session.call("readEnabledSensor", ADDRESS, uuid(service)));
    }

    @Test
    public void enableAndDisableWriteTheConfig() throws Exception {
        Session session = new Session().connected();
        // Enabling writes 1 to the config characteristic 4402 and disabling writes 0. Both answer
        // "Done", with a capital D.
        assertEquals("Done", session.call("enableSensor", ADDRESS, uuid("4400")).value);
        assertArrayEquals(new byte[]{1}, session.tag.written(uuid("4402")));
        assertEquals("Done", session.call("disableSensor", ADDRESS, uuid("4400")).value);
        assertArrayEquals(new byte[]{0}, session.tag.written(uuid("4402")));
    }

    @Test
    public void barometerReadsItsCalibrationBeforeItIsEnabled() throws Exception {
        Session session = new Session().connected();
        // 4203 holds the calibration and 4201 the raw reading. The expected 500.0 pressure and
        // 25.0 temperature come from these bytes together.
        session.tag.set(uuid("4203"), 0x00, 0x80, 0, 0, 0x00, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        session.tag.set(uuid("4201"), 0x00, 0x32, 0x50, 0xC3);
        // exec is used so that the tag can be checked before the answer is collected. The first
        // write to 4202 is 2; after the looper runs, it is 1. The barometer answers "done" in
        // lower case, and the assertions depend on that.
        String enable = session.page.exec("enableSensor", ADDRESS, uuid("4200"));
        assertArrayEquals(new byte[]{2}, session.tag.written(uuid("4202")));
        assertEquals("done", session.page.last(enable).value);
        assertArrayEquals(new byte[]{1}, session.tag.written(uuid("4202")));
        JSONObject barometer = read(session, "4200");
        assertEquals(500.0, barometer.getDouble("pressure"), 1e-9);
        assertEquals(25.0, barometer.getDouble("temperature"), 1e-9);
        // Enabling the barometer again after calibration still answers "done".
        assertEquals("done", session.call("enableSensor", ADDRESS, uuid("4200")).value);
    }

    @Test
    public void accelerometerModeDecidesHowReadingsDecode() throws Exception {
        Session session = new Session().connected();
        // The mode goes as a string and reaches 0102 as the single byte 4.
        assertEquals("Done", session.call("enableAccelerometerSensorWithMode", ADDRESS, "4").value);
        assertArrayEquals(new byte[]{4}, session.tag.written(uuid("0102")));
        session.tag.set(uuid("0101"), 0x40, 0x80, 0xFF, 0x00, 0x00, 0x00);
        JSONObject twelveBit = read(session, "0100");
        // The expectations are written as count times 2 over 2048, which shows the 12-bit scale
        // that mode 4 selects.
        assertEquals(1032 * 2 / 2048.0, twelveBit.getDouble("x"), 1e-6);
        assertEquals(-16 * 2 / 2048.0, twelveBit.getDouble("y"), 1e-6);
    }

    @Test
    public void aRefusedModeLeavesTheDecoding() throws Exception {
        // This tag offers only 0100 and 0101, with no mode characteristic, so the mode call is
        // refused with this message. The reading afterwards gives x of 2.0, so the refused call
        // left the decoding unchanged.
        StandInTag.blePhone();
        StandInTag tag = new StandInTag(ADDRESS, "Tag", 0x1F00, new byte[0]);
        tag.offer(uuid("0100"), uuid("0101"));
        tag.set(uuid("0101"), 64, -64, 0);
        Page page = new Page();
        page.exec("connectDevice", ADDRESS);
        page.last(page.exec("serviceDiscovery", ADDRESS));
        Page.Answer refused = page.last(page.exec("enableAccelerometerSensorWithMode", ADDRESS, "1"));
        assertEquals("Operation Failed - Didn't Find Selected Sensor", refused.value);
        JSONObject accelerometer = reading(page.last(page.exec("readEnabledSensor", ADDRESS, uuid("0100"))));
        assertEquals(2.0, accelerometer.getDouble("x"), 1e-6);
    }

    @Test
    public void accelerometerEightBitModesScaleTheirRange() throws Exception {
        Session session = new Session().connected();
        session.tag.set(uuid("0101"), 64, -64, 0);
        // Index 0 is unused. With the bytes 64 and -64, x and y come out at plus and minus half
        // the mode's range: ±1, ±2 and ±4 for modes 1 to 3.
        double[] range = {0, 2, 4, 8};
        for (int mode = 1; mode <= 3; mode++) {
            // The mode call's answer is not checked; the loop only checks how the next read
            // decodes.
            session.call("enableAccelerometerSensorWithMode", ADDRESS, String.valueOf(mode));
            JSONObject accelerometer = read(session, "0100");
            assertEquals(range[mode] / 2, accelerometer.getDouble("x"), 1e-6);
            assertEquals(-range[mode] / 2, accelerometer.getDouble("y"), 1e-6);
        }
    }

    @Test
    public void readsEachSensorDecoded() throws Exception {
        Session session = new Session().connected();
        session.tag.set(uuid("0201"), 0x00, 0x40, 0x00, 0xC0, 0, 0);
        session.tag.set(uuid("0301"), 0x00, 0x10, 0, 0, 0x00, 0xF0);
        session.tag.set(uuid("0401"), 0x34, 0xF2, 1, 0, 2, 0, 3, 0);
        session.tag.set(uuid("4401"), 44, 1);
        session.tag.set(uuid("4501"), 0xFF, 0xFF);
        session.tag.set(uuid("8101"), 77);

        JSONObject magnetometer = read(session, "0200");
        assertEquals(500.0, magnetometer.getDouble("x"), 1e-3);
        assertEquals(-500.0, magnetometer.getDouble("y"), 1e-3);
        JSONObject gyroscope = read(session, "0300");
        assertEquals(31.25, gyroscope.getDouble("x"), 1e-3);
        assertEquals(-31.25, gyroscope.getDouble("z"), 1e-3);
        JSONObject force = read(session, "0400");
        // J1 comes out negative while the 0xFF 0xFF level below comes out as 65535, so the force
        // values are read signed and that level unsigned.
        assertEquals(-3532, force.getInt("J1"));
        assertEquals(3, force.getInt("J4"));
        assertEquals(300, read(session, "4400").getInt("illuminance"));
        assertEquals(65535, read(session, "4500").getInt("level"));
        assertEquals(77, read(session, "8100").getInt("level"));
    }

    @Test
    public void decodesTemperaturesHumidityAndVocStatus() throws Exception {
        Session session = new Session().connected();
        session.tag.set(uuid("4001"), 0xE8, 0x03, 0x80, 0x0C);
        JSONObject infrared = read(session, "4000");
        assertEquals(25.0, infrared.getDouble("Ambient"), 1e-9);
        assertEquals(52.3802, infrared.getDouble("Target"), 1e-3);

        session.tag.set(uuid("4101"), 0x66, 0x66, 0x33, 0x75);
        JSONObject humidity = read(session, "4100");
        assertEquals(51.2213, humidity.getDouble("Humidity"), 1e-3);
        assertEquals(23.4369, humidity.getDouble("Temperature"), 1e-3);

        // The first three status bytes map to their own strings. Any other value, here 0x05, reads
        // as "unknown". Bytes 0 to 2 stay the same, so the prediction is 600 every time.
        int[] statusBytes = {0x00, 0x10, 0x80, 0x05};
        String[] statuses = {"ok", "warm up", "error", "unknown"};
        for (int i = 0; i < statusBytes.length; i++) {
            session.tag.set(uuid("4301"), 0xAA, 0x58, 0x02, statusBytes[i]);
            JSONObject voc = read(session, "4300");
            assertEquals(600, voc.getInt("prediction"));
            assertEquals(statuses[i], voc.getString("status"));
        }
    }

    @Test
    public void streamsNotifiedReadingsUntilDisabled() throws Exception {
        Session session = new Session().connected();
        // The stream's callback stays open: its first answer is "Notification Enabled", and each
        // notify adds one reading with keep true.
        String stream = session.page.exec("enableNotification", ADDRESS, uuid("4500"));
        Page.Answer enabled = session.page.last(stream);
        assertEquals("Notification Enabled", enabled.value);
        assertTrue(enabled.keep);
        session.tag.notify(uuid("4501"), 10, 0);
        session.tag.notify(uuid("4501"), 20, 0);
        List<Page.Answer> heard = session.page.answers(stream);
        // Three answers: the enable confirmation, then the readings 10 and 20.
        assertEquals(3, heard.size());
        assertEquals(10, reading(heard.get(1)).getInt("level"));
        assertEquals(20, reading(heard.get(2)).getInt("level"));
        assertTrue(heard.get(2).keep);

        assertEquals("Notification Disabled", session.call("disableNotification", ADDRESS, uuid("4500")).value);
        session.tag.notify(uuid("4501"), 30, 0);
        // After the disable, the notify with 30 adds nothing, so the stream stays at three
        // answers.
        assertEquals(3, session.page.answers(stream).size());
    }

    @Test
    public void notificationFailuresAreReported() throws Exception {
        Session session = new Session().connected();
        // Disabling when no notification is on is an error, not a no-op.
        Page.Answer notEnabled = session.call("disableNotification", ADDRESS, uuid("4400"));
        assertEquals(ERROR, notEnabled.status);
        assertEquals("Disable Notification Failed - No Notification Enabled", notEnabled.value);

        // Status 133 makes the tag fail the request. A failed enable closes its callback with keep
        // false.
        session.tag.status = 133;
        Page.Answer enableFailed = session.call("enableNotification", ADDRESS, uuid("4400"));
        assertEquals(ERROR, enableFailed.status);
        assertEquals("Enable Notification Failed", enableFailed.value);
        assertFalse(enableFailed.keep);

        session.tag.status = 0;
        session.call("enableNotification", ADDRESS, uuid("4400"));
        session.tag.status = 133;
        // A failed disable keeps its callback open, and the notification stays on: the retry with
        // status 0 then answers "Notification Disabled".
        Page.Answer disableFailed = session.call("disableNotification", ADDRESS, uuid("4400"));
        assertEquals("Disable Notification Failed", disableFailed.value);
        assertTrue(disableFailed.keep);
        session.tag.status = 0;
        assertEquals("Notification Disabled", session.call("disableNotification", ADDRESS, uuid("4400")).value);

        // In Session's layout, service 8000 has only the characteristic 8001, and enabling
        // notifications on it is refused with this message.
        Page.Answer noData = session.call("enableNotification", ADDRESS, uuid("8000"));
        assertEquals("Enable Notification Failed - No Sensor to Enable", noData.value);
    }

    @Test
    public void setPeriodWritesThePeriod() throws Exception {
        Session session = new Session().connected();
        // The period goes as a string and is written as one byte. The barometer's period goes to
        // 4204, because 4203 holds its calibration, and it answers "done" in lower case.
        assertEquals("Done", session.call("setPeriod", ADDRESS, uuid("4400"), "100").value);
        assertArrayEquals(new byte[]{100}, session.tag.written(uuid("4403")));
        assertEquals("done", session.call("setPeriod", ADDRESS, uuid("4200"), "50").value);
        assertArrayEquals(new byte[]{50}, session.tag.written(uuid("4204")));
    }

    @Test
    public void periodAndScanIntervalMustBeNumbers() throws Exception {
        Session session = new Session().connected();
        String period = session.page.exec("setPeriod", ADDRESS, uuid("4400"), "soon");
        // Exactly one answer and no write. The read that follows still works, so the refused call
        // left no request pending.
        List<Page.Answer> answers = session.page.answers(period);
        assertEquals(1, answers.size());
        assertEquals("Set Period Failed: period is not a number", answers.get(0).value);
        assertNull(session.tag.written(uuid("4403")));
        session.tag.set(uuid("4401"), 44, 1);
        assertEquals(300, read(session, "4400").getInt("illuminance"));

        Page.Answer interval = session.call("changeScanInterval", "soon");
        assertEquals(ERROR, interval.status);
        assertEquals("Change Scan Interval Failed: interval is not a number", interval.value);
    }

    @Test
    public void readCharacteristicDecodesTheNamedCharacteristic() throws Exception {
        Session session = new Session().connected();
        session.tag.set(uuid("4401"), 0x20, 0x03);
        // "data" picks the data characteristic 4401, which is decoded the same way as for
        // readEnabledSensor.
        Page.Answer light = session.call("readCharacteristic", ADDRESS, uuid("4400"), "data");
        assertEquals(800, reading(light).getInt("illuminance"));
    }

    @Test
    public void refusesARequestWhileOneIsInFlight() throws Exception {
        Session session = new Session().connected();
        session.tag.set(uuid("4401"), 44, 1);
        String read = session.page.exec("readEnabledSensor", ADDRESS, uuid("4400"));
        // Both calls are sent before the looper runs. The second one is dropped while the read is
        // in flight: nothing is written to 4502 and its callback never gets an answer. A fresh
        // enable afterwards succeeds.
        String enable = session.page.exec("enableSensor", ADDRESS, uuid("4500"));
        assertNull(session.tag.written(uuid("4502")));
        assertEquals(300, reading(session.page.last(read)).getInt("illuminance"));
        assertTrue(session.page.answers(enable).isEmpty());
        assertEquals("Done", session.call("enableSensor", ADDRESS, uuid("4500")).value);
    }

    @Test
    public void anUnansweredRequestTimesOut() throws Exception {
        Session session = new Session().connected();
        // A silent tag answers nothing. At 9999 ms there is still no answer, and the next
        // millisecond gives "Action Timeout", so the limit is 10 000 ms. Once the tag answers
        // again, a new read works.
        session.tag.silent = true;
        String read = session.page.exec("readEnabledSensor", ADDRESS, uuid("4400"));
        session.page.wait(Duration.ofMillis(9999));
        assertTrue(session.page.answers(read).isEmpty());
        session.page.wait(Duration.ofMillis(1));
        Page.Answer timeout = session.page.last(read);
        assertEquals(ERROR, timeout.status);
        assertEquals("Action Timeout", timeout.value);
        session.tag.silent = false;
        session.tag.set(uuid("4401"), 44, 1);
        assertEquals(300, read(session, "4400").getInt("illuminance"));
    }
}
