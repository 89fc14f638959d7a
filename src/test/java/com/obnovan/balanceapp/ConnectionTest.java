package com.obnovan.balanceapp;

import static com.obnovan.balanceapp.Session.ADDRESS;
import static com.obnovan.balanceapp.Session.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Page.Answer.status holds the integer that the bridge sends, so the enum is compared by its
     * ordinal.
     */
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @Test
    public void connectHearsConnectedThenTheLinkDropping() throws Exception {
        Session session = new Session();
        // exec is used, not Session.call, because the connect callback stays open: link events
        // that come later are delivered to this same callback id.
        String connection = session.page.exec("connectDevice", ADDRESS);
        Page.Answer connected = session.page.last(connection);
        assertEquals("Connected", connected.value);
        assertTrue(connected.keep);
        // The link is dropped from the tag's side, without any call from the page, so the only
        // place to hear it is the open connect callback.
        session.tag.dropLink();
        assertEquals("Disconnect", session.page.last(connection).value);
    }

    @Test
    public void disconnectDropsTheLinkAndClosesTheTag() throws Exception {
        Session session = new Session().connected();
        String disconnect = session.page.exec("disconnectDevice", ADDRESS);
        // Disconnecting answers on two callbacks: the old connect callback gets a final
        // "Disconnect" with keep false, which closes it, and the disconnect call gets its own
        // "Disconnect".
        List<Page.Answer> heard = session.page.answers(session.connection);
        assertEquals("Disconnect", heard.get(heard.size() - 1).value);
        assertFalse(heard.get(heard.size() - 1).keep);
        assertEquals("Disconnect", session.page.last(disconnect).value);
        // The first GATT client opened on the device must be closed after the disconnect.
        assertTrue(shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .getBluetoothGatts().get(0)).isClosed());
        // After the disconnect, a read is refused with this message, so the plugin no longer holds
        // the device's services.
        assertEquals("Read Enabled Sensor Failed: device Address or service UUID is NULL",
                session.call("readEnabledSensor", ADDRESS, uuid("4400")).value);
    }

    @Test
    public void aBadAddressFails() throws Exception {
        Session session = new Session().connected();
        // This address is well formed but belongs to no known device, so the error is the "is
        // NULL" one rather than an exception.
        Page.Answer answer = session.call("disconnectDevice", "00:11:22:33:44:99");
        assertEquals(ERROR, answer.status);
        assertEquals("Disconnect Device Failed: device Address is NULL", answer.value);
        // "tag" is not a valid Bluetooth address, so connecting throws. Only the prefix is checked
        // because the exception text that follows it can vary.
        Page.Answer malformed = session.call("connectDevice", "tag");
        assertEquals(ERROR, malformed.status);
        assertTrue(((String) malformed.value).startsWith("Connect Device Failed: tag - Exception: "));
    }

    @Test
    public void aCommandBeforeDiscoveryFailsAndLeavesTheTagFree() throws Exception {
        Session session = new Session();
        // last idles the looper, so the connection is up before the early enableSensor is sent.
        session.page.last(session.page.exec("connectDevice", ADDRESS));
        Page.Answer early = session.call("enableSensor", ADDRESS, uuid("4400"));
        assertEquals(ERROR, early.status);
        assertTrue(((String) early.value).startsWith("Enable Sensor Failed: " + uuid("4400") + " - Exception: "));
        // 13 is the number of services in Session.SERVICES. After discovery, the same enableSensor
        // that failed now succeeds.
        assertEquals(13, ((JSONArray) session.call("serviceDiscovery", ADDRESS).value).length());
        assertEquals("Done", session.call("enableSensor", ADDRESS, uuid("4400")).value);
    }

    @Test
    public void aFailedDiscoveryIsReported() throws Exception {
        Session session = new Session();
        session.page.last(session.page.exec("connectDevice", ADDRESS));
        // With status 133, the tag reports discovery as failed, and the plugin passes that status
        // number into its message; setting it back to 0 shows that a retry still works.
        session.tag.status = 133;
        Page.Answer failed = session.call("serviceDiscovery", ADDRESS);
        assertEquals(ERROR, failed.status);
        assertEquals("Discover Service Failed: status 133", failed.value);
        session.tag.status = 0;
        assertEquals(13, ((JSONArray) session.call("serviceDiscovery", ADDRESS).value).length());
    }

    @Test
    public void discoveryListsEachRecognisedService() throws Exception {
        // This test builds its own tag, offering only Light and one service outside the 00f5…
        // family. Only Light comes back, so services the plugin does not recognise are left out of
        // the list.
        StandInTag.blePhone();
        StandInTag tag = new StandInTag(ADDRESS, "Tag", 0x1F00, new byte[0]);
        tag.offer(uuid("4400"), uuid("4401"), uuid("4402"), uuid("4403"));
        tag.offer("0000180a-0000-1000-8000-00805f9b34fb");
        Page page = new Page();
        page.exec("connectDevice", ADDRESS);
        JSONArray services = (JSONArray) page.last(page.exec("serviceDiscovery", ADDRESS)).value;
        assertEquals(1, services.length());
        assertEquals("Light", services.getJSONObject(0).getString("Service"));
        assertEquals(uuid("4400"), services.getJSONObject(0).getString("Uuid"));
    }
}
