package uk.co.galnorio.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.InputStream;
import java.net.URL;

/**
 * This is the interface users will access via the <code>INSTANCE</code> instance of this object.
 */
public abstract class DFU {
    /**
     * Built when the class is loaded, which TestDFU also triggers. DFUImpl binds its UI handler to
     * the loading thread's looper, so DFU should first be touched on the main thread.
     */
    public static final DFU INSTANCE = new DFUImpl();

    /**
     * DFUImpl delivers these through its UI handler. Open and parse errors arrive as
     * onUpdateCompleted(false, ...).
     */
    public interface DFUCallbacks {
        /**
         * Update has finished, successfully or not.
         * @param success   Whether the update was successful?
         * @param failError Reason for failure, null if successful
         */
        void onUpdateCompleted(boolean success, String failError);

        /**
         * File parse progress finished
         * @param success Whether the file was parsed. If false sending onwards is not possible.
         * @param fileFWVersion Version of FW in the parsed file, null if not valid
         * @param failError Reason for failure, null if successful
         */
        void onFileParseComplete(boolean success, String fileFWVersion, String failError);

        /**
         * Target device version information received
         * @param deviceFWVersion Firmware version reported by the device
         */
        void onDeviceVersionReceived(String deviceFWVersion);

        /**
         * Update state has changed.
         * @param progress Update progress details.
         */
        void onUpdateStateChange(DFUProgress progress);
    }

    // These must be implemented by DFUImpl.
    public abstract void updateFirmware(Context context, BluetoothDevice device, URL dfuFile, DFUCallbacks callback);
    public abstract void parseAndValidateFile(final URL dfuFile, final DFUCallbacks callback);
    /**
     * The stream is closed once parsing finishes, whatever the outcome.
     */
    public abstract void parseAndValidateStream(final InputStream dfuFile, final DFUCallbacks callback);
    public abstract void requestDeviceFirmwareVersion(Context context, BluetoothDevice device, DFUCallbacks callback);
}
