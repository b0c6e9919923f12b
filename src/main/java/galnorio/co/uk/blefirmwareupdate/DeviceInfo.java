/*
 * Tracks one device's firmware check and update, and drives its list row through the shared
 * UIController. A check requests a connection that a 30 s timer guards, and captureInfo records
 * the firmware version and battery level and compares the version with the released asset for the
 * device type. startFirmwareUpdate writes that asset to a temporary file and hands it to the DFU
 * library, whose callbacks move the state on. Every state change goes through setCheckState, which
 * posts an analytics event and refreshes the UI. The UIController is static and shared by every
 * instance, and its helpers drop their calls silently until setUIController is called.
 */
package galnorio.co.uk.blefirmwareupdate;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import uk.co.galnorio.dfu.DFU;
import uk.co.galnorio.dfu.DFUProgress;
import uk.co.galnorio.thermalib.BluetoothLEDevice;
import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.DeviceType;

/**
 * Handler of device lifecycle.
 *
 * This includes interacting with the dfu library to apply firmware updates.
 */
class DeviceInfo {

    /**
     * Wait after a successful update before the device is checked again: 12 s becomes 12000 ms in
     * postDelayed.
     */
    static final         int                           PostRebootDelaySeconds      =  12;

    /**
     * Passed to postDelayed as 30000 ms. If cancelTimeout has not removed the callback by then,
     * ConnectionTimeout disconnects the device and reports the issue.
     */
    private static final int                           ConnectionTimeoutSeconds    =  30;
    private static final String                        TAG                         = "DeviceInfo";
    private static final DFU                           Dfu                         =  DFU.INSTANCE;
    /**
     * Looper.myLooper() is read once, when the class is initialised. The timeout and the
     * post-update recheck therefore run on the looper of whichever thread first loads DeviceInfo,
     * and that thread must have a looper.
     */
    private static final Handler                       UIThreadHandler             =  new Handler(Looper.myLooper());

    /**
     * Static and shared by all instances. While it is null, updateUI, reportCommunicationIssue and
     * setStayAwake below do nothing.
     */
    private static       UIController                  UIController                =  null;

    private final FirebaseAnalytics                    mAnalytics;
    Device                                             device;
    String                                             serialNumber;
    /**
     * Written only through setCheckState, so every change also posts its analytic and refreshes
     * the UI.
     */
    private       CheckState                           checkState;
    /**
     * Null while a check or update runs, because initiateCheck and startFirmwareUpdate clear it
     * and captureInfo fills it. The view holder shows an empty field while it is null.
     */
    Firmware.Version currentFirmwareVersion;
    Device.BatteryWarningLevel batteryWarningLevel;
    /**
     * One Runnable per instance, so cancelTimeout can remove exactly the callback that setTimeout
     * posted.
     */
    private final ConnectionTimeout connectionTimeout;
    /**
     * Latest progress from the DFU callback. It is null before the first report and after the
     * update ends, and the view holder uses that to choose between the progress bar and plain
     * status text.
     */
    DFUProgress dfuProgress;

    private static void updateUI() {
        if (null != UIController) UIController.updateUI();
    }

    private static void reportCommunicationIssue(Device device, String explanation) {
        if (null != UIController) UIController.reportCommunicationIssue(device, explanation);
    }

    private static void setStayAwake(boolean stayAwake) {
        if (null != UIController) UIController.setStayAwake(stayAwake);
    }

    static void setUIController(UIController uiController) {
        UIController = uiController;
    }

    /**
     * The serial number is the text before the first space of the device name: "AB12 Probe" gives
     * "AB12", and a name without spaces is used whole. Setting Unchecked posts no analytic,
     * because that state has no code, but it still triggers a UI refresh.
     */
    DeviceInfo(Device device, FirebaseAnalytics analytics) {
        mAnalytics = analytics;
        this.device = device;
        serialNumber = device.getDeviceName().split(" ")[0];
        setCheckState(CheckState.Unchecked);
        connectionTimeout = new ConnectionTimeout(device);
    }

    /**
     * Returns true if the device reports hardware revision 1.1.1.
     */
    boolean isLockable() {
        return device != null && "1.1.1".equals(device.getHardwareRevision());
    }

    /**
     * Reads the version and battery from the device, then picks the state. NoUpdateAvailable is
     * chosen when the type has no asset set with released firmware; otherwise the state is
     * CheckCompleted, and an out-of-date analytic is sent when the versions differ.
     */
    void captureInfo() {
        currentFirmwareVersion = Firmware.Version.fromString(device.getFirmwareRevision());
        batteryWarningLevel = device.getBatteryWarningLevel();

        Log.d(
                TAG,
                "captureInfo for " + device.getDeviceName()
                        + ": fw=" + currentFirmwareVersion.toString()
                        + ", bat=" + batteryWarningLevel.name()
                        + ", type=" + device.getDeviceType().name());

        if (getFirmwareAssets() == null) {
            setCheckState(CheckState.NoUpdateAvailable);
        } else {
            setCheckState(CheckState.CheckCompleted);
            if (isWrongVersion()) postFirmwareOutOfDateAnalytic();
        }
    }

    /**
     * True only when both versions are known and compareTo is nonzero, so a device newer than the
     * release counts as wrong too. Returns false while the version is null during a check or
     * update.
     */
    boolean isWrongVersion() {
        Firmware.AssetSet assets = getFirmwareAssets();
        Firmware.Asset released = (assets != null) ? assets.releasedFirmware : null;
        return currentFirmwareVersion != null && ((released != null) &&
                (0 != currentFirmwareVersion.compareTo(released.version)));
    }

    /**
     * Version and battery are cleared before the state becomes Checking, so the refresh that
     * setCheckState triggers shows blank fields. checkDevice runs last, so a rejected connection
     * is reported after the state is set.
     */
    void initiateCheck() {
        Log.d(TAG, "Initiate check for " + device.getDeviceName());
        setStayAwake(true);
        currentFirmwareVersion = null;
        batteryWarningLevel = null;
        setCheckState(CheckState.Checking);
        checkDevice();
    }

    boolean isLowBattery() {
        return (batteryWarningLevel == Device.BatteryWarningLevel.LOW)
                || (batteryWarningLevel == Device.BatteryWarningLevel.CRITICAL);
    }

    /**
     * Cancelling first means repeated checks never leave two timers for the same device queued.
     */
    private void setTimeout() {
        cancelTimeout();
        Log.d(TAG, "CONNECTION TIMER: Starting for " + device.getDeviceName());
        UIThreadHandler.postDelayed(connectionTimeout, ConnectionTimeoutSeconds * 1000);
    }

    void cancelTimeout() {
        Log.d(TAG, "cancel timeout for " + device.getDeviceName());
        UIThreadHandler.removeCallbacks(connectionTimeout);
    }

    /**
     * A barred device is set to Barred without any connection attempt; the view holder's button
     * can unbar it and check again.
     */
    private void checkDevice() {
        if (Util.isAllowedDevice(device)) {
            try {
                Log.d(TAG, "Request connection to " + device.getDeviceName());
                device.requestConnection();
                // The timer starts only once requestConnection returns. If it throws, the check
                // fails at once, as when the timer expires.
                setTimeout();
            } catch (Exception e) {
                Log.e(TAG, "Connection request rejected for " + device.getDeviceName(), e);
                // On rejection the state stays Checking. Only stay-awake is released and the UI
                // controller is told.
                setStayAwake(false);
                reportCommunicationIssue(device, "Connection request rejected.");
            }
        } else {
            Log.d(TAG, "Connection barred for device: " + device.getDeviceName());
            setCheckState(CheckState.Barred);
        }
    }

    /**
     * Looks up the asset set for the device type. A missing set and a set without releasedFirmware
     * both return null and are logged, so callers need only check for null.
     */
    Firmware.AssetSet getFirmwareAssets() {
        Firmware.AssetSet assets = Firmware.DeviceTypeAssets.instance().firmwareForDeviceType(device.getDeviceType());

        // An asset set without released firmware counts as no asset set.
        if ((assets == null) || (assets.releasedFirmware == null)) assets = null;

        if (assets == null) {
            Log.e(TAG, "Couldn't locate firmware asset set for type " + device.getDeviceType().name());
        }

        return assets;
    }

    CheckState getCheckState() {
        return checkState;
    }

    /**
     * Each call posts the analytic for its state and refreshes the UI, even if the state is
     * unchanged, so setting the same state twice sends the event twice.
     */
    void setCheckState(CheckState checkState) {
        this.checkState = checkState;
        postStateChangeAnalytic(checkState);
        updateUI();
    }

    /**
     * Uploads the released firmware through DFU. Version and progress are cleared and the state
     * set to Updating before the temp file is written, so the row shows "updating to" with no
     * stale version. The device is cast to BluetoothLEDevice, so any other Device kind throws
     * ClassCastException here.
     */
    void startFirmwareUpdate(final Context context, final DeviceViewHolder holder) {
        Firmware.AssetSet assets = getFirmwareAssets();
        if (assets == null || assets.releasedFirmware == null) {
            Util.infoMessage(context, "NO RELEASED FIRMWARE FOR THIS DEVICE TYPE: " + device.getDeviceType());
        } else {
            final BluetoothLEDevice updatingDevice = (BluetoothLEDevice) device;

            dfuProgress = null;
            currentFirmwareVersion = null; // prevents viewholder trying to display it

            setCheckState(CheckState.Updating);
            setStayAwake(true);

            File temp = Firmware.tempFileFromAsset(context, assets.releasedFirmware);

            if (temp != null) {
                try {
                    Dfu.updateFirmware(holder.mView.getContext(), updatingDevice.getBluetoothDevice(), temp.toURI().toURL(), new DFU.DFUCallbacks() {
                        @Override
                        public void onUpdateStateChange(DFUProgress state) {
                            DeviceInfo.this.dfuProgress = state;
                            // Progress is always stored on this instance, but the row is redrawn
                            // only if the holder is still bound to this DeviceInfo, since bind can
                            // attach the holder to another device.
                            if (DeviceInfo.this == holder.mDeviceInfo) holder.updateFields();
                        }

                        @Override
                        public void onDeviceVersionReceived(final String newVersion) {
                        }

                        @Override
                        public void onFileParseComplete(boolean success, String message, final String hardwareVersion) {
                        }

                        @Override
                        public void onUpdateCompleted(boolean updateSuccess, final String failReason) {
                            // The temp file is removed once DFU reports completion, whether the
                            // update succeeded or failed.
                            temp.delete();
                            setStayAwake(false);
                            if (updateSuccess) {

                                // Give the device time to reboot before re-checking it
                                UIThreadHandler.postDelayed(() -> {
                                    try {
                                        setCheckState(CheckState.UpdateSucceeded);
                                        initiateCheck();
                                    } catch (Exception e) {
                                        Log.e(TAG, String.format("Couldn't request reconnection to <%s>(%s) following firmware upload", updatingDevice.getDeviceName(), updatingDevice.getIdentifier()));
                                    } finally {
                                        dfuProgress = null;
                                        updateUI();
                                    }
                                }, PostRebootDelaySeconds * 1000);

                            } else {
                                // On failure the state and the reason message are shown at once.
                                // Clearing the progress is posted to the handler thread.
                                setCheckState(CheckState.UpdateFailed);
                                Util.infoMessage(context, String.format("Failed to update %s: %s", serialNumber, failReason));
                                UIThreadHandler.post(() -> {
                                    dfuProgress = null;
                                    updateUI();
                                    setStayAwake(false);
                                });
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start firmware update", e);
                    // The temp file is deleted here when the update fails to start, otherwise
                    // once it completes.
                    temp.delete();
                }
            }
        }
    }

    /**
     * Only five states post an event; any other state, such as Unchecked, Checking, Barred or
     * Updating, matches no case and posts nothing.
     */
    private void postStateChangeAnalytic(CheckState value) {
        switch (value) {
            case CheckCompleted:
                postStateChange("ckok");
                break;
            case CheckFailed:
                postStateChange("ckfl");
                break;
            case UpdateSucceeded:
                postStateChange("upok");
                break;
            case UpdateFailed:
                postStateChange("upfl");
                break;
            case NoUpdateAvailable:
                postStateChange("navl");
                break;
        }
    }

    /**
     * Maps each listed device type to a three-letter code. Any type not listed returns null, and
     * callers then skip the event.
     */
    private String devTypeShortString(DeviceType type) {
        String typeString = null;
        switch (type) {
            case UNKNOWN:
                typeString = "unk";
                break;
            case BT_ONE:
                typeString = "bt1";
                break;
            case Q_BLUE:
                typeString = "qbl";
                break;
            case PEN_BLUE:
                typeString = "pbl";
                break;
            case RT_BLUE:
                typeString = "rtb";
                break;
            case TEMPTEST_BLUE:
                typeString = "ttb";
                break;
            case DISHTEMP_BLUE:
                typeString = "dtb";
                break;
        }
        return typeString;
    }

    /**
     * Sends event st_chg with the type code and state code. Types without a code send nothing.
     */
    private void postStateChange(String stateString) {
        String typeString = devTypeShortString(device.getDeviceType());
        if (typeString != null) {
            Bundle params = new Bundle();
            params.putString("fw_dtyp", typeString);
            params.putString("fw_st", stateString);
            postAnalytic("st_chg", params);
        }
    }

    /**
     * A null analytics instance is allowed: the event is then only logged and dropped.
     */
    private void postAnalytic(String eventName, Bundle params) {
        if (mAnalytics != null) {
            Log.d("ANALYTICS", "Event will be sent: name: " + eventName + ", params: " + params);
            mAnalytics.logEvent(eventName, params);
        } else Log.d("ANALYTICS", "Not sending event: name: " + eventName + ", params: " + params);
    }

    /**
     * Records both versions in one string, "cur:" + current + " req:" + released. captureInfo
     * calls this only after it has confirmed that the asset set exists and that the version is set
     * and differs.
     */
    void postFirmwareOutOfDateAnalytic() {
        String typeString = devTypeShortString(device.getDeviceType());
        if (typeString != null) {
            Bundle params = new Bundle();
            params.putString("fw_dtyp", typeString);
            params.putString("fw_vsns", "cur:" + currentFirmwareVersion.toString() + " req:" + getFirmwareAssets().releasedFirmware.version.toString());
            postAnalytic("fw_ood", params);
        }
    }

    /**
     * Static, so it holds only the Device and not the DeviceInfo. When the timer fires, it
     * disconnects and reports the issue on the handler thread; it does not change the check state.
     */
    private static class ConnectionTimeout implements Runnable {
        private final Device device;

        private ConnectionTimeout(Device device) {
            this.device = device;
        }

        @Override
        public void run() {
            Util.disconnectDevice(device);
            Log.e(TAG, "CONNECTION TIMER expired for " + device.getDeviceName());
            reportCommunicationIssue(device, "Connection timer expired.");
        }
    }
}
