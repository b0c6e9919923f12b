package uk.co.galnorio.thermalib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@SuppressWarnings("ALL")
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131689500;
        public static final int could_not_connect_to_device = 2131689515;

        public static final int bluetooth_not_available = 2131689503;

        public static final int communication_error = 2131689513;

        public static final int communication_timout = 2131689514;

        public static final int device_incompatible = 2131689517;

        public static final int device_not_compatible = 2131689518;

        public static final int error_bluetooth_not_supported = 2131689520;
        public static final int failed_to_get_bluetooth = 2131689525;

        public static final int no_internet = 2131689608;

        public static final int no_le = 2131689609;

        public static final int saved_id = 2131689619;

        public static final int scan_failed_already_scanning = 2131689620;

        public static final int scan_failed_service_not_connected = 2131689621;
    }
}
