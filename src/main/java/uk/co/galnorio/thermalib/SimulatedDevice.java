/*
 * Simulates a device of transport 128 with two sensors, keeping all its state in memory.
 * Connecting steps straight through CONNECTING and CONNECTED, synchronises the sensors, then marks
 * the device ready. Each sensor computes its reading from the wall clock only when getReading() is
 * called. It also tracks the maximum and minimum of the readings returned so far.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;

/**
 * A device of the simulation transport (128). Its sensors read values computed from the clock.
 */
class SimulatedDevice extends DeviceBaseImpl
{
    private static final int SENSOR_COUNT = 2;

    private final String name;
    private Device.Unit displayUnit = Device.Unit.CELSIUS;
    private int measurementInterval = 1;

    SimulatedDevice(Context context, String name, String identifier)
    {
        super(context, identifier, 128, ConnectionState.DISCONNECTED);
        this.name = name;
    }

    @Override
    protected Sensor createSensor(int index)
    {
        return new SimulatedSensor(index);
    }

    @Override
    public void requestConnection() throws IllegalStateException, ThermaLibException
    {
        // Both transitions are reported back to back with no delay. synchronizeSensors() runs
        // before setReadyState(true), so sensor set-up is done before readiness is reported.
        updateConnectionState(ConnectionState.CONNECTING, System.currentTimeMillis());
        updateConnectionState(ConnectionState.CONNECTED, System.currentTimeMillis());
        synchronizeSensors();
        setReadyState(true);
    }

    @Override
    public void requestDisconnection() throws IllegalStateException
    {
        updateConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
    }

    @Override
    public String getDeviceName() { return name; }

    @Override
    public DeviceType getDeviceType() { return DeviceType.SIMULATED; }

    @Override
    public int getMaxSensorCount() { return SENSOR_COUNT; }

    @Override
    public boolean isSensorEnabled(int index)
    {
        // A null sensor for the index counts as disabled instead of causing an exception.
        Sensor sensor = getSensor(index);
        return sensor != null && sensor.isEnabled();
    }

    @Override
    public int getBatteryLevel() { return 100; }

    @Override
    public void setAutoOffInterval(int seconds) { reportUnsupported("setAutoOffInterval"); }

    @Override
    public int getMeasurementInterval() { return measurementInterval; }

    /**
     * Only stored and returned; no reading depends on it.
     */
    @Override
    public void setMeasurementInterval(int measurementInterval) { this.measurementInterval = measurementInterval; }

    @Override
    public Device.Unit getDisplayedUnitForGenericSensorType(Sensor.GenericType genericType) { return displayUnit; }

    /**
     * One unit is kept for all generic types, so setting it for one type changes what every type
     * returns.
     */
    @Override
    public void setDisplayedUnitForGenericSensorType(Sensor.GenericType genericType, Device.Unit unit) { displayUnit = unit; }

    @Override
    public String getModelNumber() { return "Simulator"; }

    @Override
    public String getSerialNumber() { return getIdentifier(); }

    @Override
    public String getFirmwareRevision() { return "1.00"; }

    @Override
    public String getHardwareRevision() { return "1.0"; }

    @Override
    public String getSoftwareRevision() { return "1.0"; }

    @Override
    public String getManufacturerName() { return "Simulation"; }

    /**
     * Reports the hardware revision, "1.0", as the protocol version.
     */
    @Override
    public String getProtocolVersion() { return getHardwareRevision(); }

    @Override
    public void updateRssi() { reportUnsupported("updateRssi"); }

    /**
     * Readings are computed when read, so a refresh has nothing to fetch.
     */
    @Override
    public void refresh() { notifyRefreshComplete(true); }

    class SimulatedSensor extends AbstractSensor
    {
        private String name;
        private boolean enabled = true;
        /**
         * NO_VALUE marks an alarm that is not set. For the max and min fields it means no reading
         * has been taken since the last reset.
         */
        private float highAlarm = NO_VALUE;
        private float lowAlarm = NO_VALUE;
        private float maxReading = NO_VALUE;
        private float minReading = NO_VALUE;
        private float trimValue = 0.0f;
        private Device.DateStamp trimSetDate;
        private long readingTimestamp = 0;

        SimulatedSensor(int index)
        {
            super(index);
            name = "Sensor " + (index + 1);
        }

        /**
         * A wave of period 60 s around 20 °C, offset by 5 °C per sensor, plus the trim.
         */
        public float getReading()
        {
            if (!enabled)
                return NO_VALUE;

            // The timestamp is taken just before the value is computed, so both describe the same
            // instant. A disabled sensor leaves the previous timestamp unchanged.
            readingTimestamp = System.currentTimeMillis();
            // The phase is the position within the current minute. At 15 s past the minute,
            // sin(2π·15000/60000) = sin(π/2) = 1, so sensor index 1 with zero trim reads 20 + 5 +
            // 10 = 35. Sensor 0 with zero trim swings between 10 and 30 each minute.
            float reading = 20.0f + 5.0f * getIndex() + 10.0f * (float) Math.sin(2 * Math.PI * (readingTimestamp % 60000) / 60000.0) + trimValue;
            // The first reading after a reset replaces NO_VALUE instead of being compared with it.
            maxReading = maxReading == NO_VALUE ? reading : Math.max(maxReading, reading);
            minReading = minReading == NO_VALUE ? reading : Math.min(minReading, reading);
            return reading;
        }

        public long getReadingTimestamp() { return readingTimestamp; }

        public float getMaxReading() { return maxReading; }

        public float getMinReading() { return minReading; }

        public void resetMaxReading() { maxReading = NO_VALUE; }

        public void resetMinReading() { minReading = NO_VALUE; }

        public Device getDevice() { return SimulatedDevice.this; }

        public Sensor.Type getType() { return Sensor.Type.INPUT_TYPE_SIMULATED; }

        public String getName() { return name; }

        public boolean setName(String name)
        {
            this.name = name;
            return true;
        }

        public boolean isEnabled() { return enabled; }

        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        public float getHighAlarm() { return highAlarm; }

        public void setHighAlarm(float degC) { highAlarm = degC; }

        public float getLowAlarm() { return lowAlarm; }

        public void setLowAlarm(float degC) { lowAlarm = degC; }

        public float getTrimValue() { return trimValue; }

        public void setTrimValue(float value) { trimValue = value; }

        public void getTrimSetDate(Device.DateStamp stamp)
        {
            // With no date set, the caller's stamp is cleared rather than left holding its old
            // contents.
            if (trimSetDate == null)
                stamp.clear();
            else
                stamp.copyFrom(trimSetDate);
        }

        public void setTrimSetDate(Device.DateStamp date)
        {
            // Only year, month and day go into a new DateStamp, so later changes to the caller's
            // object do not alter the stored date.
            trimSetDate = new Device.DateStamp(date.year, date.month, date.day);
        }
    }
}
