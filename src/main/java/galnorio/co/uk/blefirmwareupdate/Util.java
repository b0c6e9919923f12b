package galnorio.co.uk.blefirmwareupdate;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.galnorio.thermalib.BluetoothLEDevice;
import uk.co.galnorio.thermalib.Device;

/**
 * General utility functions.
 */
class Util {
    /**
     * Copies the contents of the InputStream to the OutputStream.
     * @param in the InputStream.
     * @param out the OutputStream.
     * @throws IOException if something irregular happens while reading or writing.
     */
    static void copyUsingStreams(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // read blocks until it has at least one byte or returns -1 at end of stream. Neither
        // stream is closed here.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    static void setViewText(View view, CharSequence text) {
        if (view instanceof TextView) {
            ((TextView)view).setText(text);
        }
    }

    /**
     * A null blacklist bars nothing and a null whitelist allows every address, but an empty
     * whitelist allows none. Non-BLE devices are always excluded.
     */
    static boolean isAllowedDevice(Device device) {
        String macAddress = device.getIdentifier();

        boolean inBlacklist = MacBlacklist.LIST != null && MacBlacklist.LIST.contains(macAddress);
        boolean inWhitelist = MacWhitelist.LIST == null || MacWhitelist.LIST.contains(macAddress);

        boolean isBluetoothLEDevice = (device instanceof BluetoothLEDevice);
        boolean allowed = isBluetoothLEDevice && inWhitelist && !inBlacklist;

        if (!allowed) {
            // Only the first failing reason is logged, checked in the order type, blacklist,
            // whitelist.
            String msg = "EXCLUDING DEVICE: " + macAddress + "(" + device.getDeviceName() + "): ";
            if (!isBluetoothLEDevice) {
                msg += "not Bluetooth LE device";
            } else if (inBlacklist) {
                msg += "blacklisted";
            } else {
                msg += "not whitelisted";
            }
            Log.d(MainActivity.TAG, msg);
        }

        return allowed;
    }

    /**
     * @return true if this build of the app is the 'internal' build.
     */
    static boolean isInternalVersion(Context context) {
        return context.getResources().getBoolean(R.bool.internal);
    }

    /**
     * @return true if this build of the app is the 'universal' build.
     */
    static boolean isUniversalVersion(Context context) {
        return context.getResources().getBoolean(R.bool.universal);
    }

    /**
     * Checks whether the device is a Bluetooth LE device whose name contains "thermapen".
     * @param device the device to test.
     * @param characteristicUUIDs unused.
     * @return true if the device is likely to be a Thermapen.
     */
    static boolean isThermapen(Device device, List<String> characteristicUUIDs) {
        // Locale.US keeps the lower-casing independent of the user's locale.
        return (device instanceof BluetoothLEDevice	) && (
                // Simplest check for if this is a Thermapen is to look at the device name.
                device.getDeviceName().toLowerCase(Locale.US).contains("thermapen"));
    }

    /**
     * Disconnects the specified Device.
     */
    static void disconnectDevice(Device device) {
        device.requestDisconnection();
        Log.d(MainActivity.TAG, "Device disconnection requested");
    }

    /**
     * Null entries are skipped and close failures are ignored, so one failing close does not stop
     * the rest.
     */
    static void closeStreams(Closeable ...closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch(Exception e) {}
            }
        }
    }

    static void infoMessage(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(true)
                .setNeutralButton("OK", null)
                .show();
    }

    static void infoMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNeutralButton("OK", null)
                .show();
    }

    /**
     * Devices without a BLE address are ignored. The address is added only once. The whitelist is
     * untouched, but the blacklist still wins in isAllowedDevice.
     */
    static void bar(Device device) {
        String macAddress = getMacAddress(device);
        if (macAddress != null) {
            if (MacBlacklist.LIST == null) {
                MacBlacklist.LIST = new ArrayList<>();
            }
            if (!MacBlacklist.LIST.contains(macAddress)) {
                MacBlacklist.LIST.add(macAddress);
            }
        }
    }

    /**
     * Creating the whitelist from null switches it from allowing everything to allowing only the
     * listed addresses. After the first unbar, every unlisted device is excluded. The address is
     * appended even if it is already present.
     */
    static void unbar(Device device) {
        String macAddress = getMacAddress(device);
        if (macAddress != null) {
            if (MacBlacklist.LIST != null) {
                MacBlacklist.LIST.remove(macAddress);
            }
            if (MacWhitelist.LIST == null) {
                MacWhitelist.LIST = new ArrayList<>();
            }
            MacWhitelist.LIST.add(macAddress);
        }
    }

    static String getMacAddress(Device device) {
        return device instanceof BluetoothLEDevice ? ((BluetoothLEDevice) device).getBluetoothDevice().getAddress() : null;
    }

}
