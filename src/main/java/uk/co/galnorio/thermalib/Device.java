/*
 * Defines the device contract of the library with the small value types it uses: feature bits,
 * integer codes for notifications and commands, display units, connection states, battery levels
 * and a two-digit-year date. DateStamp is the only nested type with logic of its own: it checks
 * each date before storing it, orders dates by year, then month, then day, and prints the year
 * offset by 2000.
 */
package uk.co.galnorio.thermalib;

import java.util.List;
import java.util.Locale;

/**
 * Interface to a Device object
 */
public interface Device {

    /**
     * Each constant takes its own bit, from bit 0 up to bit 8, so several can be combined into one
     * int with bitwise OR; for example AUTO_OFF | EMISSIVITY is 1 + 4 = 5.
     */
    class Feature {
        public static final int AUTO_OFF = (1 << 0);
        public static final int POLLED_DEVICE = (1 << 1);
        public static final int EMISSIVITY = (1 << 2);
        public static final int DISPLAY = (1 << 3);
        public static final int ASYNCHRONOUS_SETTINGS = (1 << 4);
        public static final int ALARM = (1 << 5);
        public static final int SETTABLE_ALARMS = (1 << 6);
        public static final int MAX_READING = (1 << 7);
        public static final int MIN_READING = (1 << 8);
    }

    class DateStamp implements Comparable<DateStamp> {

        /**
         * Days per month in a non-leap year, indexed by month minus one; isValidDate handles
         * February separately.
         */
        static byte[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        /**
         * The fields are public, so writing them directly skips the checks that set and the
         * three-argument constructor apply.
         */
        public byte day;
        public byte month;
        public byte year;

        /**
         * Accepts years 1 to 99, months 1 to 12 and days from 1 to the month's length; year is a
         * signed byte, so negative values fail the first test. Months are range-checked before the
         * array lookup, so month - 1 is always 0 to 11. Example: month 2, day 29 fails for year 5,
         * since 5 % 4 is 1, but passes for year 8; day 30 in February fails for every year.
         */
        static boolean isValidDate(byte year, byte month, byte day) {
            if (year > 99 || year <= 0 || month < 1 || month > 12 || day < 1) return false;
            if (month != 2 && day > daysInMonth[month - 1]) return false;
            // February: 29 days only in years divisible by 4
            if (month == 2 && day > 28 && (year % 4 != 0 || day > 29)) return false;
            return true;
        }

        /**
         * Leaves all three fields at zero, which isValidDate rejects, so the stamp holds no valid
         * date until set is called.
         */
        public DateStamp() {
        }

        /**
         * Returns to the same all-zero state as the no-argument constructor; copyFrom on a cleared
         * source then throws, because year 0 fails validation.
         */
        public void clear() {
            day = 0;
            month = 0;
            year = 0;
        }

        /**
         * Validates before assigning, so an invalid date throws IllegalArgumentException and the
         * earlier year, month and day stay unchanged.
         */
        public void set(byte year, byte month, byte day) {
            if (isValidDate(year, month, day)) {
                this.year = year;
                this.month = month;
                this.day = day;
            } else {
                throw new IllegalArgumentException("Device.DateStamp validation error");
            }
        }

        @Override
        public String toString() {
            // The year byte is an offset from 2000 and each part is zero-padded, so year 7 prints
            // as 2007 and month 3 as 03; Locale.US fixes the digits whatever the default locale.
            return String.format(Locale.US, "%04d/%02d/%02d", year + 2000, month, day);
        }

        public DateStamp(byte year, byte month, byte day) {
            if (isValidDate(year, month, day)) {
                this.year = year;
                this.month = month;
                this.day = day;
            } else {
                throw new IllegalArgumentException("Device.DateStamp validation error");
            }
        }

        @Override
        public int compareTo(DateStamp o) {
            // Compares year first, then month, then day, and returns only -1, 0 or 1.
            if (o.year < year) return 1;
            if (o.year > year) return -1;
            if (o.month < month) return 1;
            if (o.month > month) return -1;
            if (o.day < day) return 1;
            if (o.day > day) return -1;
            return 0;
        }

        /**
         * Goes through set, so the source is checked again and an all-zero or otherwise invalid
         * source throws IllegalArgumentException.
         */
        void copyFrom(DateStamp src) {
            set(src.year, src.month, src.day);
        }

    }

    /**
     * The private constructor stops instantiation; the class only holds the codes and the toString
     * lookup.
     */
    class NotificationType {
        public static final int NONE = 0;
        public static final int BUTTON_PRESSED = 1;
        public static final int SHUTDOWN = 2;
        public static final int INVALID_SETTING = 3;
        public static final int INVALID_COMMAND = 4;
        public static final int COMMUNICATION_ERROR = 5;
        public static final int UNKNOWN = 6;
        public static final int CHECKPOINT = 7;
        public static final int REQUEST_REFRESH = 8;

        private NotificationType() {
        }

        @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
        public static String toString(int notificationType) {
            // Default label for every code without a case, which includes UNKNOWN (6) as well as
            // values such as -1 or 99.
            String notificationName = "UNKNOWN NOTIFICATION";
            switch (notificationType) {
                case NONE:
                    notificationName = "NONE";
                    break;
                case BUTTON_PRESSED:
                    notificationName = "BUTTON PRESSED";
                    break;
                case SHUTDOWN:
                    notificationName = "SHUTDOWN";
                    break;
                case INVALID_SETTING:
                    notificationName = "INVALID SETTING";
                    break;
                case INVALID_COMMAND:
                    notificationName = "INVALID COMMAND";
                    break;
                case COMMUNICATION_ERROR:
                    notificationName = "COMMUNICATION_ERROR";
                    break;
                case CHECKPOINT:
                    notificationName = "CHECKPOINT";
                    break;
                case REQUEST_REFRESH:
                    notificationName = "REQUEST REFRESH";
                    break;
            }
            return notificationName;
        }
    }

    /**
     * NONE is -1, outside the 0 to 4 span of the other codes.
     */
    class CommandType {
        public static final int IDENTIFY = 1;
        public static final int SET_DEFAULTS = 2;
        public static final int FACTORY_RESET = 3;
        public static final int AUTHENTICATE = 4;
        public static final int MEASURE = 0;
        public final static int NONE = -1;

        private CommandType() {
        }
    }

    @SuppressWarnings("unused")
    enum Unit {
        FAHRENHEIT("Fahrenheit", "°F"),
        CELSIUS("Celsius", "°C"),
        RELATIVEHUMIDITY("Relative Humidity", "%rh"),
        UNKNOWN("Unknown", "(Unknown unit)"),
        PH("Acidity", "pH");

        private final String unitString, description;

        /**
         * Parameters come as long name, then symbol, so CELSIUS gets description "Celsius" and
         * unit string "°C".
         */
        Unit(String desc, String unitString) {
            this.description = desc;
            this.unitString = unitString;
        }

        public String getDesc() {
            return description;
        }

        public String getUnitString() {
            return unitString;
        }
    }

    /**
     * Interface fields are implicitly public static final, so this Integer.MIN_VALUE constant is
     * shared by every implementation.
     */
    int RSSI_UNAVAIL = Integer.MIN_VALUE;

    String getIdentifier();

    String description();

    DeviceType getDeviceType();

    int getTransportType();

    @Deprecated
    String getDeviceAddress();

    Sensor getSensor(int number);

    List<Sensor> getSensors();

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
    boolean isSensorEnabled(int sensorAddress);

    @SuppressWarnings("UnusedReturnValue")
    int getBatteryLevel();

    boolean getAlarmSettingsAreLimits();

    void setAlarmSettingsAreLimits(boolean limits);

    String getDeviceName();

    void setDeviceName(String deviceName);

    String getLocalName();

    void setLocalName(String localName);

    float getEmissivity();

    /**
     * Only the emissivity and poll-interval setters declare the checked ThermaLibException, so
     * callers of those two must catch or rethrow it.
     */
    void setEmissivity(float emissivity) throws ThermaLibException;

    int getAutoOffInterval();

    int getPollInterval();

    void setPollInterval(int seconds) throws ThermaLibException;

    void setAutoOffInterval(int seconds);

    void setTransmissionInterval(int transmissionInterval);

    int getTransmissionInterval();

    int getMaxSensorCount();

    int getMeasurementInterval();

    void setMeasurementInterval(int measurementInterval);

    Unit getDisplayedUnitForGenericSensorType(Sensor.GenericType genericType);

    void setDisplayedUnitForGenericSensorType(Sensor.GenericType genericType, Unit theUnit);

    Unit getTemperatureDisplayUnit();

    void setTemperatureDisplayUnit(Unit unit);

    ConnectionState getConnectionState();

    RemoteSettings getRemoteSettings();

    String getModelNumber();

    @SuppressWarnings("unused")
    long getLastTransmissionTime();

    long getNextTransmissionTime();

    long getLastSettingsUpdateTime();

    String getSoftwareRevision();

    int getRssi();

    String getSerialNumber();

    String getFirmwareRevision();

    String getManufacturerName();

    String getHardwareRevision();

    String getProtocolVersion();

    boolean isReady();

    boolean isConnected();

    void updateRssi();

    BatteryWarningLevel getBatteryWarningLevel();

    /**
     * All three connection overloads declare IllegalStateException and the checked
     * ThermaLibException, while requestDisconnection declares only IllegalStateException.
     */
    @SuppressWarnings("unused")
    void requestConnection(String password) throws IllegalStateException, ThermaLibException;

    void requestConnection(int options) throws IllegalStateException, ThermaLibException;

    void requestConnection() throws IllegalStateException, ThermaLibException;

    void requestDisconnection() throws IllegalStateException;

    void sendCommand(int cmd, byte[] data);

    boolean hasFeature(int feature);

    boolean isSupportedCommand(int commandValue);

    int getFeatures();

    void refresh();

    /**
     * None of these deprecated methods has a default body, so each implementing class must still
     * provide them.
     */
    @Deprecated
    float getLowAutoScaleValue();

    @Deprecated
    float getHighAutoScaleValue();

    @Deprecated
    float inCurrentUnits(float degCelsius);

    @Deprecated
    Unit getUnit();

    @Deprecated
    void setUnit(Unit displayUnit);

    /**
     * toString returns the display name, so formatted output shows "Connected" rather than
     * CONNECTED; name() still gives the constant name.
     */
    enum ConnectionState {
        UNKNOWN("Unknown"),
        UNAVAILABLE("Unavailable"),
        AVAILABLE("Available"),
        DISCONNECTED("Disconnected"),
        DISCONNECTING("Disconnecting"),
        CONNECTING("Connecting"),
        CONNECTED("Connected"),
        UNSUPPORTED("Unsupported"),
        UNREGISTERED("Unregistered");

        private String displayName;

        ConnectionState(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return this.displayName;
        }
    }

    /**
     * Ordinal and compareTo follow the declared order, with CRITICAL at 0 and FULL at 3.
     */
    @SuppressWarnings("unused")
    enum BatteryWarningLevel {
        CRITICAL,
        LOW,
        HALF,
        FULL
    }
}
