/*
 * Picks a concrete protocol from the version string the device reports. An exact match chooses a
 * protocol class, which is passed with its number and the GATT connection to upgradeProtocol.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

class ProtocolSelector extends CommonProtocol {

    ProtocolSelector(final BleDevice device) {
        super(device);
    }

    @Override
    public void selectProtocol(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        final String protocolVersion = getProtocolVersionString();

        // Check protocol version from device and instantiate the correct adapter

        if (protocolVersion != null) {

            if (protocolVersion.equals("1.0")) {
                device.upgradeProtocol(gatt, 3, new ProtocolV10(device));

            } else if (protocolVersion.equals("1.1")) {
                device.upgradeProtocol(gatt, 4, new ProtocolV11(device));

            } else if (protocolVersion.equals("1.1.1")) {
                Log.e(TAG, "It's a JRI!!");
                device.upgradeProtocol(gatt, 5, new JriProtocol(device));
            }
        }
    }

}
