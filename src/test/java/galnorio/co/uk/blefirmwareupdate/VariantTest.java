/*
 * Checks the internal build's spinners: the chosen device type decides which firmware versions the
 * version spinner lists, and a type without files shows noFirmwareAvailable instead. An update
 * installs the chosen version rather than the newest. A second activity built from a Bundle must
 * set both spinners up again.
 */
package galnorio.co.uk.blefirmwareupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

/** The internal + universal build only: mvn -B test -Pinternal,universal -Dtest=VariantTest (the release run excludes it). */
@RunWith(RobolectricTestRunner.class)
public class VariantTest {
    @Test
    public void chosenTypeListsVersionsAndUpdateInstallsChosenVersion() {
        Phone phone = Phone.start("");
        assertTrue(phone.tap("wait").contains("dialog: Internal Version NOT FOR RELEASE | [OK]\n"));
        String screen = phone.tap("dialog=OK");
        assertTrue(screen, screen.contains("  deviceTypeSpinner: <Thermapen Blue>\n  firmwareVersionSpinner: <1.06>\n"));
        Spinner versions = phone.activity().findViewById(R.id.firmwareVersionSpinner);
        // The first type lists two Firmware.Asset items, with 1.04 at position 1.
        assertEquals(2, versions.getCount());
        assertEquals("1.04", ((Firmware.Asset) versions.getItemAtPosition(1)).version.toString());

        screen = phone.tap("type=2");
        assertTrue(screen, screen.contains("  deviceTypeSpinner: <BlueTherm One>\n  noFirmwareAvailable: No firmware available for this device type\n"));
        assertFalse(screen, screen.contains("firmwareVersionSpinner"));

        phone.tap("type=1");
        // tap counts from 1, so version=2 picks position 1, the 1.04 found above; the update then
        // installs 1.04 over the device's 1.05, and the row reads up-to-date.
        assertTrue(phone.tap("version=2").contains("  firmwareVersionSpinner: <1.04>\n"));
        assertTrue(phone.tap("check=1").contains("  firmwareVersion: 1.05\n  warningSymbol: (shown)\n  commandButton: [update]\n"));
        phone.tap("update=1");
        screen = phone.tap("dialog=Continue_with_update");
        assertTrue(screen, screen.contains("row 1:\n  identification: 1234 Thermapen\n  firmwareVersion: 1.04\n  firmwareStatusIndicator: up-to-date\n"));

        // a recreated screen, as after a rotation, sets both spinners up again
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.firmwareVersionSpinner)).getCount());
        ((Spinner) again.findViewById(R.id.deviceTypeSpinner)).setSelection(1);
        // Idling the main looper lets the posted selection change reach the listener before
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.noFirmwareAvailable).getVisibility());
    }
}
