package uk.co.galnorio.thermalib;

import java.util.UUID;

/**
 * UUIDs of the main services that tell the device families apart.
 */
public class ServiceUuids {

    public static final UUID MAIN_SERVICE = UUID.fromString("45544942-4c55-4554-4845-524db87ad700");
    public static final UUID DISH_TEMP_SERVICE = UUID.fromString("45544942-4c55-4554-4845-524db87ad800");

    private ServiceUuids() {
    }
}
