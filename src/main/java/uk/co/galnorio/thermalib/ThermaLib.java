/*
 * Declares the library's public API as an abstract class. instance() returns the singleton from
 * ThermaLibImpl, and clients get results through registered ClientCallbacks, LiveData streams or
 * the scan-completion publisher. It also defines the value types those calls share: disconnection
 * reasons, scan results, the scan-completion record and the modes for handling unsupported calls.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;

import androidx.lifecycle.LiveData;

import io.reactivex.subjects.PublishSubject;

import java.util.List;
import java.util.Locale;

/**
 * Public entry point of the library; the singleton behind it is ThermaLibImpl.
 */
public abstract class ThermaLib
{
    /**
     * A static switch that any caller can change at run time; it is not tied to an instance.
     */
    public static boolean VERBOSE_BLE_LOGGING_ENABLED = false;

    /**
     * Delegates to ThermaLibImpl.getInstance(context); any reuse of the instance happens there.
     */
    public static ThermaLib instance(Context context)
    {
        return ThermaLibImpl.getInstance(context);
    }

    /**
     * Callbacks through which a client hears of devices and scans.
     */
    public interface ClientCallbacks
    {
        /**
         * Each reason carries a fixed English message that a client can show when it has no better
         * description.
         */
        enum DeviceDisconnectionReason
        {
            SHUTDOWN("Device shut down"),
            CONNECTION_TIMEOUT("Connection timed out"),
            UNKNOWN("Unknown reason"),
            NO_BLUETOOTH("Bluetooth is not available");

            private final String defaultMessage;

            DeviceDisconnectionReason(String defaultMessage) { this.defaultMessage = defaultMessage; }

            public String getDefaultMessage() { return defaultMessage; }
        }

        void onNewDevice(Device dev, long timestamp);

        void onDeviceDeleted(String deviceAddress, int transport);

        /**
         * This form carries a description and a reason. The deprecated two-argument form below
         * carries only the device and the time.
         */
        void onUnexpectedDeviceDisconnection(Device dev, String description, DeviceDisconnectionReason reason, long timestamp);

        @Deprecated
        void onUnexpectedDeviceDisconnection(Device dev, long timestamp);

        void onDeviceConnectionStateChanged(Device dev, Device.ConnectionState status, long timestamp);

        void onDeviceReady(Device dev, long timestamp);

        void onRemoteSettingsReceived(Device dev);

        void onDeviceUpdated(Device dev, long timestamp);

        /**
         * transport is a transport type number, such as 1 or 128, and numberOfDevices is how many
         * devices the scan found.
         */
        void onScanComplete(int transport, ScanResult completionCode, int numberOfDevices, String msg);

        void onRefreshComplete(Device dev, boolean success, long timestamp);

        void onDeviceNotificationReceived(Device dev, int notificationId, byte[] payload, long timestamp);

        void onBatteryLevelReceived(Device dev, int pct, long timestamp);

        void onRssiUpdated(Device dev, int rssi);

        void onMessage(Device dev, String message, long timestamp);

        @Deprecated
        void onScanComplete(int completionCode, int numberOfDevices);

        void onDeviceAccessRequestComplete(Device dev, boolean success, String resultMessage);

        void onDeviceRevokeRequestComplete(Device dev, boolean success, String resultMessage);

        void onRequestServiceComplete(int requestType, boolean success, String resultMessage, String serviceData);
    }

    /**
     * Logs every callback; clients override the ones they handle.
     */
    public static class ClientCallbacksBase extends LoggingClientCallbacks
    {
    }

    public enum ScanResult
    {
        SUCCESS("Success"),
        BLUETOOTH_DISABLED("Bluetooth is disabled"),
        SCAN_FAILED("Scan could not be started");

        private final String desc;

        ScanResult(String desc) { this.desc = desc; }

        public String getDesc() { return desc; }
    }

    /**
     * Published once per completed scan of a transport.
     */
    public static class ScanCompletion
    {
        public ScanResult result;
        /**
         * The number of devices found by the scan. transportType holds the transport number, which
         * toString() turns into a name.
         */
        public int devicesFound;
        public int transportType;
        public String message;

        @Override
        public String toString()
        {
            // Locale.US keeps the %d count in ASCII digits whatever the default locale is, e.g.
            // result=SUCCESS, devicesFound=2.
            return String.format(Locale.US, "ScanCompletion{result=%s, devicesFound=%d, transport=%s, message=%s}",
                    result, devicesFound, ThermaUtils.transportName(transportType), message);
        }
    }

    /**
     * Each value names one way to handle a call that is not supported. getUnsupportedCallHandling
     * and setUnsupportedCallHandling read and change the mode in force.
     */
    public enum UnsupportedCallHandling
    {
        LOG,
        LOGWITHTRACE,
        THROWEXCEPTION,
        IGNORE
    }

    public abstract LiveData<IntentHolder> getLiveBroadcastEvents();

    public abstract LiveData<List<Device>> getLiveDeviceList();

    public abstract LiveData<Device> getLiveLatestDevice();

    public abstract PublishSubject<ScanCompletion> getScanCompletionPublisher();

    /**
     * Returns an opaque handle; pass that same object to deregisterCallbacks to stop the
     * callbacks.
     */
    public abstract Object registerCallbacks(ClientCallbacks callbacks, String id);

    public abstract void deregisterCallbacks(Object callbackId);

    public abstract void requestService(int transportType, String serviceAccessPwd);

    public abstract List<Device> getDeviceList();

    public abstract void reset();

    public abstract int deviceCount();

    /**
     * The overloads count all devices, or only those of one transport type, of one connection
     * state, or both.
     */
    public abstract int deviceCount(int transportType);

    public abstract int deviceCount(Device.ConnectionState state);

    public abstract int deviceCount(int transportType, Device.ConnectionState state);

    @Deprecated
    public abstract Device getDeviceWithAddress(String address);

    @Deprecated
    public abstract Device getDeviceWithAddressAndTransport(String address, int transport);

    @Deprecated
    public abstract Device getDeviceWithIdentifier(String identifier);

    /**
     * Unlike the deprecated identifier-only lookup, this also takes the transport number, e.g. 1
     * or 128.
     */
    public abstract Device getDeviceWithIdentifierAndTransport(String identifier, int transport);

    public abstract List<Integer> getSupportedTransports();

    public abstract boolean isTransportSupported(int transportType);

    public abstract UnsupportedCallHandling getUnsupportedCallHandling();

    public abstract void setUnsupportedCallHandling(UnsupportedCallHandling handling);

    @Deprecated
    public abstract boolean startScanForDevices(int scanDurationSeconds);

    /**
     * Scans one transport for the given number of seconds; the deprecated overload above takes no
     * transport.
     */
    public abstract boolean startScanForDevices(int transportType, int scanDurationSeconds);

    public abstract boolean stopScanForDevices();

    public abstract void setSupportedTransports(List<Integer> transportTypes);

    public abstract Device createDevice(Context context, String name, int transport);

    public abstract void addSimulators(int count);

    public abstract void requestDeviceAccess(Device device, Object pairingCode);

    public abstract void revokeDeviceAccess(Device device);

    public abstract boolean deleteDevice(Device device);

    public abstract boolean isTransportEnabledForDevice(Device device);

    public abstract String getVersionNumber();

    public abstract boolean isServiceConnected(int transportType);
}
