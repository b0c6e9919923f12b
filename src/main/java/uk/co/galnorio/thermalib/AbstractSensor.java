package uk.co.galnorio.thermalib;

import java.util.Locale;

/**
 * Sensor behaviour derived from the other Sensor methods, shared by the sensor classes of the
 * devices. Readings, alarms and trims are in the reading unit (degrees Celsius for temperature).
 */
abstract class AbstractSensor implements Sensor {

    private final int index;

    AbstractSensor(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    /**
     * A new reading has arrived. Every value is taken from the device when asked for, so there is
     * nothing cached to drop.
     */
    void markStale() {
    }

    @Override
    public Sensor.Range getRange() {
        return getType().getRange();
    }

    @Override
    public GenericType getGenericType() {
        return getType().getGenericType();
    }

    @Override
    public State getState() {
        Device device = getDevice();
        switch (device.getConnectionState()) {
            case CONNECTED:
                break;
            case CONNECTING:
                return State.CONNECTING;
            default:
                return State.DISCONNECTED;
        }
        if (!isEnabled()) {
            return State.DISABLED;
        }
        if (isFault()) {
            return State.FAULT;
        }
        return device.getBatteryWarningLevel() == Device.BatteryWarningLevel.CRITICAL ? State.LOW_BATTERY : State.OK;
    }

    /**
     * An enabled sensor without a valid reading (missing, or outside its type's range) is at fault.
     */
    @Override
    public boolean isFault() {
        return isEnabled() && getReading() == NO_VALUE;
    }

    @Override
    public Device.Unit getReadingUnit() {
        return getGenericType().getDefaultUnit();
    }

    @Override
    public Device.Unit getDisplayUnit() {
        return getDevice().getDisplayedUnitForGenericSensorType(getGenericType());
    }

    @Override
    public float inCurrentUnits(float degCelsius) {
        return getGenericType() == GenericType.TEMPERATURE ? ThermaUtils.toDisplayUnit(degCelsius, getDisplayUnit()) : degCelsius;
    }

    @Override
    public String getReadingAsDisplayed() {
        float reading = getReading();
        if (reading == NO_VALUE) {
            return "---";
        }
        Device.Unit unit = getGenericType() == GenericType.TEMPERATURE ? getDisplayUnit() : getReadingUnit();
        return String.format(Locale.US, "%.1f%s", inCurrentUnits(reading), unit.getUnitString());
    }

    @Override
    public LimitTrimUnit getLimitTrimUnit() {
        switch (getReadingUnit()) {
            case CELSIUS:
                return LimitTrimUnit.LIMIT_TRIM_UNIT_DEG_CELSIUS;
            case FAHRENHEIT:
                return LimitTrimUnit.LIMIT_TRIM_UNIT_DEG_FARENHEIT;
            case RELATIVEHUMIDITY:
                return LimitTrimUnit.LIMIT_TRIM_UNIT_PERCENT_RELATIVE_HUMIDITY;
            case PH:
                return LimitTrimUnit.LIMIT_TRIM_UNIT_PH;
            default:
                return LimitTrimUnit.LIMIT_TRIM_UNIT_UNKNOWN;
        }
    }

    // An alarm set to NO_VALUE is disabled.

    @Override
    public boolean isLowAlarmEnabled() {
        return getLowAlarm() != NO_VALUE;
    }

    @Override
    public boolean isHighAlarmEnabled() {
        return getHighAlarm() != NO_VALUE;
    }

    @Override
    public boolean isLowAlarmBreached() {
        float reading = getReading();
        return isLowAlarmEnabled() && reading != NO_VALUE && reading < getLowAlarm();
    }

    @Override
    public boolean isHighAlarmBreached() {
        float reading = getReading();
        return isHighAlarmEnabled() && reading != NO_VALUE && reading > getHighAlarm();
    }

    @Override
    public boolean isLowAlarmSignalled() {
        return isLowAlarmBreached();
    }

    @Override
    public boolean isHighAlarmSignalled() {
        return isHighAlarmBreached();
    }

    @Override
    public void disableLowAlarm() {
        setLowAlarm(NO_VALUE);
    }

    @Override
    public void disableHighAlarm() {
        setHighAlarm(NO_VALUE);
    }
}
