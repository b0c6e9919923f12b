/*
 * Checks the library's device registry, scanning, callback delivery and handling of unsupported
 * calls under Robolectric, with Bluetooth LE switched on in the shadow package manager and
 * adapter. Scanned devices are the StandInThermometer entries a test adds, and simulators come
 * from addSimulators. A single callback object registered in setUp writes every event into heard
 * as text. Each test clears heard and idles the main looper before comparing it, since events
 * posted to that looper arrive only when it runs.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInThermometer;

@RunWith(RobolectricTestRunner.class)
public class ThermaLibTest {
    private static final String A1 = "00:11:22:33:44:55", A2 = "00:11:22:33:44:56";
    private final List<String> heard = new ArrayList<>();
    private BluetoothAdapter adapter;
    private ThermaLibImpl tl;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the LE feature and an enabled adapter a scan does not start, as the
        // disabled-adapter case at the end of the first test shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        tl = (ThermaLibImpl) ThermaLib.instance(app);
        tl.registerCallbacks(new ThermaLib.ClientCallbacksBase() {
            @Override public void onNewDevice(Device d, long t) { heard.add("new " + d.getIdentifier()); }
            @Override public void onDeviceDeleted(String a, int tr) { heard.add("deleted " + a + " " + tr); }
            @Override public void onScanComplete(int c, int n) { heard.add("scan " + c + " " + n); }
            // Both completion overloads are recorded, and each finished or failed scan is expected
            // to call both, the two-int form first.
            @Override public void onScanComplete(int tr, ThermaLib.ScanResult r, int n, String m) { heard.add("scan " + tr + " " + r + " " + n + " " + m); }
            @Override public void onDeviceReady(Device d, long t) { heard.add("ready " + d.getIdentifier()); }
            @Override public void onBatteryLevelReceived(Device d, int pct, long t) { heard.add("battery " + d.getIdentifier() + " " + pct + " " + t); }
            @Override public void onDeviceNotificationReceived(Device d, int id, byte[] p, long t) { heard.add("notification " + id + " " + Arrays.toString(p) + " " + t); }
            @Override public void onUnexpectedDeviceDisconnection(Device d, long t) { heard.add("disconnected " + d.getIdentifier()); }
            @Override public void onUnexpectedDeviceDisconnection(Device d, String m, DeviceDisconnectionReason r, long t) { heard.add("disconnected " + m + " " + r); }
            @Override public void onRequestServiceComplete(int tr, boolean ok, String m, String key) { heard.add("service " + tr + " " + ok + " '" + m + "' " + key); }
        }, "test");
    }

    @After
    public void tearDown() {
        // Runs after every test: it releases the library obtained in setUp and empties the
        // StandInThermometer list that the tests add to.
        ThermaLibImpl.release();
        StandInThermometer.clear();
    }

    /**
     * Moves the main looper clock forward by ms and runs each task due by then; idle(0) runs only
     * the tasks already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void scanFindsOneDevicePerAddressAndReportsCompletion() throws Exception {
        StandInThermometer.add("1234 Thermapen", A1);
        StandInThermometer.add("5678 Thermapen", A2);
        assertTrue(tl.startScanForDevices(1, 12));
        idle(2500);  // three adverts from each
        assertTrue(tl.stopScanForDevices());
        // The second stop returns false because no scan is running any more.
        assertFalse(tl.stopScanForDevices());
        // Repeated adverts from one address give only one onNewDevice. Stopping the scan produces
        // both completion callbacks: the legacy form with 0 and a count of 2, and the newer form
        // with SUCCESS and a null message.
        assertEquals(List.of("new " + A1, "new " + A2, "scan 0 2", "scan 1 SUCCESS 2 null"), heard);

        tl.addSimulators(1);
        DeviceBaseImpl sim = (DeviceBaseImpl) tl.getDeviceList().get(2);
        sim.requestConnection();
        idle(0);
        // Worked counts: 3 devices in all, 2 from the scan on transport 1 and the simulator on
        // 128. Only the simulator was connected, which gives 1 CONNECTED and 2 DISCONNECTED, with
        // 0 connected on transport 1 and 1 on 128.
        assertEquals(List.of(3, 2, 1, 1, 2, 0, 1), List.of(tl.deviceCount(), tl.deviceCount(1), tl.deviceCount(128),
                tl.deviceCount(Device.ConnectionState.CONNECTED), tl.deviceCount(Device.ConnectionState.DISCONNECTED),
                tl.deviceCount(1, Device.ConnectionState.CONNECTED), tl.deviceCount(128, Device.ConnectionState.CONNECTED)));
        Device d1 = tl.getDeviceWithIdentifierAndTransport(A1, 1);
        assertSame(tl.getDeviceList().get(0), d1);
        // A lookup must match both identifier and transport, so the same address under 128, or an
        // empty identifier, gives null.
        assertNull(tl.getDeviceWithIdentifierAndTransport(A1, 128));
        assertNull(tl.getDeviceWithIdentifierAndTransport("", 1));

        heard.clear();
        assertTrue(tl.deleteDevice(d1));
        // A device that has already been deleted cannot be deleted again, and the deletion
        // callback is heard once, only after the looper runs.
        assertFalse(tl.deleteDevice(d1));
        idle(0);
        assertEquals(List.of("deleted " + A1 + " 1"), heard);
        assertNull(tl.getDeviceWithIdentifierAndTransport(A1, 1));
        assertEquals(2, tl.deviceCount());
        // reset removes every remaining device, and the simulator that was connected ends
        // DISCONNECTED.
        tl.reset();
        assertEquals(0, tl.deviceCount());
        assertNull(tl.getDeviceWithIdentifierAndTransport(A2, 1));
        assertEquals(Device.ConnectionState.DISCONNECTED, sim.getConnectionState());

        heard.clear();
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, the call returns false and both failure callbacks have already
        // run, with no idle in between. The legacy form gets -1 and 0, and the newer one gets
        // BLUETOOTH_DISABLED and a message.
        assertFalse(tl.startScanForDevices(1, 12));
        assertEquals(List.of("scan -1 0", "scan 1 BLUETOOTH_DISABLED 0 Scan failed: Bluetooth is disabled"), heard);
    }

    @Test
    public void broadcastsReachTheirCallbacks() throws Exception {
        tl.addSimulators(1);
        DeviceBaseImpl sim = (DeviceBaseImpl) tl.getDeviceList().get(0);
        String id = sim.getIdentifier();
        // Idling first runs the simulator's onNewDevice, which clear then discards, so only the
        // events below are compared.
        idle(0);
        heard.clear();
        // The trailing 5 and 6 pass through unchanged as the callbacks' timestamps.
        sim.notifyBatteryLevel(77, 5);
        sim.notifyNotification(3, new byte[] {1, 2}, 6);
        // One unexpected disconnection fires both overloads, the short one first.
        sim.notifyUnexpectedDisconnection("link lost", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.SHUTDOWN);
        sim.requestConnection();
        // A null message reaches onRequestServiceComplete as an empty string, and the transport
        // comes from the adapter passed in, here 1.
        tl.onAccessRequestComplete(tl.getAdapter(1), false, null, "key");
        // This intent names an address with no device, and the next one has an action that nothing
        // handles; neither adds anything to heard.
        tl.postBroadcast(new Intent("uk.co.galnorio.thermalib.dbat").putExtra("uk.co.galnorio.thermalib.daddr", "AA:BB:CC:DD:EE:FF")
                .putExtra("uk.co.galnorio.thermalib.dtrntyp", 1));
        tl.postBroadcast(new Intent("uk.co.galnorio.thermalib.nosuch"));
        idle(0);
        // The six events arrive in the order in which the calls were made.
        assertEquals(List.of("battery " + id + " 77 5", "notification 3 [1, 2] 6", "disconnected " + id, "disconnected link lost SHUTDOWN",
                "ready " + id, "service 1 false '' key"), heard);
    }

    @Test
    public void transportsAndUnsupportedCalls() {
        // Transport 2 is neither listed nor supported.
        assertEquals(List.of(1, 128), tl.getSupportedTransports());
        assertFalse(tl.isTransportSupported(2));
        // The call is made at library level with no device, hence the suffix; the message names
        // the transport adapter for transport 1.
        String message = "Call to unimplemented method BleTransportAdapter.requestService: (No associated device)";
        try {
            tl.setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling.LOG);
            // Under LOG the message goes to the UNIMPLEMENTED tag with no throwable; under
            // LOGWITHTRACE the entry carries a throwable holding the same message.
            tl.requestService(1, "secret");
            List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("UNIMPLEMENTED");
            assertEquals(message, logged.get(0).msg);
            assertNull(logged.get(0).throwable);
            tl.setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling.LOGWITHTRACE);
            tl.requestService(1, "secret");
            assertEquals(message, ShadowLog.getLogsForTag("UNIMPLEMENTED").get(1).throwable.getMessage());
            tl.setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling.THROWEXCEPTION);
            // THROWEXCEPTION raises IllegalArgumentException with the same message, and after
            // IGNORE the log still holds only the two earlier entries.
            assertEquals(message, assertThrows(IllegalArgumentException.class, () -> tl.requestService(1, "secret")).getMessage());
            tl.setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling.IGNORE);
            tl.requestService(1, "secret");
            assertEquals(2, ShadowLog.getLogsForTag("UNIMPLEMENTED").size());
        } finally {
            // Restores LOG even when an assertion above fails, so the calls after the try run
            // under LOG.
            tl.setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling.LOG);
        }
        tl.setSupportedTransports(List.of(2, 128));
        // Transport 2 is dropped from the requested list because it is not supported, which leaves
        // 128 alone.
        assertEquals(List.of(128), tl.getSupportedTransports());
        // a scan on a transport that is not supported starts nothing, and leaves stopping and release working
        assertFalse(tl.startScanForDevices(2, 5));
        assertFalse(tl.stopScanForDevices());
    }
}
