/*
 * Supplies behaviour shared by device protocols. Each incoming characteristic notification is
 * routed to command-result handling, a battery update or a sensor-reading update. Battery level,
 * device name and log interval are turned into a warning level, a device type and a reporting
 * interval. The decoding hooks it calls, such as isCommandCharacteristic, decodeCommandResult,
 * getRawValue and isSensorCharacteristic, are overridden by subclasses such as JriProtocol.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.List;

class CommonProtocol extends BaseProtocol {

    CommonProtocol(final BleDevice device) {
        super(device);
    }

    /**
     * The command characteristic is tested first, then the battery characteristic, and anything
     * else counts as a sensor reading. The timestamp taken on entry is shared by the battery
     * update and every sensor stamped in this call.
     */
    @Override
    void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        final long now= System.currentTimeMillis();
        if (isCommandCharacteristic(characteristic)) {

            // Result of command

            final int commandResult = decodeCommandResult(characteristic);
            device.notifyNotification(commandResult, getRawValue(characteristic), System.currentTimeMillis());
            // The notification is forwarded first. A shutdown result then flags the device, and an
            // invalid-setting result re-reads all device values. Other results need nothing more
            // here.
            switch (commandResult) {
            case Device.NotificationType.SHUTDOWN:
                device.setShutdownRequested(true);
                break;
            case Device.NotificationType.INVALID_SETTING:
                Log.e(TAG, "DEVICE DETECTED INVALID SETTING. Re-syncing all values...");
                device.refresh();
                break;
            }

        } else if (isBatteryCharacteristic(characteristic)) {

            // Data has been received from battery characteristic

            device.notifyBatteryLevel(getBatteryLevel(), now);

        } else {

            // Sensor reading
            final List<Sensor> sensors = device.getSensors();
            // A sensor is touched only when the subclass matches this characteristic to the
            // sensor's index. The reading is not decoded here; the matched sensor is only marked
            // stale and stamped.
            for (final Sensor sensor : sensors) {
                if (isSensorCharacteristic(characteristic, sensor.getIndex())) {
                    final BleDevice.DeviceSensor deviceSensor = (BleDevice.DeviceSensor) sensor;
                    deviceSensor.markStale();
                    deviceSensor.setReadingTimestamp(now);
                }
            }
        }
    }

    /**
     * Bands: above 50 is FULL, 21 to 50 is HALF, 1 to 20 is LOW, and 0 or below is CRITICAL. For
     * example, 20 gives LOW and 51 gives FULL.
     */
    @Override
    protected Device.BatteryWarningLevel getBatteryWarningLevel() {
        Device.BatteryWarningLevel result = Device.BatteryWarningLevel.FULL;
        final int capacity = getBatteryLevel();
        if (capacity > 50) {
            result = Device.BatteryWarningLevel.FULL;
        } else if (capacity > 20) {
            result = Device.BatteryWarningLevel.HALF;
        } else if (capacity > 0) {
            result = Device.BatteryWarningLevel.LOW;
        } else {
            result = Device.BatteryWarningLevel.CRITICAL;
        }
        return result;
    }

    /**
     * Matches substrings of the upper-cased device name in a fixed order, so the first match wins.
     * UNKNOWN is returned with a warning when the device is not ready or no substring matches.
     */
    @Override
    protected DeviceType getDeviceType() {

        DeviceType result = DeviceType.UNKNOWN;

        if (device.isReady()) {
            final String name = device.getDeviceName().toUpperCase();

            if (name.contains("THERMAPEN")) {
                result = DeviceType.PEN_BLUE;
            } else if (name.contains("BLUETHERM")) {
                result = DeviceType.BT_ONE;
            } else if (name.contains("THERMAQ")) {
                result = DeviceType.Q_BLUE;
            } else if (name.contains("RAYTEMP")) {
                result = DeviceType.RT_BLUE;
            } else if (name.contains("TEMPTEST")) {
                result = DeviceType.TEMPTEST_BLUE;
            } else {
                Log.w(TAG, "Cannot infer device type for device name " + device.getDeviceName());
            }
        } else {
            Log.w(TAG, "Cannot determine device type for " + device.getDeviceName() + ": device is not ready. ");
        }
        return result;
    }

    @Override
    protected int getInterval() {
            return getLogInterval();
    }

    /**
     * At this level every index counts as supported.
     */
    @Override
    protected boolean isSensorSupported(final int index) {
        return true;
    }

    @Override
    boolean isSensorSyncSupported() {
        return true;
    }
}
