/*
 * Robolectric test that drives the app through Phone with seven devices described by a spec
 * string. Rows 1 to 4 are checked one at a time and compared with fixed text, and after each check
 * the device must be disconnected with all its GATT connections closed. It then covers a device
 * that never answers, one whose link drops after connecting, and an unlisted device connected from
 * outside the app.
 */
package galnorio.co.uk.blefirmwareupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.Phone;
import uk.co.galnorio.thermalib.BluetoothLEDevice;
import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")  // the phone host's screen: every row on it
public class CheckTest {

    @Test
    public void check() throws Exception {
        // Each thermo= entry gives an identification, a type and comma-separated options. The
        // expected rows depend on these, e.g. 1002 has fw=1.06 and shows up-to-date.
        Phone phone = Phone.start("pace=29 thermo=1001_Thermapen,battery=15 thermo=1002_Thermapen,fw=1.06,hw=1.0,battery=30"
                + " thermo=1003_RayTemp,hw=1.1,battery=0 thermo=1004_Thermapen,hw=1.0,battery=15 thermo=1005_Thermapen,silent thermo=1006_Thermapen,drops"
                + " thermo=1007_Other,address=00:11:22:33:44:77");
        // a LOW or CRITICAL battery shows "!battery" except on a lockable (hardware 1.1.1) device, as row 1 is
        String[] expected = {
                "firmwareVersion: 1.05\nwarningSymbol: (shown)\ncommandButton: [update]\n",
                "firmwareVersion: 1.06\nfirmwareStatusIndicator: up-to-date\n",
                "firmwareVersion: 1.05\nfirmwareStatusIndicator: no update available\ndeviceStatus: !battery\n",
                "firmwareVersion: 1.05\nwarningSymbol: (shown)\ndeviceStatus: !battery\ncommandButton: [update]\n"};
        for (int i = 1; i <= expected.length; i++) {
            String screen = phone.tap("check=" + i);
            // The row is compared with its identification line in front, e.g. i=2 expects
            // "identification: 1002" followed by the second expected entry.
            assertEquals(screen, "identification: " + (1000 + i) + "\n" + expected[i - 1], row(screen, i));
            // disconnected after the check
            Device d = info(i).device;
            assertEquals(Device.ConnectionState.DISCONNECTED, d.getConnectionState());
            // At least one GATT object must exist on the device, and every one must be closed, so
            // a check that never connected fails here.
            List<BluetoothGatt> gatts = shadowOf(((BluetoothLEDevice) d).getBluetoothDevice()).getBluetoothGatts();
            assertTrue(!gatts.isEmpty() && gatts.stream().allMatch(g -> shadowOf(g).isClosed()));
        }

        // a silent device: still checking just before 30 s, then the connection timer reports it
        long tapped = SystemClock.uptimeMillis();
        String screen = phone.tap("check=5");
        assertEquals("identification: 1005\nfirmwareStatusIndicator: checking\n", row(screen, 5));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Advances the main looper to one millisecond short of 30 s after the recorded tap time,
        // so the time spent inside tap() counts toward the 30 s.
        main.idleFor(Duration.ofMillis(tapped + 29999 - SystemClock.uptimeMillis()));
        assertEquals(CheckState.Checking, info(5).getCheckState());
        // This wait passes the 30 s mark, so the error dialog and the failed row appear.
        screen = phone.tap("wait");
        assertTrue(screen, screen.contains("dialog: Communication Error | Error communicating with device: 1005 Thermapen\n\nConnection timer expired.\n\n"));
        assertEquals("identification: 1005\nfirmwareVersion: ?\nfirmwareStatusIndicator: check failed\n", row(screen, 5));
        screen = phone.tap("dialog=OK");
        assertFalse(screen.contains("dialog:"));
        // After the dialog is dismissed, row 6 is still unchecked.
        assertEquals("identification: 1006\ncommandButton: [check]\n", row(screen, 6));

        // the link drops once connected, before the device is ready
        screen = phone.tap("check=6");
        assertTrue(screen, screen.contains("dialog: Communication Error | Error communicating with device: 1006 Thermapen\n\nUnexpected device disconnection\n\n"));
        assertEquals("identification: 1006\nfirmwareVersion: ?\nfirmwareStatusIndicator: check failed\n", row(screen, 6));

        // a device the app does not list becomes ready (another client connected it): it is only disconnected
        Device other = ThermaLib.instance(phone.activity()).getDeviceWithIdentifierAndTransport("00:11:22:33:44:77", 1);
        // Connected directly through the library rather than by a tap, so the app must notice the
        // device and disconnect it by itself.
        other.requestConnection();
        screen = phone.tap("wait");
        assertEquals(Device.ConnectionState.DISCONNECTED, other.getConnectionState());
        assertFalse(screen, screen.contains("1007"));
    }

    private static DeviceInfo info(int row) {
        return DeviceController.instance().getDeviceInfoList().get(row - 1);
    }

    /** The lines the screen text shows for a row. */
    private static String row(String screen, int n) {
        StringBuilder b = new StringBuilder();
        boolean in = false;
        for (String line : screen.split("\n")) {
            // Collects the indented lines after the "row n:" header and stops at the first line
            // without indentation, such as the next header.
            if (in && !line.startsWith("  ")) break;
            if (in) b.append(line.trim()).append('\n');
            in |= line.equals("row " + n + ":");
        }
        return b.toString();
    }
}
