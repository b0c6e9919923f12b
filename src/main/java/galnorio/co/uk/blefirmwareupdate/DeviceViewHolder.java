/*
 * Builds one list row from the device_list_item layout and keeps it in step with a DeviceInfo.
 * bind attaches the DeviceInfo and redraws, and updateFields resets every widget to a default
 * before adjusting it for the current CheckState. The single command button acts on that state: it
 * starts a check, unbars and checks, or, after a battery dialog, starts an update. For an update,
 * this holder is passed to DeviceInfo so DFU progress can redraw the row. While DeviceController
 * reports busy, the button is disabled and clicks are ignored, unless Defs.PARALLEL_ALLOWED is
 * set.
 */
package galnorio.co.uk.blefirmwareupdate;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import uk.co.galnorio.dfu.DFUProgress;
import uk.co.galnorio.thermalib.Device;

/**
 * View holder for device firmware status display and update control
 */
class DeviceViewHolder implements View.OnClickListener {
    /**
     * Root view of the row. Its tag is this holder and the button's tag is this view, so code
     * holding either one can reach the holder.
     */
    final View             mView;
    /**
     * Null until bind is called; updateFields and onClick assume it is set.
     */
    DeviceInfo             mDeviceInfo;

    private final DeviceController DC = DeviceController.instance();
    private final TextView                   mIdenStringField;
    private final TextView mFirmwareVersionField;
    private final TextView mDeviceStatusField;
    private final TextView mStatusIndicatorField;
    private final View     mWarningIndicator;
    private final View     mUpdateInfoField;
    private final TextView mUpdateMessage;
    private final TextView mUpdatePhase;
    private final View                       mVersionSection;
    private final Button                     mCommandButton;
    private final View     mFirmwareStatus;
    private final View     mGlobalProgressIndicator;

    DeviceViewHolder(Context context) {
        mView = View.inflate(context, R.layout.device_list_item, null);
        mIdenStringField = mView.findViewById(R.id.identification);
        mFirmwareVersionField = mView.findViewById(R.id.firmwareVersion);
        mDeviceStatusField = mView.findViewById(R.id.deviceStatus);
        mStatusIndicatorField = mView.findViewById(R.id.firmwareStatusIndicator);
        mWarningIndicator = mView.findViewById(R.id.warningSymbol);
        mUpdateInfoField = mView.findViewById(R.id.updateInfo);
        mUpdateMessage = mView.findViewById(R.id.updateMessage);
        mUpdatePhase = mView.findViewById(R.id.updatePhase);
        mVersionSection = mView.findViewById(R.id.currentVersionSection);
        mCommandButton = mView.findViewById(R.id.commandButton);
        mFirmwareStatus = mView.findViewById(R.id.firmwareStatus);
        mGlobalProgressIndicator = mView.findViewById(R.id.globalProgress);

        mView.setTag(this);
        mCommandButton.setTag(mView);
        mCommandButton.setOnClickListener(this);
    }

    void bind(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
        updateFields();
    }

    /**
     * Every call first restores defaults for all widgets, so a row redrawn in another state or for
     * another device carries nothing over; the switch then changes only what its state needs.
     */
    void updateFields() {
        // Universal builds show the full device name; other builds show only the serial number.
        Util.setViewText(mIdenStringField, Util.isUniversalVersion(mIdenStringField.getContext()) ? mDeviceInfo.device.getDeviceName() : mDeviceInfo.serialNumber);
        mUpdateInfoField.setVisibility(View.GONE);
        mFirmwareVersionField.setVisibility(View.VISIBLE);
        mCommandButton.setVisibility(View.INVISIBLE);
        mCommandButton.setEnabled(true);
        mWarningIndicator.setVisibility(View.GONE);
        mStatusIndicatorField.setVisibility(View.VISIBLE);
        mFirmwareVersionField.setTypeface(null, Typeface.NORMAL);
        mFirmwareStatus.setVisibility(View.VISIBLE);
        mVersionSection.setVisibility(View.VISIBLE);

        mFirmwareVersionField.setText(mDeviceInfo.currentFirmwareVersion == null ? "" : mDeviceInfo.currentFirmwareVersion.toString());
        mDeviceStatusField.setText("");
        switch (mDeviceInfo.getCheckState()) {
            case Unchecked:
                mCommandButton.setVisibility(View.VISIBLE);
                mCommandButton.setText("check");
                // Enabled only when parallel work is allowed or the controller is idle.
                mCommandButton.setEnabled(Defs.PARALLEL_ALLOWED || !DC.isBusy());
                mStatusIndicatorField.setVisibility(View.GONE);
                break;
            case Barred:
                mFirmwareVersionField.setText("update barred");
                mCommandButton.setVisibility(View.VISIBLE);
                mCommandButton.setText("allow and check");
                break;
            case Checking:
                mDeviceStatusField.setText("");
                mFirmwareVersionField.setText("");
                mStatusIndicatorField.setText("checking");
                break;
            case CheckCompleted:
                // CheckCompleted is set only after captureInfo has filled the version, so it is
                // not null here.
                mFirmwareVersionField.setText(mDeviceInfo.currentFirmwareVersion.toString());
                if (mDeviceInfo.isWrongVersion()) {
                    mCommandButton.setVisibility(View.VISIBLE);
                    mCommandButton.setText("update");
                    mCommandButton.setEnabled((Defs.PARALLEL_ALLOWED) || !DC.isBusy());
                    mWarningIndicator.setVisibility(View.VISIBLE);
                    mStatusIndicatorField.setVisibility(View.GONE);
                } else {
                    mStatusIndicatorField.setText("up-to-date");
                }
                break;
            case CheckFailed:
                mFirmwareVersionField.setText("?");
                mStatusIndicatorField.setText("check failed");
                break;
            case NoUpdateAvailable:
                mStatusIndicatorField.setText("no update available");
                break;
            case Updating:
                mFirmwareVersionField.setVisibility(View.GONE);
                mUpdateInfoField.setVisibility(View.VISIBLE);
                // Reached only in Updating, which startFirmwareUpdate enters only after confirming
                // that released firmware exists.
                mUpdateMessage.setText("updating to " + mDeviceInfo.getFirmwareAssets().releasedFirmware.version.toString());
                // Before the first DFU report there is no progress, so the version section stays
                // and the status text is blanked. Once progress arrives, the bar replaces both the
                // version and the status.
                if (mDeviceInfo.dfuProgress != null) {
                    mVersionSection.setVisibility(View.GONE);
                    mGlobalProgressIndicator.setVisibility(View.VISIBLE);
                    mFirmwareStatus.setVisibility(View.GONE);
                    indicateProgress(mGlobalProgressIndicator, mUpdatePhase, mDeviceInfo.dfuProgress);
                } else {
                    mGlobalProgressIndicator.setVisibility(View.GONE);
                    mStatusIndicatorField.setText("");
                }
                break;
            case UpdateFailed:
                mStatusIndicatorField.setText("update failed");
                break;
            // Nothing extra here: initiateCheck follows UpdateSucceeded at once, so the row keeps
            // the defaults set at the top of the method.
            case UpdateSucceeded:
            default:
                break;
        }

        // Runs after the switch for every state. A lockable device, or one whose battery is not
        // low, shows no warning.
        mDeviceStatusField.setText(mDeviceInfo.isLockable() || !mDeviceInfo.isLowBattery() ? "" :  "!battery");
    }

    /**
     * Fills the bar by setting a Drawable level, whose scale runs 0 to 10000, so a percentage
     * times 100 maps 45% to 4500. If the background is a LayerDrawable, only its clip layer is
     * scaled; otherwise the background itself gets the level. Null progress and unmapped DFU
     * states leave the phase text empty.
     */
    private void indicateProgress(View progressView, TextView textPhase, DFUProgress progress) {
        if (progressView != null) {
            Drawable progDrawable = progressView.getBackground();
            if (progDrawable != null && progDrawable instanceof LayerDrawable) {
                progDrawable = ((LayerDrawable) progDrawable).findDrawableByLayerId(R.id.clip);
            }

            if (progDrawable != null)
                progDrawable.setLevel(progress == null ? 0 : progress.getPercentOverallComplete() * 100);

            String phaseDescription = null;

            if (progress != null) {
                DFUProgress.DFUState state = progress.getState();
                if (state == DFUProgress.DFUState.ERASING) {
                    phaseDescription = "preparing";
                } else if (state == DFUProgress.DFUState.UPLOADING) {
                    phaseDescription = "installing";
                } else if (state == DFUProgress.DFUState.REBOOTING) {
                    phaseDescription = "restarting";
                } else if (state == DFUProgress.DFUState.COMPLETED) {
                    phaseDescription = "completing";
                } else if (state == DFUProgress.DFUState.PARSING)
                    phaseDescription = "preparing";
            }

            textPhase.setText(phaseDescription == null ? "" : (phaseDescription + "..."));
        }
    }

    /**
     * Starts the update, then redraws so the row shows Updating at once.
     */
    private void updateDevice(DeviceInfo deviceInfo) {
        deviceInfo.startFirmwareUpdate(mView.getContext(), this);
        updateFields();
    }

    @Override
    public void onClick(View v) {
        // While the controller is busy and parallel work is not allowed, clicks are ignored with
        // no feedback.
        if ((Defs.PARALLEL_ALLOWED || !DC.isBusy()) && (v.getId() == R.id.commandButton)) {
            final DeviceInfo deviceInfo = mDeviceInfo;
            switch (deviceInfo.getCheckState()) {
                case Unchecked:
                    deviceInfo.initiateCheck();
                    updateFields();
                    break;
                case CheckCompleted:
                    Device.BatteryWarningLevel batteryWarningLevel = deviceInfo.batteryWarningLevel;
                    // Every battery level falls to the default branch, so the confirmation dialog
                    // is shown whatever the reported level. The update starts only on "Continue
                    // with update".
                    switch (batteryWarningLevel) {
                        default:
                            new AlertDialog.Builder(mView.getContext()).setTitle("Battery Check")
                                    .setMessage("Please check that your instrument's battery is at least half full before proceeding with the update.")
                                    .setCancelable(true)
                                    .setPositiveButton("Continue with update", (dialog, whichButton) -> updateDevice(deviceInfo))
                                    .setNegativeButton("Cancel", null)
                                    .show();
                            break;
                    }
                    break;
                case Barred:
                    // Unbarring must come first, because checkDevice consults Util.isAllowedDevice
                    // and would otherwise set Barred again.
                    Util.unbar(deviceInfo.device);
                    deviceInfo.initiateCheck();
                    updateFields();
                    break;
                default:
                    // updateFields hides the button in the remaining states, so a click here is
                    // unexpected and is only logged.
                    Log.e("ViewHolder", "BUTTON NOT ACTIONED: State is " + deviceInfo.getCheckState().name());
                    break;
            }
        }
    }
}
