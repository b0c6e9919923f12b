package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Handler for devices that offer ServiceUuids.DISH_TEMP_SERVICE. BleDevice chooses it directly
 * (protocol version 6), so there is no protocol to select: once the device has reported its
 * version, the final initialisation is queued after the reads already queued.
 */
class DishTempBlueProtocol extends CommonProtocol {

    DishTempBlueProtocol(final BleDevice device) {
        super(device);
        serviceUuid = ServiceUuids.DISH_TEMP_SERVICE;
        initialise();
    }

    @Override
    public void selectProtocol(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // A refresh reads the version again; the initialisation is done once.
        if (!device.isReady()) {
            device.startFinalInitialisation();
        }
    }

    @Override
    protected DeviceType getDeviceType() {
        return DeviceType.DISHTEMP_BLUE;
    }
}
