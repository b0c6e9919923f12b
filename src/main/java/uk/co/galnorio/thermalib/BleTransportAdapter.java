/*
 * Finds Bluetooth LE devices with the platform scanner for a set number of seconds, creating one
 * BleDevice per new address and passing each to the delegate as soon as it is found. A scan ends
 * by timeout, by stopScan or by a platform failure, and each ending reports the devices found so
 * far through onScanComplete. The scanning flag guards both ends: results arriving after a scan
 * ends are dropped, and a second stop reports nothing.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.galnorio.thermalib.ble.ScanRecord;

/**
 * Transport 1: finds devices with the platform's Bluetooth LE scanner.
 * Scan callbacks and the scan timeout both run on the main looper.
 */
class BleTransportAdapter extends TransportAdapter
{
    private static final String TAG = "BleTransportAdapter";

    private final BluetoothAdapter bluetoothAdapter;
    private final boolean debugMode;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Devices found by the current (or last) scan, one per address, in the order found
    private final Map<String, BleDevice> scanDevices = new LinkedHashMap<>();
    private boolean scanning = false;

    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the timeout that startScan
     * posted.
     */
    private final Runnable scanTimeout = this::stopScan;

    private final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            onDeviceScanned(result);
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            Log.e(TAG, "Scan failed: error code " + errorCode);
            // With the timeout cancelled and scanning cleared, this failure is the only completion
            // reported for the scan, since a later stopScan returns false.
            handler.removeCallbacks(scanTimeout);
            scanning = false;
            getDelegate().onScanComplete(BleTransportAdapter.this, ThermaLib.ScanResult.SCAN_FAILED, new ArrayList<>(scanDevices.values()));
        }
    };

    private BleTransportAdapter(Context context, Delegate delegate, BluetoothAdapter bluetoothAdapter, boolean debugMode)
    {
        super(context, 1, "BleTransportAdapter", delegate);
        this.bluetoothAdapter = bluetoothAdapter;
        this.debugMode = debugMode;
    }

    static BleTransportAdapter create(Context context, Delegate delegate, boolean debugMode) throws ThermaLibException
    {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Throws when there is no Bluetooth service, no adapter, or the system lacks the Bluetooth
        // LE feature.
        if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            throw new ThermaLibException("Bluetooth LE is not available");

        return new BleTransportAdapter(context, delegate, adapter, debugMode);
    }

    /**
     * Scans for the given number of seconds; false if Bluetooth is off.
     */
    @Override
    boolean startScan(int seconds)
    {
        // A running scan is left alone: no restart and no new timeout, so its original end time
        // stands.
        if (scanning)
            return true;

        BluetoothLeScanner scanner = bluetoothAdapter.isEnabled() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null)
        {
            Log.e(TAG, "Bluetooth is off: scan not started");
            getDelegate().onScanComplete(this, ThermaLib.ScanResult.BLUETOOTH_DISABLED, new ArrayList<>());
            return false;
        }

        // Cleared only when a new scan starts, so the devices of the last scan stay in the map
        // after it ends.
        scanDevices.clear();
        scanning = true;
        scanner.startScan(scanCallback);
        // Milliseconds as a long, e.g. 30 s becomes 30000 ms; the long multiply keeps large second
        // counts from overflowing int.
        handler.postDelayed(scanTimeout, seconds * 1000L);
        Log.d(TAG, "Scan started for " + seconds + " s");
        return true;
    }

    /**
     * Ends a running scan and reports its devices; false if no scan was running.
     */
    @Override
    boolean stopScan()
    {
        if (!scanning)
            return false;

        handler.removeCallbacks(scanTimeout);
        scanning = false;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        // The platform refuses stopScan once Bluetooth is off; the scan has ended anyway.
        if (scanner != null && bluetoothAdapter.isEnabled())
            scanner.stopScan(scanCallback);

        Log.d(TAG, "Scan stopped: " + scanDevices.size() + " devices found");
        // The delegate gets a copy in discovery order, so a later scan clearing the map leaves
        // that list untouched.
        getDelegate().onScanComplete(this, ThermaLib.ScanResult.SUCCESS, new ArrayList<>(scanDevices.values()));
        return true;
    }

    @Override
    boolean isEnabled()
    {
        return bluetoothAdapter.isEnabled();
    }

    @Override
    boolean isServiceConnected()
    {
        return true;
    }

    private void onDeviceScanned(ScanResult result)
    {
        if (debugMode)
            Log.d(TAG, "Scan result: " + result);

        BluetoothDevice bluetoothDevice = result.getDevice();
        // Results after the scan has ended, and repeat results for an address already seen, are
        // dropped, so each device is reported once per scan.
        if (!scanning || scanDevices.containsKey(bluetoothDevice.getAddress()))
            return;

        // The platform scan record is wrapped in the library's own ScanRecord; a result without
        // one gives the device a null record.
        ScanRecord scanRecord = result.getScanRecord() == null ? null : new ScanRecord(result.getScanRecord());
        BleDevice device = new BleDevice(getContext(), bluetoothDevice, scanRecord);
        scanDevices.put(bluetoothDevice.getAddress(), device);
        getDelegate().onDeviceFound(this, device);
    }
}
