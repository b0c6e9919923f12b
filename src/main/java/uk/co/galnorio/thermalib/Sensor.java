/*
 * Defines the sensor contract: a sensor belongs to a Device and reports its state, readings,
 * alarms, trim value and units. Each Type constant fixes a display name, a range and a generic
 * kind, and each GenericType names the default Device.Unit for that kind, so a sensor's type leads
 * to its default unit. Range.rangeInUnits converts a range through ThermaUtils for display.
 */
package uk.co.galnorio.thermalib;

public interface Sensor {

    float NO_VALUE = -9999;

    /**
     * toString returns the lower-case display text, so LOW_BATTERY prints as "low battery"; name()
     * still gives the constant name.
     */
    enum State {
        DISCONNECTED("disconnected"),
        CONNECTING("connecting"),
        OK("ok"),
        LOW_BATTERY("low battery"),
        FAULT("fault"),
        DISABLED("disabled");

        private String displayName;

        State(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return this.displayName;
        }
    }

    enum Type {
        INPUT_TYPE_UNKNOWN("(Unknown type)", -273, 500, GenericType.UNKNOWN),
        INPUT_TYPE_K_THERMOCOUPLE("Detachable type-K Thermocouple", -200, 1372, GenericType.TEMPERATURE),
        INPUT_TYPE_K_THERMOCOUPLE_FIXED("Fixed type-K Thermocouple", -50, 300, GenericType.TEMPERATURE),
        INPUT_TYPE_INFRARED_TYPE_1("Infrared (Type 1)", -50, 350, GenericType.TEMPERATURE),
        INPUT_TYPE_SIMULATED("Simulated", -200, 1372, GenericType.TEMPERATURE),
        INPUT_TYPE_INTERNAL_THERMISTOR("Internal Thermistor", 0, 50, GenericType.TEMPERATURE),
        INPUT_TYPE_EXTERNAL_THERMISTOR("External Thermistor", -40, 125, GenericType.TEMPERATURE),
        INPUT_TYPE_T_THERMOCOUPLE("T Thermocouple", -100, 400, GenericType.TEMPERATURE),
        INPUT_TYPE_HUMIDITY_TEMPERATURE("Humidity Temperature", -20, 85, GenericType.TEMPERATURE),
        INPUT_TYPE_HUMIDITY("Humidity", 0, 100, GenericType.HUMIDITY),
        /**
         * Shares the display name "External Thermistor" and the range -40 to 125 with
         * INPUT_TYPE_EXTERNAL_THERMISTOR, so toString cannot tell the two apart; compare the
         * constants or name() instead.
         */
        INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR("External Thermistor", -40, 125, GenericType.TEMPERATURE),
        INPUT_TYPE_DISHTEMP_BLUE("DishTemp Blue", 0, 90, GenericType.TEMPERATURE);

        private String displayName;
        private Sensor.Range range;
        private GenericType genericType;

        /**
         * Builds one Range per constant when the enum is initialised, and getRange returns that
         * same instance, not a copy.
         */
        Type(String displayName, float rangeFrom, float rangeTo, GenericType genericType) {
            this.displayName = displayName;
            this.range = new Sensor.Range(rangeFrom, rangeTo);
            this.genericType = genericType;
        }

        public GenericType getGenericType() {
            return this.genericType;
        }

        public Sensor.Range getRange() {
            return this.range;
        }

        @Override
        public String toString() {
            return this.displayName;
        }
    }

    enum GenericType {
        UNKNOWN(Device.Unit.UNKNOWN),
        TEMPERATURE(Device.Unit.CELSIUS),
        HUMIDITY(Device.Unit.RELATIVEHUMIDITY),
        ACIDITY(Device.Unit.PH);
        /**
         * The default unit field and its getter have package access, so only classes in this
         * package can read them.
         */
        Device.Unit defaultUnit;

        GenericType(Device.Unit defaultUnit) {
            this.defaultUnit = defaultUnit;
        }

        Device.Unit getDefaultUnit() {
            return this.defaultUnit;
        }
    }

    enum LimitTrimUnit {
        LIMIT_TRIM_UNIT_UNKNOWN("(Unknown unit)"),
        LIMIT_TRIM_UNIT_DEG_CELSIUS("°C"),
        LIMIT_TRIM_UNIT_DEG_FARENHEIT("°F"),
        LIMIT_TRIM_UNIT_PERCENT_RELATIVE_HUMIDITY("% relative humidity"),
        LIMIT_TRIM_UNIT_PH("(pH)");
        private String displayName;

        LimitTrimUnit(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return this.displayName;
        }
    }

    /**
     * low and high are public and can be changed; the constructor has package access, so code
     * outside the package gets ranges from getRange or rangeInUnits.
     */
    class Range {
        public float low;
        public float high;

        Range(float low, float high) {
            this.low = low;
            this.high = high;
        }

        @SuppressWarnings("unused")
        public Sensor.Range rangeInUnits(Device.Unit newUnit) {
            // Converts each bound with ThermaUtils.toDisplayUnit, then rounds low up and high
            // down, so the result never reaches past the converted range; converted bounds of 32.4
            // and 98.6 give 33 and 98.
            return new Sensor.Range((float) Math.ceil(ThermaUtils.toDisplayUnit(low, newUnit)), (float) Math.floor(ThermaUtils.toDisplayUnit(high, newUnit)));
        }
    }

    Type getType();

    Sensor.Range getRange();

    GenericType getGenericType();

    int getIndex();

    State getState();

    void setEnabled(boolean enabled);

    boolean isEnabled();

    boolean isFault();

    float getTrimValue();

    void setTrimValue(float value);

    float inCurrentUnits(float degCelsius);

    float getReading();

    @SuppressWarnings("unused")
    long getReadingTimestamp();

    @SuppressWarnings("unused")
    float getMaxReading();

    @SuppressWarnings("unused")
    float getMinReading();

    @SuppressWarnings("unused")
    void resetMaxReading();

    @SuppressWarnings("unused")
    void resetMinReading();

    String getReadingAsDisplayed();

    String getName();

    boolean setName(String friendlyName);

    @SuppressWarnings("unused")
    boolean isLowAlarmEnabled();

    @SuppressWarnings("unused")
    boolean isHighAlarmEnabled();

    @SuppressWarnings("unused")
    boolean isLowAlarmBreached();

    @SuppressWarnings("unused")
    boolean isHighAlarmBreached();

    @SuppressWarnings("unused")
    boolean isLowAlarmSignalled();

    @SuppressWarnings("unused")
    boolean isHighAlarmSignalled();

    float getLowAlarm();

    @SuppressWarnings("unused")
    void setLowAlarm(float degC);

    @SuppressWarnings("unused")
    float getHighAlarm();

    @SuppressWarnings("unused")
    void setHighAlarm(float degC);

    @SuppressWarnings("unused")
    void disableLowAlarm();

    @SuppressWarnings("unused")
    void disableHighAlarm();

    LimitTrimUnit getLimitTrimUnit();

    /**
     * Returns void and fills the DateStamp it is given, so the caller supplies the object that
     * receives the date.
     */
    void getTrimSetDate(Device.DateStamp returnArgument);

    void setTrimSetDate(Device.DateStamp date);

    Device getDevice();

    Device.Unit getDisplayUnit();

    Device.Unit getReadingUnit();

}
