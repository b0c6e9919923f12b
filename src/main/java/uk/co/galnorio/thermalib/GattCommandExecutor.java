/*
 * Queues GATT reads and writes, plus plain commands, on one CommandQueue, so only one runs at a
 * time. Each read or write becomes an AsyncCommand whose execute() starts the GATT call. The queue
 * then waits until submitNext() calls next(), and only after that does the following command run.
 * A GATT call that returns false clears the wait at once and logs the operation's description as
 * an error.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import uk.co.galnorio.thermalib.util.CommandQueue;

/**
 * Performs one GATT operation at a time on a connection. BleDevice calls submitNext() from every
 * GATT callback that ends an operation, which starts the next queued one.
 */
class GattCommandExecutor implements BLEAsyncIO {

    private static final String TAG = "GattCommandExecutor";

    private final BluetoothGatt gatt;
    private final BleDevice device;
    /**
     * Shared by every operation of this connection. reset() empties it, and submitNext() releases
     * it after each async operation.
     */
    private final CommandQueue queue = new CommandQueue();

    GattCommandExecutor(BluetoothGatt gatt, BleDevice device) {
        this.gatt = gatt;
        this.device = device;
    }

    @Override
    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // The characteristic is captured when the operation is queued. gatt.readCharacteristic
        // runs only when the queue reaches this operation, which may be well after this method
        // returns.
        queue.add(new GattOperation() {
            @Override
            public boolean execute() {
                return gatt.readCharacteristic(characteristic);
            }

            @Override
            String describe() {
                return "read " + device.describeCharacteristic(characteristic);
            }
        });
    }

    @Override
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        queue.add(new GattOperation() {
            @Override
            public boolean execute() {
                return gatt.writeCharacteristic(characteristic);
            }

            @Override
            String describe() {
                return "write " + device.describeCharacteristic(characteristic);
            }
        });
    }

    @Override
    public void writeDescriptor(final BluetoothGattDescriptor descriptor) {
        queue.add(new GattOperation() {
            @Override
            public boolean execute() {
                return gatt.writeDescriptor(descriptor);
            }

            @Override
            String describe() {
                return "write " + device.describeDescriptor(descriptor);
            }
        });
    }

    @Override
    public void submit(CommandQueue.SyncCommand command) {
        // A command that is not an AsyncCommand is finished once its execute() returns, so it
        // never holds the queue waiting for submitNext().
        queue.add(command);
    }

    void submitNext() {
        queue.next();
    }

    /**
     * Drops every queued operation; the connection they were meant for has changed state.
     */
    void reset() {
        queue.clear();
    }

    private abstract static class GattOperation implements CommandQueue.AsyncCommand {

        abstract String describe();

        @Override
        public void reportStatus(CommandQueue.Status status) {
            if (status != CommandQueue.Status.SUCCESS) {
                Log.e(TAG, "Could not start GATT operation: " + describe());
            }
        }
    }
}
