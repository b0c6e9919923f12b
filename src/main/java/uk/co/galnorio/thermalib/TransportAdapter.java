/*
 * Base for one transport: holds the context, the transport number, a name, and the delegate that
 * receives found devices, scan results and request outcomes. Each operation has a default for a
 * transport that lacks it. Scans return false, and the adapter reports itself disabled and not
 * connected. The request calls and createDevice log the call as unimplemented, and createDevice
 * also returns null.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;

import java.util.Collection;

/**
 * Base of the per-transport adapters. The defaults are those of a transport that does not
 * offer the call.
 */
abstract class TransportAdapter
{
    /**
     * Receives what an adapter finds and the results of its requests.
     */
    interface Delegate
    {
        void onDeviceFound(TransportAdapter ta, Device newDevice);

        void onScanComplete(TransportAdapter ta, ThermaLib.ScanResult result, Collection<Device> devices);

        void onAccessRequestComplete(TransportAdapter ta, boolean result, String message, String serviceAccessKey);

        void onDeviceAccessRequestComplete(TransportAdapter ta, Device device, boolean result, String message);

        void onDeviceRevokeRequestComplete(TransportAdapter ta, Device device, boolean result, String message);

        void onRemoteSettingsChange(TransportAdapter ta, Device device);
    }

    private final Context context;
    private final int transportType;
    /**
     * Used only as the prefix in unimplemented-call logs, e.g. the name "sim" gives
     * "sim.createDevice".
     */
    private final String name;
    private final Delegate delegate;

    TransportAdapter(Context context, int transportType, String name, Delegate delegate)
    {
        this.context = context;
        this.transportType = transportType;
        this.name = name;
        this.delegate = delegate;
    }

    protected Context getContext() { return context; }

    protected Delegate getDelegate() { return delegate; }

    int getTransportType() { return transportType; }

    boolean startScan(int seconds) { return false; }

    boolean stopScan() { return false; }

    /**
     * A subclass that overrides stopScan() gets its own stop on shutdown through this call.
     */
    void shutdown() { stopScan(); }

    Device createDevice(Context context, String name)
    {
        logUnsupported(null, "createDevice");
        return null;
    }

    void requestService(String serviceAccessPwd) { logUnsupported(null, "requestService"); }

    void requestDeviceAccess(Device device, Object pairingCode) { logUnsupported(device, "requestDeviceAccess"); }

    void revokeDeviceAccess(Device device) { logUnsupported(device, "revokeDeviceAccess"); }

    boolean isEnabled() { return false; }

    boolean isServiceConnected() { return false; }

    /**
     * device is null for calls that are not tied to a device.
     */
    private void logUnsupported(Device device, String method)
    {
        ThermaUtils.logUnimplemented(device, name + "." + method);
    }
}
