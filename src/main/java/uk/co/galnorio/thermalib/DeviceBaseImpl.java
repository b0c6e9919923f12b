package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains code shared between multiple types of DeviceImpl classes.
 */
abstract class DeviceBaseImpl implements Device {
    /**
     * Starts as UNKNOWN unless the four-argument constructor supplies a state. Only
     * updateConnectionState() broadcasts a change, so an initial state set here is never
     * announced.
     */
    private ConnectionState connectionState = ConnectionState.UNKNOWN;
    private List<Sensor> sensors = new ArrayList<Sensor>();
    /**
     * Integer.MIN_VALUE means no reading yet. BroadcastDispatcher uses the same value when an RSSI
     * broadcast lacks its value extra.
     */
    private int rssi = Integer.MIN_VALUE;
    /**
     * Meaningful only while CONNECTED. setReadyState() refuses to raise it otherwise, and
     * isReady() clears it once the connection is gone.
     */
    private boolean ready = false;
    private boolean alarmSettingsAreLimits = false;
    @Nullable
    private String localName = null;

    private int transportType;
    /**
     * The address doubles as the identifier. equals() and hashCode() depend on it, so it must not
     * be null.
     */
    private String identifier;

    DeviceBaseImpl(Context context, String address, int transportType) {
        this.context = context;
        this.transportType = transportType;
        this.identifier = address;
    }

    /**
     * Assigns the state directly without a broadcast, so listeners receive no change event for
     * this initial value.
     */
    DeviceBaseImpl(Context context, String address, int transportType, ConnectionState initialConnectionState) {
        this(context, address, transportType);
        this.connectionState = initialConnectionState;
    }

    /**
     * dispatchIntent() uses this context to reach the ThermaLib instance that posts every
     * broadcast.
     */
    private final Context context;


    protected Context getContext() { return context; }

    protected abstract Sensor createSensor(int index);

    private void notifyDataReady() {
        sendBroadcast("uk.co.galnorio.thermalib.drdy", System.currentTimeMillis());
    }

    void notifyMessage(String messageContent, long timestamp) {
        // The state change is applied first, so when the state actually changes, a
        // connection-change broadcast is posted before the message broadcast.
        updateConnectionState(ConnectionState.UNSUPPORTED, timestamp);
        sendBroadcastWithExtra(
                "uk.co.galnorio.thermalib.dmsg",
                "uk.co.galnorio.thermalib.dmsgcontent",
                messageContent,
                timestamp
        );
    }

    protected void notifyUpdated(long timestamp) {
        sendBroadcast("uk.co.galnorio.thermalib.dupd", timestamp);
    }

    /**
     * The reason enum is stored as a Serializable extra and read back with getSerializableExtra().
     * The runtime message extra is added only when non-null, so the receiver sees null otherwise.
     */
    void notifyUnexpectedDisconnection(@Nullable String runtimeMessage, ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.unxdscn");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        intent.putExtra("uk.co.galnorio.thermalib.ddr", reason);
        if (runtimeMessage != null) {
            intent.putExtra("uk.co.galnorio.thermalib.sysmsg", runtimeMessage);
        }
        dispatchIntent(intent, System.currentTimeMillis());
    }


    /**
     * Only broadcasts the value. The stored rssi changes only through setRssi().
     */
    void notifyRssi(int rssi, long timestamp) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.drssi");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        intent.putExtra("uk.co.galnorio.thermalib.drssival", rssi);
        dispatchIntent(intent, timestamp);
    }

    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }

    void notifyRefreshComplete(boolean wasUserInitiated) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.drfrcmplt");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        intent.putExtra("uk.co.galnorio.thermalib.usrref", wasUserInitiated);
        dispatchIntent(intent, System.currentTimeMillis());
    }

    void notifyBatteryLevel(int batteryLevel, long timestamp) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.dbat");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        intent.putExtra("uk.co.galnorio.thermalib.dbatlev", batteryLevel);
        dispatchIntent(intent, timestamp);
    }

    void notifyNotification(int id, byte[] payload, long timestamp) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.dnot");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        intent.putExtra("uk.co.galnorio.thermalib.dnotid", id);
        intent.putExtra("uk.co.galnorio.thermalib.dnotpyld", payload);
        dispatchIntent(intent, timestamp);
    }

    /**
     * Every device broadcast carries the address and transport extras. BroadcastDispatcher uses
     * them to look up the device, and without the address it never takes the device path.
     */
    private void sendBroadcast(String eventType, long timestamp) {
        Intent intent = new Intent(eventType);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        dispatchIntent(intent, timestamp);
    }

    private void sendBroadcastWithExtra(String eventType, String extraName, String extraContent, long timestamp) {
        Intent intent = new Intent(eventType);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType());
        intent.putExtra(extraName, extraContent);
        dispatchIntent(intent, timestamp);
    }


    void updateConnectionState(ConnectionState newState, long timestamp) {
        ConnectionState oldState = connectionState;
        // The field is written before the broadcast because the receiver reads the state from the
        // device rather than from the intent. Setting the same state again is silent.
        connectionState = newState;

        if (oldState != newState) {
            sendBroadcast("uk.co.galnorio.thermalib.dcnxchng", timestamp);
        }
    }

    /**
     * Only a false-to-true transition while CONNECTED notifies drdy, so repeated true calls
     * broadcast once. A false call never notifies.
     */
    void setReadyState(boolean isReady) {
        if (isReady) {
            if (connectionState != ConnectionState.CONNECTED) {
                Log.e("DeviceBaseImpl", "INTERNAL ERROR: Cannot set ready state true: Device is not connected: " + getDeviceName());
                // A refused request also clears any earlier ready flag.
                ready = false;
                return;
            }

            if (ready == false) {
                ready = true;
                Log.d("DeviceBaseImpl", getDeviceName() + ": notifying ready");
                ThermaUtils.logTiming(this, "Ready");
                notifyDataReady();
            }
        }
        else {
            // Don't notify
            ready = false;
        }
    }


// Public interface ________________________________________________________________________________


    /**
     * Get a human-readable summary of the Device's main properties, for displaying to users.
     */
    @Override
    public String description() {
        StringBuilder sb = new StringBuilder();
        sb.append("Device{");
        appendDetails(sb);
        sb.append("\n}");
        return sb.toString();
    }

    /**
     * Tests for value equality of two devices, by checking identifier and transport type.
     */
    @Override
    public boolean equals(Object other) {
        // Note: If you change this, also handle hashCode()
        boolean equal = (this == other);
        // Exact class match, so devices of different implementation classes are never equal, even
        // with the same identifier and transport.
        if (!equal && other != null && other.getClass() == this.getClass()) {
            Device otherDev = (Device)other;
            // Both the transport type AND the identifier must match.
            equal  = (getTransportType()  == otherDev.getTransportType())
                  && (getIdentifier() .equals(otherDev.getIdentifier()));
        }
        return equal;
    }

    /**
     * Returns the alarm trigger point setting type.
     *
     * @return A boolean value representing the alarm trigger point setting type.
     */
    @Override
    public boolean getAlarmSettingsAreLimits() {
        return alarmSettingsAreLimits;
    }

    /**
     * Get the Auto Off interval. Not supported by default: returns zero.
     */
    @Override
    public int getAutoOffInterval() {
        reportUnsupported("getAutoOffInterval");
        return 0;
    }

    @Override
    public BatteryWarningLevel getBatteryWarningLevel() {
        reportUnsupported("getBatteryWarningLevel");
        // Logs the call as unsupported and then reports FULL.
        return BatteryWarningLevel.FULL;
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Get the address of the device, which is its identifier.
     */
    @Override
    public String getDeviceAddress() {
        return getIdentifier();
    }

    /**
     * Returns the emissivity setting in use. Not supported by default: returns zero.
     */
    @Override
    public float getEmissivity() {
        reportUnsupported("getEmissivity");
        return 0.0f;
    }

    @Override
    public int getFeatures() {
        // The features come from the device type, not from the individual device.
        return getDeviceType().getFeatures();
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * Get the last time at which a setting was changed. Not supported by default: returns 0.
     */
    @Override
    public long getLastSettingsUpdateTime() {
        reportUnsupported("getLastSettingsUpdateTime");
        return 0;
    }

    /**
     * Returns time of last transmission. Not supported by default: returns 0.
     */
    @Override
    public long getLastTransmissionTime() {
        reportUnsupported("getTransmissionTime");
        return 0;
    }

    /**
     * Getter for local name.
     */
    @Override
    @Nullable
    public String getLocalName() {
        return this.localName;
    }

    /**
     * Get the time (epoch) of the next expected transmission received from the Device
     */
    @Override
    public long getNextTransmissionTime() {
        if (getTransportType() != 2) {
            // No unsupported warning for transport type 2.
            reportUnsupported("getTransmissionTime");
        }
        return 0;
    }

    /**
     * Get the Poll Interval. Not supported by default: returns zero.
     */
    @Override
    public int getPollInterval() {
        reportUnsupported("getPollInterval");
        return 0;
    }

    @Override
    public int getRssi() {
        return this.rssi;
    }

    /**
     * Get the default Sensor
     */
    @Override
    public final Sensor getSensor(int index) {
        // If the device is expected to have a sensor at this index, return it:
        return (index >= 0 && index < sensors.size() && index < getMaxSensorCount()) ? sensors.get(index) : null;
    }

    /**
     * Returns a list of all available sensors on this Device
     *
     * @return List of sensors
     */
    @Override
    public final List<Sensor> getSensors() {
        // Returns the field itself, not a copy. synchronizeSensors() grows and trims this same
        // list.
        return sensors;
    }

    @Override
    public float getHighAutoScaleValue() {
        return 1000.0f;
    }

    @Override
    public float getLowAutoScaleValue() {
        return -200.0f;
    }

    @Override
    public Unit getTemperatureDisplayUnit() {
        return getDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE);
    }

    /**
     * Get the transmission or measurement interval.
     *
     * @return The transmission interval.
     */
    @Override
    public int getTransmissionInterval() {
        return getMeasurementInterval();
    }

    @Override
    public int getTransportType() {
        return this.transportType;
    }

    /**
     * Get the device's temperature units setting
     *
     * @return the temperature units setting
     */
    @Override
    public Unit getUnit() {
        return getTemperatureDisplayUnit();
    }

    /**
     * Gets whether the current device has the given feature.
     * @param feature A feature flag.
     * @return <code>true</code> if the device has the feature.
     */
    @Override
    public boolean hasFeature(int feature) {
        int features = getFeatures();
        // True if any bit of the argument is set, so a mask of several flags passes when just one
        // matches. A zero argument is always false.
        return (features & feature) != 0;
    }

    /**
     * Override of hashCode(), because we override equals().
     */
    @Override
    public int hashCode() {
        // Uses only the identifier. Devices that are equal always share it, so this agrees with
        // equals(). Devices that differ only by transport share a hash value but stay unequal.
        return getIdentifier().hashCode();
    }

    /**
     * Returns the temperature in whatever units are currently set, converting from default Centigrade units.
     *
     * @param centigradeTemp A temperature value in centigrade degrees.
     * @return A temperature value in the device's current units
     */
    @Override
    public float inCurrentUnits(float centigradeTemp) {
        float correctUnits = centigradeTemp;

        // -9999 marks a missing temperature and is never converted.
        if (centigradeTemp != Sensor.NO_VALUE) {
            switch (getUnit()) {
                // Any unit other than FAHRENHEIT is returned unchanged.
                default:
                    // Do nothing
                    break;

                case FAHRENHEIT:
                    // For example, 100 °C gives 100 × 1.8 + 32 = 212 °F, and −40 °C gives −40 °F.
                    correctUnits = centigradeTemp * 1.8f + 32.0f;
                    break;
            }
        }

        return correctUnits;
    }

    /**
     * @return <code>true</code> if the device is connected, by any transport layer.
     */
    @Override
    public boolean isConnected() {
        return (this.connectionState == ConnectionState.CONNECTED);
    }

    /**
     * @return <code>true</code> if the device is connected and has been marked ready.
     */
    @Override
    public boolean isReady() {
        // A side effect: once the connection drops, ready stays false after reconnecting until
        // setReadyState(true) is called again.
        if (this.connectionState != ConnectionState.CONNECTED) {
            this.ready = false;
        }
        return ready;
    }

    @Override
    public void requestConnection() throws IllegalStateException, ThermaLibException {
        reportUnsupported("requestConnection");
    }

    @Override
    public void requestDisconnection() throws IllegalStateException {
        reportUnsupported("requestDisconnection");
    }


    @Override
    public void sendCommand(int commandCode, byte[] commandData) {
        reportUnsupported("sendCommand");
    }

    /**
     * Set the alarm trigger point setting type.
     *
     * If the alarm trigger point setting type is not set, then it defaults to false.
     *
     * @param alarmSettingsAreLimits The alarm trigger point setting type.
     */
    @Override
    public void setAlarmSettingsAreLimits(boolean alarmSettingsAreLimits) {
        this.alarmSettingsAreLimits = alarmSettingsAreLimits;
    }

    /**
     * Change the given device name. Not supported by default.
     *
     * @param aliasName name
     */
    @Override
    public void setDeviceName(String aliasName) {
        reportUnsupported("setDeviceName");
    }

    /**
     * Sets the emissivity setting. Not supported by default.
     *
     * @param newEmissivity The emissivity setting.
     *
     * @throws ThermaLibException always, as the device does not support it.
     */
    @Override
    public void setEmissivity(float newEmissivity) throws ThermaLibException {
        // Unlike the unsupported getters, which only log, this throws.
        throw new ThermaLibException(String.format("setEmissivity() attempted on unsupported device %s(type %s)",
                getSerialNumber(),
                getDeviceType().toString()));
    }

    @Override
    public void setLocalName(@Nullable String localName) {
        this.localName = localName;
    }

    /**
     * Set the Poll Interval. Not supported by default.
     *
     * @throws ThermaLibException always, as the device is not polled.
     */
    @Override
    public void setPollInterval(int interval) throws ThermaLibException {
        throw new ThermaLibException("Attempt to set poll rate on a non-polled device");
    }

    /**
     * Set the device's temperature units.
     *
     * @param newUnit The units
     */
    @Override
    public void setTemperatureDisplayUnit(Unit newUnit) {
        setDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE, newUnit);
    }

    /**
     * Set the transmission or measurement interval.
     *
     * @param transmissionInterval The transmission interval.
     */
    @Override
    public void setTransmissionInterval(int transmissionInterval) {
        // Transmission interval and measurement interval are the same setting here.
        setMeasurementInterval(transmissionInterval);

    }

    /**
     * Set the device's temperature units
     *
     * @param newUnit
     */
    @Override
    public void setUnit(Device.Unit newUnit) {
        setTemperatureDisplayUnit(newUnit);
    }

    @Override
    public void requestConnection(String connectionParam) throws IllegalStateException, ThermaLibException {
        // The parameter is ignored.
        requestConnection();
    }

    @Override
    public void requestConnection(int connectionParam) throws IllegalStateException, ThermaLibException {
        // The parameter is ignored.
        requestConnection();
    }


    /**
     * Create and add device's sensors if necessary, up to the maximum number possible,
     * then remove any sensors beyond that maximum.
     */
    final void synchronizeSensors() {
        // The same list as the field, so addSensor() changes are visible through sensors.size()
        // inside the loops.
        final List<Sensor> sensors = getSensors();

        // If any new sensors need to be added, add them.
        final int maxSensorCount = getMaxSensorCount();
        // A sensor is created only for indices at or beyond the current size, and existing ones
        // are kept. For example, with size 1 and a maximum of 3, sensors 1 and 2 are created, each
        // at the index matching its list position.
        for (int i = 0; i < maxSensorCount; i++) {
            if (i < sensors.size()) continue; // have already got it!
            addSensor(this.createSensor(i));
        }

        // Remove any surplus sensors beyond the maximum.
        for (int i, sz = sensors.size(); (i = sz) > maxSensorCount; sz = i-1) {
            // Trims from the end until the size equals the maximum. For example, with size 5 and a
            // maximum of 3, index 4 and then index 3 are removed, and the loop stops at size 3.
            sensors.remove(i-1);
        }
    }

    private void addSensor(Sensor sensor) {
        sensors.add(sensor);
    }

    /**
     * Logs that the given Device method is not supported by this device.
     */
    protected void reportUnsupported(String method) {
        // Only logs. Callers carry on and return their default values.
        ThermaUtils.logUnimplemented(this, "Device." + method);
    }

    @Override
    public abstract int getMaxSensorCount();


    /**
     * This method can be overridden by any subclasses that have remote settings. It returns null
     * in the case that a device does not provide remote settings.
     * @return remote settings for this device, or null if the device does not support them
     */
    @Nullable
    @Override
    public RemoteSettings getRemoteSettings() {
        return null;
    }

    @Override
    public boolean isSupportedCommand(int commandId) {
        return false;
    }

    /**
     * Helper to generate messages for device description.
     * @param sb a StringBuilder on which to call append()
     */
    void appendDetails(StringBuilder sb) {
        sb.append("\n\tNAME: "); sb.append(this.getDeviceName());
        sb.append("\n\tADDRESS: "); sb.append(this.getIdentifier());
        sb.append("\n\tCONNECTION STATE: "); sb.append(this.getConnectionState().toString());
        sb.append("\n\tBATTERY LEVEL:"); sb.append(this.getBatteryLevel());
        sb.append("\n\tRSSI:"); sb.append(this.getRssi());
    }

    /**
     * Stamps the intent with the given time and posts it through the ThermaLib instance.
     * @param intent intent to dispatch
     * @param tmstmp timestamp to attach
     */
    private void dispatchIntent(Intent intent, long tmstmp) {
        // BroadcastDispatcher reads this timestamp and falls back to the current time if it is
        // missing.
        intent.putExtra("uk.co.galnorio.thermalib.tmstmp", tmstmp);
        ((ThermaLibImpl) ThermaLib.instance(this.getContext())).postBroadcast(intent);
    }

}
