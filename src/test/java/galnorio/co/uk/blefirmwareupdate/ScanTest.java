/*
 * Robolectric test of the scan screen. Five devices are started and four rows are expected; the
 * overlay and a toast show while scanning, and no fifth row appears, even after a rescan. It also
 * allows row 3 and checks the changes to the blacklist and whitelist.
 */
package galnorio.co.uk.blefirmwareupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Test
    public void scanListsMatchingDevicesOncePerAddress() {
        // Set before the phone starts, so both lists are in place for the first scan.
        MacBlacklist.LIST = new ArrayList<>(List.of("00:11:22:33:44:58"));
        MacWhitelist.LIST = new ArrayList<>(List.of("00:11:22:33:44:55", "00:11:22:33:44:56", "00:11:22:33:44:58"));
        // addresses from :55 in order; pace 5 s leaves the 12 s scan running after the start
        Phone phone = Phone.start("pace=5 thermo=1234_Thermapen thermo=5678_ThermaQ thermo=42_Speaker thermo=999_Thermapen thermo=888_BlueTherm");
        // Device 42 gets no row, and rows 3 and 4 are offered as barred.
        String rows = "row 1:\n  identification: 1234\n  commandButton: [check]\nrow 2:\n  identification: 5678\n  commandButton: [check]\n"
                + "row 3:\n  identification: 999\n  firmwareVersion: update barred\n  commandButton: [allow and check]\n"
                + "row 4:\n  identification: 888\n  firmwareVersion: update barred\n  commandButton: [allow and check]\n";
        String screen = phone.tap("overlay");
        assertTrue(screen, screen.contains("  scanButton: [scanning...] (disabled)\n  scanningOverlay: scanning...\n" + rows));
        assertTrue(screen, screen.contains("toast: Please wait until scan is complete.\n"));
        screen = phone.tap("wait");
        assertTrue(screen, screen.contains("  scanButton: [refresh]\n" + rows));
        assertFalse(screen, screen.contains("row 5"));

        screen = phone.tap("allow=3");
        // Allowing row 3 empties the blacklist and leaves :58 at index 3 of the whitelist, which
        // already held three entries.
        assertEquals(List.of(), MacBlacklist.LIST);
        assertEquals("00:11:22:33:44:58", MacWhitelist.LIST.get(3));
        assertTrue(screen, screen.contains("row 3:\n  identification: 999\n  firmwareVersion: 1.05\n"));
        assertTrue(screen, screen.contains("  commandButton: [update]\nrow 4:\n  identification: 888\n  firmwareVersion: update barred\n"));

        screen = phone.tap("refresh");
        assertTrue(screen, screen.contains("  scanButton: [scanning...] (disabled)\n  scanningOverlay: scanning...\n"));
        // The rescan result is checked only after the second wait.
        phone.tap("wait");
        screen = phone.tap("wait");
        assertTrue(screen, screen.contains("  scanButton: [refresh]\nrow 1:\n  identification: 1234\n"));
        // After the rescan, row 4 shows a plain check button instead of the barred state.
        assertTrue(screen, screen.contains("row 4:\n  identification: 888\n  commandButton: [check]\n"));
        assertFalse(screen, screen.contains("row 5"));
    }
}
