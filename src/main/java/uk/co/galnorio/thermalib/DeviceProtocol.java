/*
 * Defines the operations a BleDevice puts to its protocol, each with a neutral default: null
 * strings, zero numbers, NO_VALUE readings and alarms, Celsius, unknown types, and setters that do
 * nothing. Subclasses override only what their device supports, as BaseProtocol does for the GATT
 * events and the identification strings.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * The protocol a BleDevice talks through. This class is the one in use before the services are
 * discovered: it knows nothing of the device, answers neutral values and ignores settings.
 */
class DeviceProtocol {

    /**
     * Shared with subclasses, which bind characteristics and reach the device's IO through it.
     */
    protected final BleDevice device;

    DeviceProtocol(final BleDevice device) {
        this.device = device;
    }

    // GATT events -------------------------------------------------------------------------------

    void onServicesDiscovered(final BluetoothGatt gatt) {
    }

    void bindCharacteristics(final BluetoothGatt gatt) {
    }

    void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
    }

    void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
    }

    /**
     * Called once the device has reported its protocol version.
     */
    public void selectProtocol(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
    }

    /**
     * The characteristics to read when this protocol takes over.
     */
    Collection<BluetoothGattCharacteristic> getProtocolCharacteristics() {
        // Nothing to read when this protocol takes over.
        return Collections.emptyList();
    }

    /**
     * No services are required before this protocol is used.
     */
    UUID[] getRequiredServices() {
        return new UUID[0];
    }

    /**
     * Always false here; BaseProtocol keeps its own flag, set in finishSetup.
     */
    boolean isReady() {
        return false;
    }

    // Device ------------------------------------------------------------------------------------

    String getModelNumber() {
        return null;
    }

    String getSerialNumber() {
        return null;
    }

    String getFirmwareRevision() {
        return null;
    }

    String getHardwareRevision() {
        return null;
    }

    String getSoftwareRevision() {
        return null;
    }

    String getManufacturerName() {
        return null;
    }

    DeviceType getDeviceType() {
        return DeviceType.UNKNOWN;
    }

    int getBatteryLevel() {
        return 0;
    }

    Device.BatteryWarningLevel getBatteryWarningLevel() {
        // Reports FULL, not a warning level, while the battery level itself reads 0.
        return Device.BatteryWarningLevel.FULL;
    }

    int getAutoOffInterval() {
        return 0;
    }

    void setAutoOffInterval(final int seconds) {
    }

    int getMeasurementInterval() {
        return 0;
    }

    void setMeasurementInterval(final int interval) {
    }

    int getTransmissionInterval() {
        return 0;
    }

    void setTransmissionInterval(final int interval) {
    }

    Device.Unit getDisplayedUnit() {
        return Device.Unit.CELSIUS;
    }

    void setDisplayedUnit(final Device.Unit unit) {
    }

    float getEmissivity() {
        return 0.0F;
    }

    void setEmissivity(final float emissivity) {
    }

    int getMaxSensorCount() {
        return 0;
    }

    /**
     * No command is supported, and sendCommand below drops whatever it is given.
     */
    boolean isSupportedCommand(final int command) {
        return false;
    }

    void sendCommand(final int command, final byte[] data) {
    }

    // Sensors -----------------------------------------------------------------------------------

    boolean isSensorEnabled(final int index) {
        return false;
    }

    void setSensorEnabled(final int index, final boolean enabled) {
    }

    Sensor.Type getSensorType(final int index) {
        return Sensor.Type.INPUT_TYPE_UNKNOWN;
    }

    String getSensorName(final int index) {
        return null;
    }

    /**
     * false because the name is not stored; getSensorName still answers null afterwards.
     */
    boolean setSensorName(final int index, final String name) {
        return false;
    }

    /**
     * NO_VALUE is the Sensor marker for no reading; for the alarms below it is also the value
     * AbstractSensor treats as disabled.
     */
    float getReading(final int index) {
        return Sensor.NO_VALUE;
    }

    float getMaxReading(final int index) {
        return Sensor.NO_VALUE;
    }

    float getMinReading(final int index) {
        return Sensor.NO_VALUE;
    }

    void resetMaxReading(final int index) {
    }

    void resetMinReading(final int index) {
    }

    float getHighAlarm(final int index) {
        return Sensor.NO_VALUE;
    }

    void setHighAlarm(final int index, final float alarm) {
    }

    float getLowAlarm(final int index) {
        return Sensor.NO_VALUE;
    }

    void setLowAlarm(final int index, final float alarm) {
    }

    /**
     * Zero, an ordinary number, unlike the NO_VALUE marker used for readings and alarms.
     */
    float getTrimValue(final int index) {
        return 0.0F;
    }

    void setTrimValue(final int index, final float offset) {
    }

    void getTrimSetDate(final int index, final Device.DateStamp stamp) {
        // The stamp is an out-parameter filled by the callee; clearing it means the caller never
        // keeps the date it passed in.
        stamp.clear();
    }

    void setTrimSetDate(final int index, final Device.DateStamp stamp) {
    }
}
