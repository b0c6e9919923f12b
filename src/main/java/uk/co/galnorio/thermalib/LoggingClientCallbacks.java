/*
 * Implements the library callbacks by writing each event as one Android log line under the tag
 * ThermaLibCallback, holding no state. Most callbacks build a message and pass it to inform, which
 * adds the device identifier and name. The access, revoke, service and remote-settings callbacks
 * call Log directly instead, so their lines carry no such suffix.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

public class LoggingClientCallbacks implements ThermaLib.ClientCallbacks {
    private static final String TAG = "ThermaLibCallback";

    /**
     * With a device, returns "message - identifier (name)", e.g. "Device became ready - A1
     * (Probe)"; with null, returns the message alone.
     */
    protected String makeLogString(Device dev, String msg) {
        return dev != null ? String.format("%s - %s (%s)", msg, dev.getIdentifier(), dev.getDeviceName()) : msg;
    }

    /**
     * The timestamp is accepted but not used, so both overloads log identical text at info level.
     */
    protected void inform(Device dev, String msg, @SuppressWarnings("unused") long timestamp) {
        Log.i(TAG, makeLogString(dev, msg));
    }

    protected void inform(Device dev, String msg) {
        Log.i(TAG, makeLogString(dev, msg));
    }

    @Override
    public void onNewDevice(Device dev, long timestamp) {
        // Passes null as the device, so the line shows only dev.toString() inside the message,
        // without the identifier suffix.
        inform(null, String.format("Device detected: %s", dev.toString()), timestamp);
    }

    @Override
    public void onDeviceDeleted(String deviceAddress, int transport) {
        inform(null, String.format(Locale.US, "Device deleted: address=%s, transportType=%d", deviceAddress, transport));
    }

    @Override
    public void onUnexpectedDeviceDisconnection(Device dev, String description, DeviceDisconnectionReason reason, long timestamp) {
        // dev and reason are both dereferenced, so neither may be null; a null description is left
        // out, otherwise ": " and the description are appended.
        inform(dev, String.format("Unexpected device disconnection with reason %s: %s%s", reason.getDefaultMessage(), dev.getDeviceName(), description != null ? ": " + description : ""), timestamp);
    }

    @Override
    @Deprecated
    public void onUnexpectedDeviceDisconnection(Device dev, long timestamp) {
        inform(dev, String.format("Unexpected device disconnection : %s", dev.getDeviceName()), timestamp);
    }

    @Override
    public void onDeviceConnectionStateChanged(Device dev, Device.ConnectionState status, long timestamp) {
        // The timestamp is dropped here, and status prints through ConnectionState.toString as its
        // display name.
        inform(dev, String.format("Device connection state changed to %s", status.toString()));
    }

    @Override
    public void onDeviceReady(Device dev, long timestamp) {
        inform(dev, "Device became ready");
    }

    @Override
    public void onRemoteSettingsReceived(Device dev) {
        Log.i(TAG, String.format("Remote settings received for %s", dev.getDeviceName()));
    }

    @Override
    public void onDeviceUpdated(Device dev, long timestamp) {
        inform(dev, "Update received.", timestamp);
    }

    @Override
    public void onScanComplete(int transport, ThermaLib.ScanResult completionCode, int numberOfDevices, String msg) {
        // completionCode must not be null because its description is read.
        inform(null, String.format(Locale.US, "Scan completion received from transport %s: number of devices %d. Completion: %s", ThermaUtils.transportName(transport), numberOfDevices, completionCode.getDesc()));
    }

    @Override
    public void onRefreshComplete(Device dev, boolean success, long timestamp) {
        // success is not logged, so the same line appears whether or not the refresh succeeded.
        inform(dev, "Refresh complete", timestamp);
    }

    @Override
    public void onDeviceNotificationReceived(Device dev, int notificationId, byte[] payload, long timestamp) {
        // %02x prints the id in lower-case hex padded to two digits, so 5 becomes 05 and 255
        // becomes ff; payload bytes print as signed decimals.
        inform(dev, String.format("Notification received: id=%02x, payload=%s", notificationId, Arrays.toString(payload)), timestamp);
    }

    @Override
    public void onBatteryLevelReceived(Device dev, int pct, long timestamp) {
        inform(dev, "Battery level received: level is " + pct + " percent", timestamp);
    }

    @Override
    public void onRssiUpdated(Device dev, int rssi) {
        inform(dev, String.format(Locale.US, "RSSI updated: new value %d", rssi));
    }

    @Override
    public void onMessage(Device dev, String message, long timestamp) {
        inform(dev, String.format(Locale.US, "Message received: %s", message));
    }

    @Override
    @Deprecated
    public void onScanComplete(int completionCode, int numberOfDevices) {
        inform(null, String.format(Locale.US, "Scan completion received: number of devices %d. Code: %d", numberOfDevices, completionCode));
    }

    @Override
    public void onDeviceAccessRequestComplete(Device dev, boolean success, String resultMessage) {
        // Success logs at info level, failure at error level with the result message; dev must not
        // be null.
        if (success) {
            Log.i(TAG, String.format("Connection to device %s succeeded", dev.getDeviceName()));
        } else {
            Log.e(TAG, String.format("Connection to device %s failed: %s", dev.getDeviceName(), resultMessage));
        }
    }

    @Override
    public void onDeviceRevokeRequestComplete(Device dev, boolean success, String resultMessage) {
        if (success) {
            Log.i(TAG, String.format("Revoke access to device %s succeeded", dev.getDeviceName()));
        } else {
            Log.e(TAG, String.format("Revoke access to device %s failed: %s", dev.getDeviceName(), resultMessage));
        }
    }

    @Override
    public void onRequestServiceComplete(int requestType, boolean success, String resultMessage, String serviceData) {
        // Both outcomes log at info level, and serviceData is not logged.
        if (success) {
            Log.i(TAG, String.format("Service Request succeeded: Service %d", requestType));
        } else {
            Log.i(TAG, String.format("Service Request failed: Service %d: reason %s", requestType, resultMessage));
        }
    }
}
