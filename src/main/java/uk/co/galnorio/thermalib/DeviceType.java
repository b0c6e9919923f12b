/*
 * Lists the known device models, each with a display name, a transport number and a features value
 * that the getters return unchanged.
 */
package uk.co.galnorio.thermalib;

@SuppressWarnings("unused")
public enum DeviceType {

    UNKNOWN("Unknown", 0xFF, 0xFFFF),
    BT_ONE("BlueTherm\u00AE One", 1, 0x49),
    Q_BLUE("ThermaQ\u00AE Blue", 1, 0x69),
    PEN_BLUE("Thermapen\u00AE Blue", 1, 0x41),
    /**
     * WIFI_Q and WIFI_TD share transport 2 and features 0x1FA, so only their display names tell
     * them apart.
     */
    WIFI_Q("ThermaQ\u00AE WiFi", 2, 0x1FA),
    WIFI_TD("ThermaData\u00AE WiFi", 2, 0x1FA),
    RT_BLUE("RayTemp Blue", 1, 0x4d),
    TEMPTEST_BLUE("TempTest Blue", 1, 0x49),
    DISHTEMP_BLUE("DishTemp Blue", 1, 0x88),
    SIMULATED("Simulated", 0x80, 0);

    private final String displayName;
    private final int transport;
    private final int features;

    DeviceType(String displayName, int transport, int features) {
        this.displayName = displayName;
        this.transport = transport;
        this.features = features;
    }

    public int getFeatures() {
        return this.features;
    }

    public int getTransport() {
        return this.transport;
    }

    @Override
    public String toString() {
        return this.displayName;
    }
}
