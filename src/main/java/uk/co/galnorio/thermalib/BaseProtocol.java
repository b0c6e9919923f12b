/*
 * Binds the standard Device Information and Battery characteristics plus whatever a subclass binds
 * through bindCharacteristic, reads them back as strings and a battery level, and turns the calls
 * of BleDevice into hooks with neutral defaults. Definitions are collected by createDefinition as
 * field initialisers run, and initialise hands them to the device; subclass constructors call it.
 * After service discovery the characteristics are bound, and setup finishes at once only when a
 * protocol version is already known; otherwise the read of the hardware revision leads to
 * selectProtocol. finishSetup asks for the notification descriptor writes and marks the protocol
 * ready.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Shared base of the GATT protocols. It binds and reads the Device Information and Battery
 * services, registers the definitions of its characteristics with the device, and maps the calls
 * of BleDevice onto hooks that each protocol overrides.
 */
class BaseProtocol extends DeviceProtocol {

    static final String TAG = "BLEProto";

    /**
     * Standard Bluetooth SIG service and descriptor UUIDs; initialise keys their display names by
     * these values.
     */
    private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set here, before any subclass field initialiser runs, so subclasses can use it in theirs.
     */
    protected UUID serviceUuid = ServiceUuids.MAIN_SERVICE;

    // Must precede the definitions below, which add themselves to it.
    private final List<CharacteristicDefinition> definitions = new ArrayList<>();
    /**
     * What this protocol bound through bindCharacteristic, in binding order. The Device Information
     * and Battery characteristics are not in it: they are read before the protocol is selected.
     */
    private final Set<BluetoothGattCharacteristic> protocolCharacteristics = new LinkedHashSet<>();
    /**
     * Private, so only finishSetup sets it, and nothing in this class sets it back to false.
     */
    private boolean ready = false;

    /**
     * Each initialiser calls createDefinition, which appends to definitions, so the list holds
     * these seven first, in this order, followed by any definitions a subclass creates in its own
     * field initialisers.
     */
    private final CharacteristicDefinition modelNumberDefinition = createDefinition("Model Number",
            DEVICE_INFORMATION_SERVICE, "00002a24-0000-1000-8000-00805f9b34fb", CharacteristicDefinition.READ);
    private final CharacteristicDefinition serialNumberDefinition = createDefinition("Serial Number",
            DEVICE_INFORMATION_SERVICE, "00002a25-0000-1000-8000-00805f9b34fb", CharacteristicDefinition.READ);
    private final CharacteristicDefinition firmwareRevisionDefinition = createDefinition("Firmware Revision",
            DEVICE_INFORMATION_SERVICE, "00002a26-0000-1000-8000-00805f9b34fb", CharacteristicDefinition.READ);
    private final CharacteristicDefinition hardwareRevisionDefinition = createDefinition("Hardware Revision",
            DEVICE_INFORMATION_SERVICE, "00002a27-0000-1000-8000-00805f9b34fb", CharacteristicDefinition.READ);
    private final CharacteristicDefinition softwareRevisionDefinition = createDefinition("Software Revision",
            DEVICE_INFORMATION_SERVICE, "00002a28-0000-1000-8000-00805f9b34fb", CharacteristicDefinition.READ);
    private final CharacteristicDefinition manufacturerNameDefinition = createDefinition("Manufacturer Name",
            DEVICE_INFORMATION_SERVICE, "00002a29-0000-1000-8000-00805f9b34fb", CharacteristicDefinition.READ);
    private final CharacteristicDefinition batteryLevelDefinition = createDefinition("Battery Level",
            BATTERY_SERVICE, "00002a19-0000-1000-8000-00805f9b34fb", CharacteristicDefinition.READ | CharacteristicDefinition.NOTIFY);

    /**
     * Filled in by bindCharacteristics; any of these can stay null when binding yields nothing,
     * and the getters below allow for that.
     */
    private BluetoothGattCharacteristic modelNumber;
    private BluetoothGattCharacteristic serialNumber;
    private BluetoothGattCharacteristic firmwareRevision;
    private BluetoothGattCharacteristic hardwareRevision;
    private BluetoothGattCharacteristic softwareRevision;
    private BluetoothGattCharacteristic manufacturerName;
    private BluetoothGattCharacteristic batteryLevel;

    BaseProtocol(final BleDevice device) {
        super(device);
    }

    // Setup -------------------------------------------------------------------------------------

    CharacteristicDefinition createDefinition(final String description, final UUID service, final String characteristicUuid, final int features) {
        // Definitions are kept in creation order; one created after initialise has run is not
        // among those the device was given.
        final CharacteristicDefinition definition = new CharacteristicDefinition(description, service, UUID.fromString(characteristicUuid), features);
        definitions.add(definition);
        return definition;
    }

    /**
     * Registers the definitions and the names of their UUIDs with the device. Subclasses call it
     * from their constructor, once all their definitions exist.
     */
    void initialise() {
        // HashMap.put replaces, so a definition whose UUID matches a service entry or an earlier
        // definition takes over that name, and the last definition with a given UUID wins.
        final Map<UUID, String> names = new HashMap<>();
        names.put(DEVICE_INFORMATION_SERVICE, "Device Information");
        names.put(BATTERY_SERVICE, "Battery Service");
        // serviceUuid is read at this moment, so a subclass that changes it, as
        // DishTempBlueProtocol does, must do so before calling initialise.
        names.put(serviceUuid, "Main Service");
        names.put(CLIENT_CONFIG_DESCRIPTOR, "Client Characteristic Configuration");
        for (final CharacteristicDefinition definition : definitions) {
            names.put(definition.getCharacteristicUuid(), definition.getDescription());
        }
        device.addDefinitions(definitions, names);
    }

    @Override
    void onServicesDiscovered(final BluetoothGatt gatt) {
        // Binding comes first so that finishSetup finds the characteristics whose notifications it
        // enables.
        bindCharacteristics(gatt);
        // Version 0 means no protocol has been selected yet: the selector waits for the device
        // to report its version before anything is set up.
        if (device.getCurrentProtocolVersion() > 0) {
            finishSetup();
        }
    }

    @Override
    void bindCharacteristics(final BluetoothGatt gatt) {
        // These go straight to the device rather than through bindCharacteristic below, which is
        // what keeps them out of protocolCharacteristics.
        modelNumber = device.bindCharacteristic(gatt, modelNumberDefinition);
        serialNumber = device.bindCharacteristic(gatt, serialNumberDefinition);
        firmwareRevision = device.bindCharacteristic(gatt, firmwareRevisionDefinition);
        hardwareRevision = device.bindCharacteristic(gatt, hardwareRevisionDefinition);
        softwareRevision = device.bindCharacteristic(gatt, softwareRevisionDefinition);
        manufacturerName = device.bindCharacteristic(gatt, manufacturerNameDefinition);
        batteryLevel = device.bindCharacteristic(gatt, batteryLevelDefinition);
    }

    /**
     * Subclasses bind their own characteristics through this; a null result is handed back but not
     * recorded, and binding the same object twice keeps its first position in the set.
     */
    BluetoothGattCharacteristic bindCharacteristic(final BluetoothGatt gatt, final CharacteristicDefinition definition) {
        final BluetoothGattCharacteristic characteristic = device.bindCharacteristic(gatt, definition);
        if (characteristic != null) {
            protocolCharacteristics.add(characteristic);
        }
        return characteristic;
    }

    /**
     * Enables notifications (and indications) of the bound characteristics that have them, then
     * marks the protocol ready.
     */
    void finishSetup() {
        // Battery comes first, then the protocol's characteristics in binding order; ready is set
        // right after the writes are requested, without waiting for their results.
        enableNotifications(batteryLevel);
        for (final BluetoothGattCharacteristic characteristic : protocolCharacteristics) {
            enableNotifications(characteristic);
        }
        ready = true;
    }

    private void enableNotifications(final BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }
        // The bits must match the sets BleDevice.verifyNotifyState checks the written value against.
        final int bits = (device.getNotifyCharacteristics().contains(characteristic) ? 1 : 0)
                | (device.getIndicateCharacteristics().contains(characteristic) ? 2 : 0);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        // A characteristic without a Client Characteristic Configuration descriptor is skipped
        // without any error.
        if (bits != 0 && descriptor != null) {
            descriptor.setValue(new byte[]{(byte) bits, 0});
            device.getGattIo().writeDescriptor(descriptor);
        }
    }

    @Override
    boolean isReady() {
        return ready;
    }

    @Override
    Collection<BluetoothGattCharacteristic> getProtocolCharacteristics() {
        // The live set, not a copy, so callers see bindings made after the call.
        return protocolCharacteristics;
    }

    @Override
    UUID[] getRequiredServices() {
        // By default the only required service is serviceUuid; a subclass adds more by overriding
        // getServiceUuids.
        return getServiceUuids();
    }

    @Override
    void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Compared by identity with the bound object; since the hardware revision is the protocol
        // version, its read is what triggers selection, and every other read is ignored here.
        if (characteristic == hardwareRevision) {
            selectProtocol(gatt, characteristic);
        }
    }

    // Device Information and Battery ------------------------------------------------------------

    private static String stringValue(final BluetoothGattCharacteristic characteristic) {
        // getStringValue decodes the value from offset 0 onwards as a string.
        return characteristic == null ? null : characteristic.getStringValue(0);
    }

    @Override
    String getModelNumber() {
        return stringValue(modelNumber);
    }

    @Override
    String getSerialNumber() {
        return stringValue(serialNumber);
    }

    @Override
    String getFirmwareRevision() {
        return stringValue(firmwareRevision);
    }

    @Override
    String getHardwareRevision() {
        return stringValue(hardwareRevision);
    }

    @Override
    String getSoftwareRevision() {
        return stringValue(softwareRevision);
    }

    @Override
    String getManufacturerName() {
        return stringValue(manufacturerName);
    }

    /**
     * The protocol version is the hardware revision the device reports.
     */
    String getProtocolVersionString() {
        return getHardwareRevision();
    }

    @Override
    int getBatteryLevel() {
        // The first byte read as unsigned, 0 to 255; an unbound characteristic, or a value
        // checkMinLength rejects for one byte, gives 0, so 0 also stands for an unknown level.
        return batteryLevel != null && checkMinLength(batteryLevel, 1) ? batteryLevel.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) : 0;
    }

    boolean isBatteryCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Identity comparison with the bound battery characteristic.
        return characteristic == batteryLevel;
    }

    // Calls of BleDevice mapped onto the hooks --------------------------------------------------

    @Override
    float getReading(final int index) {
        // From here to the hooks each method only forwards to a hook with a protocol-specific
        // name, so subclasses override the hook rather than these.
        return getSensorReading(index);
    }

    @Override
    int getMaxSensorCount() {
        return getSensorCount();
    }

    @Override
    Device.Unit getDisplayedUnit() {
        return getUnit();
    }

    @Override
    void setDisplayedUnit(final Device.Unit unit) {
        setUnit(unit);
    }

    @Override
    void sendCommand(final int command, final byte[] data) {
        sendProtocolCommand(command, data);
    }

    @Override
    void setTrimSetDate(final int index, final Device.DateStamp stamp) {
        setCalibrationDate(index, stamp);
    }

    @Override
    int getMeasurementInterval() {
        // Measurement and transmission intervals share getInterval and setLogInterval, so setting
        // either one changes what both report.
        return getInterval();
    }

    @Override
    void setMeasurementInterval(final int interval) {
        setLogInterval(interval);
    }

    @Override
    int getTransmissionInterval() {
        return getInterval();
    }

    @Override
    void setTransmissionInterval(final int interval) {
        setLogInterval(interval);
    }

    // Hooks -------------------------------------------------------------------------------------

    byte[] getRawValue(final BluetoothGattCharacteristic characteristic) {
        // Default hooks: neutral answers and ignored settings, each for a subclass to override
        // where its device supports it.
        return characteristic.getValue();
    }

    boolean isCommandCharacteristic(final BluetoothGattCharacteristic characteristic) {
        return false;
    }

    boolean isSensorCharacteristic(final BluetoothGattCharacteristic characteristic, final int index) {
        return false;
    }

    int decodeCommandResult(final BluetoothGattCharacteristic characteristic) {
        return Device.NotificationType.NONE;
    }

    float getSensorReading(final int index) {
        return Sensor.NO_VALUE;
    }

    int getSensorCount() {
        return 0;
    }

    boolean isSensorSupported(final int index) {
        return false;
    }

    boolean isSensorSyncSupported() {
        return false;
    }

    Device.Unit getUnit() {
        return Device.Unit.CELSIUS;
    }

    void setUnit(final Device.Unit unit) {
    }

    void sendProtocolCommand(final int command, final byte[] data) {
    }

    int getInterval() {
        return 0;
    }

    int getLogInterval() {
        return 0;
    }

    void setLogInterval(final int interval) {
    }

    int getAveragingMode() {
        return 0;
    }

    void setAveragingMode(final int mode) {
    }

    void setCalibrationDate(final int index, final Device.DateStamp date) {
    }

    void setServiceDate(final int index, final Device.DateStamp date) {
    }

    int getPrecision() {
        return 0;
    }

    UUID[] getServiceUuids() {
        // A new array on each call, holding serviceUuid as it is at the time of the call.
        return new UUID[]{serviceUuid};
    }

    // Read and write helpers --------------------------------------------------------------------

    boolean checkMinLength(final BluetoothGattCharacteristic characteristic, final int length) {
        return device.checkMinLength(characteristic, length);
    }

    /**
     * Floats are the little-endian IEEE-754 bits.
     */
    float readFloatValue(final BluetoothGattCharacteristic characteristic, final int offset) {
        // FORMAT_SINT32 takes the four bytes at offset little-endian; for example 00 00 80 3F
        // gives the bits 0x3F800000, which is 1.0.
        return Float.intBitsToFloat(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, offset));
    }

    void writeFloatValue(final BluetoothGattCharacteristic characteristic, final int offset, final float value) {
        // Puts the same four bytes back, so 1.0 becomes 00 00 80 3F at offset, then writes the
        // whole value.
        characteristic.setValue(Float.floatToIntBits(value), BluetoothGattCharacteristic.FORMAT_UINT32, offset);
        writeCharacteristic(characteristic);
    }

    /**
     * Each helper sets bytes in the characteristic's current value and writes the whole value, so
     * the other bytes go out as they were last read or set.
     */
    void writeInt(final BluetoothGattCharacteristic characteristic, final int value, final int format, final int offset) {
        characteristic.setValue(value, format, offset);
        writeCharacteristic(characteristic);
    }

    void writeValueAt(final BluetoothGattCharacteristic characteristic, final int value, final int offset) {
        writeInt(characteristic, value, BluetoothGattCharacteristic.FORMAT_UINT8, offset);
    }

    void writeBytes(final BluetoothGattCharacteristic characteristic, final int offset, final byte[] bytes) {
        // The value must already hold offset + bytes.length bytes; a shorter or missing value
        // makes System.arraycopy throw before anything is written.
        System.arraycopy(bytes, 0, characteristic.getValue(), offset, bytes.length);
        writeCharacteristic(characteristic);
    }

    /**
     * Writes the string, cut or zero-padded to maxLength UTF-8 bytes, at offset in the value of
     * list[index].
     */
    void writeString(final List<BluetoothGattCharacteristic> list, final int index, final int offset, final String text, final int maxLength) {
        // An index past the end of list is ignored: nothing is set or written.
        if (index < list.size()) {
            final BluetoothGattCharacteristic characteristic = list.get(index);
            final byte[] value = characteristic.getValue();
            // A characteristic with no value yet passes EmptyBytes.EMPTY in place of null, so
            // writeStringBytes always receives an array, and its result replaces the whole value.
            characteristic.setValue(ThermaUtils.writeStringBytes(text, value == null ? EmptyBytes.EMPTY : value, offset, maxLength, StandardCharsets.UTF_8));
            writeCharacteristic(characteristic);
        }
    }

    /**
     * A date stamp is 3 bytes: year - 2000, month, day.
     */
    void writeDateStamp(final BluetoothGattCharacteristic characteristic, final Device.DateStamp date, final int offset) {
        // The three fields go to offset, offset + 1 and offset + 2 as UINT8 and are sent in one
        // write.
        characteristic.setValue(date.year, BluetoothGattCharacteristic.FORMAT_UINT8, offset);
        characteristic.setValue(date.month, BluetoothGattCharacteristic.FORMAT_UINT8, offset + 1);
        characteristic.setValue(date.day, BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2);
        writeCharacteristic(characteristic);
    }

    void writeServiceDateStamp(final BluetoothGattCharacteristic characteristic, final Device.DateStamp date, final int offset) {
        // By default the service date uses the same three-byte layout as the calibration date.
        writeDateStamp(characteristic, date, offset);
    }

    void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Every write helper above ends here, so all characteristic writes go through the device's
        // GATT IO object, the same one enableNotifications uses for descriptors.
        device.getGattIo().writeCharacteristic(characteristic);
    }
}
