/*
 * Stand-in, for the tests and the start example: the phone's GATT client, Robolectric's
 * ShadowBluetoothGatt, with every request handed to the stand-in tag, which answers it later.
 * Registered in src/test/resources/robolectric.properties.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class StandInGatt extends ShadowBluetoothGatt {
    StandInTag tag;

    @Implementation
    @Override
    protected boolean discoverServices() {
        tag.discover(super::discoverServices);
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        tag.read(characteristic);
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        tag.write(characteristic);
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        tag.write(descriptor);
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        tag.answer(super::disconnect);
    }
}
