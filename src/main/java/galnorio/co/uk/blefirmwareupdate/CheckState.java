package galnorio.co.uk.blefirmwareupdate;

/**
 * Progress of a device's firmware check or update.
 */
enum
CheckState {
    Unchecked,
    Checking,
    CheckCompleted,
    CheckFailed,
    Updating,
    UpdateSucceeded,
    UpdateFailed,
    NoUpdateAvailable,
    /**
     * Set on discovery for devices that Util.isAllowedDevice rejects.
     */
    Barred,
}
