package uk.co.galnorio.thermalib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Transports this build of the library may use (BuildConfig.FLAVOR_transport "ble"):
 * Bluetooth LE (1) and simulation (128).
 */
class TransportRegistry
{
    static List<Integer> allowedTransports()
    {
        return new ArrayList<>(Arrays.asList(1, 128));
    }
}
