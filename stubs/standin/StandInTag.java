/*
 * Stand-in for a Bluetooth LE sensor tag, for the tests and the start example. It is not a tag:
 * it holds the values its caller gives it and answers the phone's GATT requests with them, each
 * answer posted to the main looper so that it comes later, as a real tag's does. Robolectric's
 * shadows play the phone; StandInGatt routes the app's GATT requests here.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

public class StandInTag {
    /** The Client Characteristic Configuration descriptor that switches notifications. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The GATT status of every answer. */
    public int status = BluetoothGatt.GATT_SUCCESS;
    /** While true, requests are taken but never answered. */
    public boolean silent = false;

    private final BluetoothDevice device;
    private final byte[] scanRecord;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<String, byte[]> values = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;

    /** Makes the phone one with Bluetooth LE, switched on. */
    public static void blePhone() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public StandInTag(String address, String name, int deviceClass, byte[] scanRecord) {
        this.scanRecord = scanRecord;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Offers a service with these characteristics, each carrying the 0x2902 descriptor. */
    public void offer(String serviceUuid, String... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : characteristicUuids) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        services.add(service);
    }

    /** Sends the scan record to every scan that is running. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            handler.post(() -> scan.onLeScan(device, rssi, scanRecord));
        }
    }

    /** The value, one int a byte, that the tag holds for a characteristic: what it answers a read with. */
    public void set(String characteristicUuid, int... value) {
        values.put(characteristicUuid, bytes(value));
    }

    /** The value last written to a characteristic, or set on it. */
    public byte[] written(String characteristicUuid) {
        return values.get(characteristicUuid);
    }

    /** Notifies a new value of a characteristic. */
    public void notify(String characteristicUuid, int... ints) {
        byte[] value = bytes(ints);
        values.put(characteristicUuid, value);
        BluetoothGattCharacteristic characteristic = find(characteristicUuid);
        handler.post(() -> {
            characteristic.setValue(value);
            callback().onCharacteristicChanged(gatt, characteristic, value);
        });
    }

    /** The link drops, as when the tag goes out of range. */
    public void dropLink() {
        handler.post(() -> gattShadow().notifyDisconnection(device.getAddress()));
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        gattShadow().tag = this;
        for (BluetoothGattService service : services) {
            gattShadow().addDiscoverableService(service);
        }
        answer(() -> gattShadow().notifyConnection(device.getAddress()));
    }

    void answer(Runnable answer) {
        if (!silent) {
            handler.post(answer);
        }
    }

    void discover(Runnable discovered) {
        answer(status == BluetoothGatt.GATT_SUCCESS ? discovered : () -> callback().onServicesDiscovered(gatt, status));
    }

    void read(BluetoothGattCharacteristic characteristic) {
        answer(() -> {
            byte[] value = values.get(characteristic.getUuid().toString());
            characteristic.setValue(value);
            callback().onCharacteristicRead(gatt, characteristic, value, status);
        });
    }

    void write(BluetoothGattCharacteristic characteristic) {
        values.put(characteristic.getUuid().toString(), characteristic.getValue());
        answer(() -> callback().onCharacteristicWrite(gatt, characteristic, status));
    }

    void write(BluetoothGattDescriptor descriptor) {
        answer(() -> callback().onDescriptorWrite(gatt, descriptor, status));
    }

    private static byte[] bytes(int[] ints) {
        byte[] value = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) {
            value[i] = (byte) ints[i];
        }
        return value;
    }

    private BluetoothGattCharacteristic find(String characteristicUuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    private StandInGatt gattShadow() {
        return Shadow.extract(gatt);
    }

    private android.bluetooth.BluetoothGattCallback callback() {
        return gattShadow().getGattCallback();
    }
}
