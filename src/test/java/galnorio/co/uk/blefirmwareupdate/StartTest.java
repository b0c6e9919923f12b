/*
 * Starts the app through Phone, whose tap returns the screen as text, and checks what start-up
 * shows. It covers the battery warning, the invalid-file dialog that DfuParseCallbacks raise for
 * two kinds of failed parse, and the dialog for denied Bluetooth permissions. A second start with
 * Bluetooth off then checks two things: cancelling the enable prompt leaves the list empty, and
 * enabling it from refresh finds the device. Each dialog is dismissed with a tap before the next
 * step.
 */
package galnorio.co.uk.blefirmwareupdate;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsScansAndWarns() throws Exception {
        // With battery=20 the start shows the Battery Level Warning and no parsing line yet.
        Phone phone = Phone.start("battery=20");
        MainActivity activity = phone.activity();
        String screen = phone.tap("wait");
        assertTrue(screen, screen.contains("title: Firmware Update v1.05.4\n  scanButton: [refresh]\nrow 1:\n  identification: 1234\n"
                + "  commandButton: [check]\ndialog: Battery Level Warning | Please make sure your Android device battery is charged"
                + " to at least 30% before proceeding | [OK]\n"));
        assertFalse(screen, screen.contains("parsing:"));
        phone.tap("dialog=OK");

        // a file DFUImpl rejects for its checksum reports "null.null"
        File temp = File.createTempFile("firmware", ".xml");
        Firmware.Asset asset = new Firmware.Asset("BLE_Firmware/bad.xml");
        // The callback is called directly with success true, so validity is decided by the version
        // string alone: the screen marks latestVersion invalid, asset.version stays null and the
        // temporary file is deleted.
        activity.new DfuParseCallbacks(activity, asset, temp).onFileParseComplete(true, "null.null", null);
        screen = phone.tap("wait");
        assertTrue(screen, screen.contains("latestVersion: invalid\n"));
        assertTrue(screen, screen.contains("dialog: FIRMWARE FILE IS NOT VALID: " + temp + " | [OK]\n"));
        assertNull(asset.version);
        assertFalse(temp.exists());
        phone.tap("dialog=OK");
        // a file the parser cannot open or read is reported through onUpdateCompleted: a failed parse as well
        File unreadable = File.createTempFile("firmware", ".xml");
        // The same asset is reused; the dialog must name this second file, and that file is
        // deleted too.
        activity.new DfuParseCallbacks(activity, asset, unreadable).onUpdateCompleted(false, "Error with opening file");
        screen = phone.tap("wait");
        assertTrue(screen, screen.contains("dialog: FIRMWARE FILE IS NOT VALID: " + unreadable + " | [OK]\n"));
        assertFalse(unreadable.exists());
        phone.tap("dialog=OK");

        // Both permissions are denied, so scanning must stop and the permission dialog must
        // appear.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        assertFalse(activity.isScanning());
        screen = phone.tap("wait");
        assertTrue(screen, screen.contains("dialog: Bluetooth permissions must be granted for this app to work. | [OK]\n"));
        phone.tap("dialog=OK");

        // statics carry the first run's device, so this stand-in gets an address of its own
        phone = Phone.start("bluetooth=off thermo=4321_Thermapen,address=00:11:22:33:44:99");
        // bluetooth=off replaces the battery warning with the enable prompt.
        screen = phone.tap("wait");
        assertFalse(screen, screen.contains("Battery Level Warning"));
        assertTrue(screen, screen.contains("dialog: Bluetooth | Bluetooth is turned off. Enable it to scan for thermometers. | [Cancel] | [enable]\n"));
        // Cancelling gives a second dialog and no scan, so device 4321 must not be listed yet.
        screen = phone.tap("dialog=cancel");
        assertTrue(screen, screen.contains("dialog: You must enable Bluetooth to scan for devices | [OK]\n"));
        assertFalse(screen, screen.contains("4321"));
        phone.tap("dialog=OK");
        // Refresh brings the enable prompt back; choosing enable then lets the scan list the
        // device with no dialog left open.
        phone.tap("refresh");
        screen = phone.tap("dialog=enable");
        assertTrue(screen, screen.contains("  identification: 4321\n  commandButton: [check]\n"));
        assertFalse(screen, screen.contains("dialog:"));
    }
}
