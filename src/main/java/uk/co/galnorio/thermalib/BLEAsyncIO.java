package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import uk.co.galnorio.thermalib.util.CommandQueue;

/**
 * Queued GATT access: each call is performed in turn, after the operations queued before it.
 */
interface BLEAsyncIO {

    void readCharacteristic(BluetoothGattCharacteristic characteristic);

    /**
     * Writes the value the characteristic holds when the write is performed.
     */
    void writeCharacteristic(BluetoothGattCharacteristic characteristic);

    void writeDescriptor(BluetoothGattDescriptor descriptor);

    void submit(CommandQueue.SyncCommand command);
}
