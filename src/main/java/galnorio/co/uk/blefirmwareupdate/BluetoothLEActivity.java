/*
 * Checks that the device can do Bluetooth LE, that the right runtime permissions are granted and
 * that the adapter is on, then hands control to the subclass through onBluetoothEnabled and
 * onLocationServicesEnabled. checkFeatures looks for a BluetoothManager and the BLE system
 * feature. The permission check, the permission request and the result handler each choose the
 * same set by API level: fine location below S, scan plus connect from S on. bluetoothEnableDialog
 * starts the system enable request, and its outcome comes back through onActivityResult.
 */
package galnorio.co.uk.blefirmwareupdate;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

abstract class BluetoothLEActivity extends AppCompatActivity {

    /**
     * Request codes that tie each system callback to its request: 1 is matched in onActivityResult
     * and 0 in onRequestPermissionsResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final int PERMISSIONS_REQUEST_BLUETOOTH = 0;
    
    
    /**
     * Check for Bluetooth being supported on the Android device
     * @return true if we are good to continue
     */
    boolean checkFeatures() {
        // A missing manager and a missing BLE feature each show their own message and give false;
        // true needs both.
        BluetoothManager manager = (BluetoothManager) getSystemService(Service.BLUETOOTH_SERVICE);
        if (manager == null) {
            Util.infoMessage(this, "Bluetooth is not available on this device.");
        } else {
            PackageManager packageMgr = getPackageManager();
            if (packageMgr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return true;
            } else {
                Util.infoMessage(this, "Bluetooth Low Energy is not available on this device.");
            }
        }
        return false;
    }

    boolean checkBluetoothServices() {
        // VERSION_CODES.S is API 31; below it only ACCESS_FINE_LOCATION is needed, from it both
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ? checkBluetoothServicesPre31() : checkBluetoothServices31Plus();
    }

    private
    boolean checkBluetoothServicesPre31() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private
    boolean checkBluetoothServices31Plus() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
               && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    void requestPermissionsFromSystem() {
        // The array asked for here matches the one onRequestPermissionsResult checks its results
        // against.
        ActivityCompat.requestPermissions(this, android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ? bluetoothPermsPre31() : bluetoothPerms31Plus(), PERMISSIONS_REQUEST_BLUETOOTH);
    }

    private
    String[] bluetoothPermsPre31() {
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private
    String[] bluetoothPerms31Plus() {
        return new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    }

    boolean checkBlueToothEnabled() {
        BluetoothAdapter bluetoothAdapter;
        BluetoothManager manager = (BluetoothManager) getSystemService(Service.BLUETOOTH_SERVICE);
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
        } else {
            // Here a missing manager throws instead of showing a message as checkFeatures does; a
            // null adapter just gives false.
            throw new InternalError("ERROR accessing Android BluetoothManager");
        }
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    abstract
    void onBluetoothEnabled();

    @Override
    public
    void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only an OK result for the enable request calls the hook; a cancelled request or any
        // other request code does nothing here.
        if (request == REQUEST_ENABLE_BLUETOOTH && result == RESULT_OK) {
            onBluetoothEnabled();
        }
    }

    void bluetoothEnableDialog() {
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.bluetooth)
                .setMessage(R.string.bluetooth_warning)
                .setPositiveButton(R.string.enable, (dialog, id) -> {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> Util.infoMessage(this, "You must enable Bluetooth to scan for devices"))
                .create()
                .show();
    }

    abstract
    void onLocationServicesEnabled();

    @Override
    public
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean denied = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_BLUETOOTH:
                String[] expectedPerms = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ? bluetoothPermsPre31() : bluetoothPerms31Plus();
                // A permission counts as denied only if it is in the expected set and not granted,
                // and one denial ends the scan. For example, on S or later with scan granted and
                // connect denied, denied becomes true and the warning is shown. Results for other
                // permissions, an empty results array or another request code leave denied false.
                permsLoop: for (int ii = 0; !denied && ii < permissions.length; ii++) {
                    if (grantResults[ii] != PackageManager.PERMISSION_GRANTED) {
                        for (String expectedPerm : expectedPerms) {
                            if (expectedPerm.equals(permissions[ii])) {
                                denied = true;
                                break permsLoop;
                            }
                        }
                    }
                }
                break;
        }
        if (denied) {
            Util.infoMessage(this, android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S
                                   ? "On this version of Android, Bluetooth scanning requires location services to be enabled"
                                   : "Bluetooth permissions must be granted for this app to work.");
        } else {
            // Reached whenever nothing was denied, including for request codes other than
            // PERMISSIONS_REQUEST_BLUETOOTH.
            onLocationServicesEnabled();
        }
    }
}
