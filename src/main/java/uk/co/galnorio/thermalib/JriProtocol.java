/*
 * Implements a two-sensor protocol over Bluetooth LE GATT. After service discovery,
 * bindCharacteristics caches the instrument-settings, trim, command, per-sensor settings and
 * per-sensor reading characteristics, and finishSetup runs only after that. Getters decode fixed
 * byte offsets in these cached values and fall back to defaults when a value is too short. Setters
 * patch the same offsets and write the characteristic back. Four 0xFF bytes mark an unset float in
 * both directions, and command notifications are decoded into NotificationType values that
 * CommonProtocol then acts on.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class JriProtocol extends CommonProtocol {

    /**
     * Shadows the inherited TAG for log lines written from this class.
     */
    private static final String TAG = "BLEProto_R1.1.1";
    /**
     * Marks an alarm float as unset: readFloat turns it into NO_VALUE, and writeFloat stores it
     * when given NO_VALUE.
     */
    private static final byte[] UNSET_FLOAT_BYTES = new byte[] {(byte) 255, (byte) 255, (byte) 255, (byte) 255};
    /**
     * The same four-byte marker flags a sensor reading that holds no value.
     */
    private static final byte[] UNSET_BYTES = new byte[] {(byte) 255, (byte) 255, (byte) 255, (byte) 255};
    /**
     * Encoding used to decode the sensor name field.
     */
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    // Cached values
    private BluetoothGattCharacteristic configCharacteristic;
    /**
     * Bound from trimSettings; holds the per-sensor trim floats and the date fields.
     */
    private BluetoothGattCharacteristic trimCharacteristic;
    /**
     * Compared by identity in isCommandCharacteristic and decodeCommandResult, so it must be the
     * object the GATT callbacks deliver.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * readingCharacteristics holds the reading characteristics and settingsCharacteristics holds the
     * per-sensor settings (alarms and name). Position i in each list belongs to the same sensor.
     */
    private List<BluetoothGattCharacteristic> readingCharacteristics = new ArrayList<>();
    /**
     * Its size is the sensor count, and each entry is added together with the matching reading
     * entry.
     */
    private List<BluetoothGattCharacteristic> settingsCharacteristics = new ArrayList<>();

    // General Service Definitions
    private final CharacteristicDefinition sensor1Reading = createDefinition("Sensor 1 Reading",
            serviceUuid, "45544942-4c55-4554-4845-524db87ad701", CharacteristicDefinition.READ | CharacteristicDefinition.NOTIFY);
    private final CharacteristicDefinition sensor2Reading = createDefinition("Sensor 2 Reading",
            serviceUuid, "45544942-4c55-4554-4845-524db87ad703", CharacteristicDefinition.READ | CharacteristicDefinition.NOTIFY);
    /**
     * Commands are written to this characteristic, and device notifications arrive on it.
     */
    private final CharacteristicDefinition commandsNotifications = createDefinition("Commands+Notifications",
            serviceUuid, "45544942-4c55-4554-4845-524db87ad705", CharacteristicDefinition.READ| CharacteristicDefinition.WRITE | CharacteristicDefinition.NOTIFY);
    /**
     * Each per-sensor settings value holds the high alarm float in bytes 0-3, the low alarm float
     * in bytes 4-7 and the name in bytes 8-19.
     */
    private final CharacteristicDefinition sensor1Settings = createDefinition("Sensor 1 User Settings",
            serviceUuid, "45544942-4c55-4554-4845-524db87ad707", CharacteristicDefinition.READ | CharacteristicDefinition.WRITE);
    private final CharacteristicDefinition sensor2Settings = createDefinition("Sensor 2 User Settings",
            serviceUuid, "45544942-4c55-4554-4845-524db87ad708", CharacteristicDefinition.READ | CharacteristicDefinition.WRITE);
    /**
     * Byte 0 holds the unit, bytes 1-2 the log interval, bytes 3-4 the averaging mode, byte 5 the
     * sensor 1 enable flag, byte 6 the sensor type nibbles and byte 7 the emissivity percentage.
     */
    private final CharacteristicDefinition instrumentSettings = createDefinition("Instrument Settings",
            serviceUuid, "45544942-4c55-4554-4845-524db87ad709", CharacteristicDefinition.READ | CharacteristicDefinition.WRITE);
    /**
     * Laid out in 7-byte blocks per sensor, with each sensor's trim float at the start of its
     * block.
     */
    private final CharacteristicDefinition trimSettings = createDefinition("TrimSettings",
            serviceUuid, "45544942-4c55-4554-4845-524db87ad70a", CharacteristicDefinition.READ | CharacteristicDefinition.WRITE);
    /**
     * Parallel to readingDefinitions: entry i of both arrays belongs to sensor i, and
     * bindCharacteristics relies on that pairing.
     */
    private final CharacteristicDefinition[] userSettingsList = {
            sensor1Settings,
            sensor2Settings
    };
    private final CharacteristicDefinition[] readingDefinitions = {
            sensor1Reading,
            sensor2Reading
    };
    private final UUID[] serviceUuids = {serviceUuid};

    // -----------------------------------------------------------------------------------------------------------------------------------------------

    JriProtocol(final BleDevice device) {
        // Field initialisers, including the definitions, have already run at this point, so
        // initialise can see them.
        super(device);
        initialise();
    }

    /**
     * Notifications from this protocol carry no raw bytes; CommonProtocol passes this empty array
     * to notifyNotification.
     */
    @Override
    public byte[] getRawValue(final BluetoothGattCharacteristic characteristic) {
        return EmptyBytes.EMPTY;
    }

    /**
     * Characteristics are bound before finishSetup so that setup works on the cached references.
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt) {
        bindCharacteristics(gatt);
        finishSetup();
    }

    @Override
    public void bindCharacteristics(final BluetoothGatt gatt) {

        super.bindCharacteristics(gatt);
        configCharacteristic = bindCharacteristic(gatt, instrumentSettings);
        trimCharacteristic = bindCharacteristic(gatt, trimSettings);
        commandCharacteristic = bindCharacteristic(gatt, commandsNotifications);
        for (int i = 0; i < userSettingsList.length; i++) {
            BluetoothGattCharacteristic characteristic = bindCharacteristic(gatt, userSettingsList[i]);
            // A sensor is counted only when its settings characteristic is found. Its reading
            // characteristic is then appended at the same position, whatever that lookup returns,
            // so both lists stay aligned by index.
            if (characteristic != null) {
                settingsCharacteristics.add(characteristic);
                readingCharacteristics.add(bindCharacteristic(gatt, readingDefinitions[i]));
            }
        }
    }

    @Override
    public boolean isCommandCharacteristic(final BluetoothGattCharacteristic characteristic) {
        return characteristic == commandCharacteristic;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------

    // from BaseProtocol

    @Override
    public String getSensorName(final int index) {
        // Gives an empty string unless the index is 0 or 1, a settings value exists for it and
        // that value has at least 20 bytes. trim() then drops surrounding whitespace and control
        // characters such as NUL padding.
        String result = "";
        if (isValidSensorIndex(index) && index < settingsCharacteristics.size()) {
            final BluetoothGattCharacteristic characteristic = settingsCharacteristics.get(index);
            if (characteristic != null && checkMinLength(characteristic, 20)) {
                // Bytes 8..19 hold up to 12 bytes for the name
                result = ThermaUtils.decodeString(characteristic.getValue(), 8, 12, CHARSET);
            }
        }
        return result.trim();
    }

    @Override
    public float getSensorReading(final int index) {
        // A disabled sensor, a value shorter than 4 bytes or the unset marker gives NO_VALUE.
        // Otherwise the float at offset 0 is also checked against the range for the sensor's type.
        if (isValidSensorIndex(index) && isSensorEnabled(index)) {
            final BluetoothGattCharacteristic characteristic = readingCharacteristics.get(index);
            if (checkMinLength(characteristic, 4) && !ThermaUtils.regionMatches(characteristic.getValue(), 0, UNSET_BYTES, 0, UNSET_BYTES.length)) {
                return checkRange(readFloatValue(characteristic, 0), "Reading", index);
            }
        }
        return Sensor.NO_VALUE;
    }

    @Override
    public float getTrimValue(final int index) {
        float result = 0;
        if (isValidSensorIndex(index)) {
            // Sensor 0 reads bytes 0-3 and sensor 1 reads bytes 7-10, so sensor 1 needs a value of
            // at least 11 bytes.
            final int offset = (index * 7);
            final BluetoothGattCharacteristic characteristic = trimCharacteristic;
            if (checkMinLength(characteristic, offset + 4)) {
                // Any exception while decoding leaves the result at 0.
                try {
                    result = readFloatValue(characteristic, offset);
                } catch (final Exception e) {
                }
            }
        }
        return result;
    }

    @Override
    public Sensor.Type getSensorType(final int index) {
        Sensor.Type result = Sensor.Type.INPUT_TYPE_UNKNOWN;

        if (isValidSensorIndex(index)) {
            final BluetoothGattCharacteristic characteristic =  configCharacteristic;
            if (checkMinLength(characteristic, 7)) {
                // Byte 6 packs both types: the low nibble is sensor 0, and the high nibble,
                // shifted down, is sensor 1. For example, 0x31 gives K thermocouple for sensor 0
                // and infrared type 1 for sensor 1.
                int sensorValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                if (index == 1) {
                    sensorValue >>= 4;
                }
                // Nibble values other than 1, 2 and 3 leave the type unknown.
                switch (sensorValue & 0x0F) {
                    case 1:
                        result = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
                        break;
                    case 2:
                        result = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE_FIXED;
                        break;
                    case 3:
                        result = Sensor.Type.INPUT_TYPE_INFRARED_TYPE_1;
                        break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isSensorEnabled(final int index) {
        // Sensor 0 reports enabled without reading the device. Sensor 1 is enabled only when the
        // settings value has at least 6 bytes and byte 5 equals 1.
        if (index == 0) {
            // for the JRI, sensor 1 cannot be disabled
            return true;
        }
        else
        {
            return index <= 1 && checkMinLength(configCharacteristic, 6) && configCharacteristic.getValue()[5] == 1;
        }
    }

    @Override
    public int getSensorCount() {
        return settingsCharacteristics.size();
    }

    @Override
    public int getLogInterval() {
        // Bytes 1-2 are read as an unsigned little-endian 16-bit value, so 0x3C 0x00 gives 60. A
        // value shorter than 3 bytes gives 0.
        return (checkMinLength(configCharacteristic, 3)) ? configCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) : 0;
    }

    @Override
    public void setLogInterval(final int interval) {
        // Writes the bytes 1-2 that getLogInterval reads.
        writeInt(configCharacteristic, interval, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
    }

    @Override
    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    @Override
    public Device.Unit getUnit() {
        final Device.Unit result;

        if (checkMinLength(configCharacteristic, 1)) {
            // Only a byte value of 1 means Fahrenheit; any other byte, or a missing value, means
            // Celsius.
            result = configCharacteristic.getValue()[0] == 1 ? Device.Unit.FAHRENHEIT : Device.Unit.CELSIUS;
        } else result = Device.Unit.CELSIUS;

        return result;
    }

    @Override
    public void setSensorEnabled(final int index, final boolean enabled) {
        // Only sensor 1 can be switched, by setting byte 5 to 1 or 0 and writing the settings
        // back. Disabling any other index only logs an error, and enabling one does nothing.
        if (index == 1) {
            if (checkMinLength(configCharacteristic, 6)) {
                final byte[] data = configCharacteristic.getValue();
                data[5] = (byte) (enabled ? 1 : 0);
                writeCharacteristic(configCharacteristic);
            }
        } else {
            if (!enabled) {
                Log.e(TAG, "Device: " + device.getDeviceName() + ": Sensor " + (index + 1) + " cannot be disabled for this device type");
            }
        }
    }

    @Override
    public int decodeCommandResult(final BluetoothGattCharacteristic characteristic) {
        if (characteristic == commandCharacteristic) {
            // The code is an unsigned 16-bit value at offset 0, and codes outside 0-5 map to
            // UNKNOWN.
            final int code = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            switch (code) {
                case 0:
                    return Device.NotificationType.NONE;

                case 0x1:
                    return Device.NotificationType.BUTTON_PRESSED;

                case 0x2:
                    return Device.NotificationType.SHUTDOWN;

                case 0x4:
                    return Device.NotificationType.INVALID_COMMAND;

                case 0x3:
                    return Device.NotificationType.INVALID_SETTING;

                // The refresh starts here, during decoding, before CommonProtocol forwards the
                // notification.
                case 0x5:
                    device.refresh();
                    return Device.NotificationType.REQUEST_REFRESH;

                default:
                    return Device.NotificationType.UNKNOWN;

            }
        }

        // Any characteristic other than the cached command characteristic decodes as NONE.
        return Device.NotificationType.NONE;
    }

    @Override
    public void setAveragingMode(final int mode) {
        // Bytes 3-4 hold the averaging mode that getAveragingMode reads back.
        writeInt(configCharacteristic, mode, BluetoothGattCharacteristic.FORMAT_UINT16, 3);
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------


    private float checkRange(final float valueDegC, final String alarmType, final int sensorIndex) {
        final Sensor.Range range = getSensorType(sensorIndex).getRange();
        // A value outside the low-high range of the sensor's current type becomes NO_VALUE, while
        // NO_VALUE itself passes through. An unreadable type uses the unknown type's range.
        return ((valueDegC < range.low) || (valueDegC > range.high)) && (valueDegC != Sensor.NO_VALUE) ? Sensor.NO_VALUE
                : valueDegC;
    }

    @Override
    public float getHighAlarm(final int index) {
        // The high alarm is the float at bytes 0-3 of the sensor's settings. An invalid index, a
        // short value or the unset marker gives NO_VALUE.
        return (isValidSensorIndex(index)) ? checkRange(readFloat(settingsCharacteristics, index, 0), "High Alarm", index) : Sensor.NO_VALUE;
    }

    @Override
    public boolean setSensorName(final int index, final String name) {

        // Indexes other than 0 or 1 write nothing.
        if (isValidSensorIndex(index)) {
            // Bytes 8..19 hold up to 12 bytes for the name
            writeString(settingsCharacteristics, index, 8, name, 12);
        }
        return true;
    }

    @Override
    public int getAveragingMode() {
        // Needs 5 bytes so that both averaging bytes 3 and 4 exist; otherwise gives 0.
        return (checkMinLength(configCharacteristic, 5)) ? configCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3) : 0;
    }

    @Override
    public float getLowAlarm(final int index) {
        // The low alarm is the float at bytes 4-7, decoded and range-checked the same way as the
        // high alarm.
        return (isValidSensorIndex(index)) ? checkRange(readFloat(settingsCharacteristics, index, 4), "Low Alarm", index) : Sensor.NO_VALUE;
    }

    @Override
    public void setHighAlarm(final int index, final float alarm) {
        // Passing NO_VALUE stores the unset marker, so getHighAlarm returns NO_VALUE again.
        writeFloat(settingsCharacteristics, index, 0, alarm);
    }

    @Override
    public void setLowAlarm(final int index, final float alarm) {
        // Writes bytes 4-7, the bytes getLowAlarm reads.
        writeFloat(settingsCharacteristics, index, 4, alarm);
    }

    @Override
    public float getEmissivity() {
        // The mask reads byte 7 as unsigned: byte 0xC8 gives 200 and so 2.0, where the signed byte
        // would give -0.56. A stored 95 gives 0.95.
        return (checkMinLength(configCharacteristic, 8)) ? (configCharacteristic.getValue()[7] & 255) / 100.0f : 0.0F;
    }

    @Override
    public void setTrimValue(final int index, final float offset) {
        if (isValidSensorIndex(index)) {
            // Sensor blocks are 7 bytes apart, as in getTrimValue, so sensor 1 starts at byte 7.
            final int bufferIndex = index * 7;
            final BluetoothGattCharacteristic characteristic = trimCharacteristic;
            // The float's IEEE 754 bit pattern is stored as a little-endian 32-bit integer at the
            // block start.
            characteristic.setValue(Float.floatToIntBits(offset), BluetoothGattCharacteristic.FORMAT_UINT32, bufferIndex);
            // The precision is then written 4 bytes into the block, right after the trim float.
            writeValueAt(characteristic, getPrecision(), bufferIndex + 4);
        }
    }

    @Override
    public void setCalibrationDate(final int index, final Device.DateStamp date) {
        if (isValidSensorIndex(index)) {
            // Offset 4 within each 7-byte block: byte 4 for sensor 0 and byte 11 for sensor 1.
            writeDateStamp(trimCharacteristic, date, 4 + (index * 7));
        }
    }

    @Override
    public void setUnit(final Device.Unit unit) {
        int value;

        // Fahrenheit maps to 1 and Celsius to 0. Any other unit gives 255, which the check below
        // rejects, so nothing is written.
        switch (unit) {
            case FAHRENHEIT:
                value = 1;
                break;

            case CELSIUS:
                value = 0;
                break;

            default:
                value = 255;
        }

        if (value <= 1) {
            final byte[] instrumentBytes = configCharacteristic.getValue();
            // A missing or empty value is replaced by a new one-byte array so byte 0 can be set. A
            // longer value keeps its other bytes.
            byte[] bytes = (instrumentBytes == null || instrumentBytes.length < 1
                    ? new byte[1] : instrumentBytes);
            bytes[0] = (byte) value;
            configCharacteristic.setValue(bytes);
            writeCharacteristic(configCharacteristic);
        }
    }

    @Override
    public void sendProtocolCommand(final int command, final byte[] dataBytes) {
        final int code;

        boolean valid = true;

        // Each supported command maps to a fixed 16-bit code. Any other command is logged and
        // nothing is sent.
        switch (command) {
            case Device.CommandType.MEASURE:
                code = 0x10;  // 16
                break;

            case Device.CommandType.IDENTIFY:
                code = 0x20;  // 32
                break;

            case Device.CommandType.SET_DEFAULTS:
                code = 0x30;  // 48
                break;

            case Device.CommandType.FACTORY_RESET:
                code = 0x40;  // 64
                break;

            default:
                code = 0;
                valid = false;
        }

        if (valid) {
            // The value must hold at least two bytes before the UINT16 code is written into it
            final byte valueTemp[] = commandCharacteristic.getValue();
            if (valueTemp == null || valueTemp.length < 2) {
                commandCharacteristic.setValue(new byte[2]);
            }
            writeInt(commandCharacteristic, code, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        } else {
            Log.e(TAG, "Unrecognised command code (" + command + ") passed to sendCommand()");
        }
    }

    /**
     * A characteristic's position in readingCharacteristics is its sensor index. One not in the
     * list gives -1 and so matches no valid index.
     */
    @Override
    public boolean isSensorCharacteristic(final BluetoothGattCharacteristic characteristic, final int index) {
        return readingCharacteristics.indexOf(characteristic) == index;
    }

    @Override
    public void setEmissivity(final float emissivity) {
        // The value is rounded to a whole percentage that must lie in 10-100. For example, 0.954
        // becomes 95 and is stored in byte 7, while 0.05 becomes 5 and is rejected with an error
        // log.
        final int asPercentage = Math.round(100.0f * emissivity);
        if (asPercentage < 10 || asPercentage > 100) {
            Log.e(TAG, "setEmissivity: invalid parameter (" + emissivity + "). Must be in range [0.1, 1.0]");
        } else if (checkMinLength(configCharacteristic, 8)) {
            final byte[] value = configCharacteristic.getValue();
            value[7] = (byte) asPercentage;
            writeCharacteristic(configCharacteristic);
        }
    }

    /**
     * Only 0 and 1 are valid, matching the two sensor definitions.
     */
    private boolean isValidSensorIndex(final int index) {
        return index >= 0 && index < 2;
    }

    @Override
    public void setServiceDate(final int index, final Device.DateStamp date) {
        if (isValidSensorIndex(index)) {
            // Offset 4 within the sensor's 7-byte trim block.
            writeServiceDateStamp(trimCharacteristic, date, 4 + (index * 7));
        }
    }

    /**
     * Gives NO_VALUE when the list is null, the index is past its end, the value is shorter than
     * innerOffset + 4 bytes, or those four bytes are the unset marker. Otherwise it decodes the
     * float at innerOffset.
     */
    private float readFloat(final List<BluetoothGattCharacteristic> list, final int index, final int innerOffset) {
        float result = Sensor.NO_VALUE;
        if (list != null && index < list.size()) {
            final BluetoothGattCharacteristic characteristic = list.get(index);
            if (checkMinLength(characteristic, innerOffset + 4)) {
                byte[] rawBytes = characteristic.getValue();
                if (!ThermaUtils.regionMatches(rawBytes, innerOffset, UNSET_FLOAT_BYTES, 0, UNSET_FLOAT_BYTES.length)) {
                    result = readFloatValue(characteristic, innerOffset);
                }
            }
        }
        return result;
    }

    private void writeFloat(final List<BluetoothGattCharacteristic> list, final int index, final int innerOffset, final float value) {
        if (list != null && index < list.size()) {
            final BluetoothGattCharacteristic characteristic = list.get(index);
            if (checkMinLength(characteristic, innerOffset + 4)) {
                // NO_VALUE is stored as the unset marker rather than as a float, so that readFloat
                // recognises it. A value shorter than innerOffset + 4 bytes is left unchanged.
                if (value == Sensor.NO_VALUE) {
                    writeBytes(characteristic, innerOffset, UNSET_FLOAT_BYTES);
                } else {
                    writeFloatValue(characteristic, innerOffset, value);
                }
            }
        }
    }
}
