package galnorio.co.uk.blefirmwareupdate;

import uk.co.galnorio.thermalib.Device;

/**
 * Interface used to control the main UI.
 */
interface UIController {
    void updateUI();
    void setStayAwake(boolean on);
    boolean isScanning();

    /**
     * Tells the UI that the current device scan has ended.
     */
    void reportScanComplete();
    void reportCommunicationIssue(Device device, String data);
}
