/*
 * Tests ThermaLib against StandInThermometer devices on Robolectric's Bluetooth adapter: which
 * protocol a connected device gets, reading and writing through Device and Sensor, the reasons
 * given for disconnections, and CommandQueue ordering. setUp turns on Bluetooth LE, grants the
 * scan and connect permissions, clears StandInThermometer's devices and registers callbacks that
 * log events as strings; tearDown releases ThermaLibImpl. Each device test scans, looks devices up
 * by address and connects with connect, which runs the main looper task by task.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInThermometer;
import uk.co.galnorio.thermalib.Device.BatteryWarningLevel;
import uk.co.galnorio.thermalib.Device.ConnectionState;
import uk.co.galnorio.thermalib.Device.Unit;
import uk.co.galnorio.thermalib.util.CommandQueue;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * Callback events in arrival order; tests clear it before a part, so each comparison covers
     * that part only.
     */
    private final List<String> events = new ArrayList<>();
    private ThermaLib thermaLib;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        ThermaLib.VERBOSE_BLE_LOGGING_ENABLED = true;
        StandInThermometer.clear();
        thermaLib = ThermaLib.instance(app);
        thermaLib.registerCallbacks(new ThermaLib.ClientCallbacksBase() {
            @Override public void onDeviceReady(Device dev, long t) { events.add("ready " + dev.getSerialNumber()); }
            @Override public void onDeviceNotificationReceived(Device dev, int id, byte[] payload, long t) { events.add("notification " + id); }
            @Override public void onRefreshComplete(Device dev, boolean success, long t) { events.add("refreshed"); }
            // Logs the reason, then the message, as in SHUTDOWN: Device Shutdown.
            @Override public void onUnexpectedDeviceDisconnection(Device dev, String m, DeviceDisconnectionReason r, long t) { events.add(r + ": " + m); }
        }, "ProtocolTest");
    }

    @After
    public void tearDown() {
        ThermaLibImpl.release();
    }

    @Test
    public void protocolFollowsTheReportedVersion() throws Exception {
        // versions and protocols pair by index; 2.0 gets ProtocolSelector and never becomes ready.
        String[] versions = {"1.0", "1.1", "1.1.1", "2.0"};
        Class<?>[] protocols = {ProtocolV10.class, ProtocolV11.class, JriProtocol.class, ProtocolSelector.class};
        // Devices 2000 to 2003 get addresses ending 0 to 3, so index i finds its own device.
        for (int i = 0; i < versions.length; i++) StandInThermometer.add((2000 + i) + " Thermapen", "00:22:00:00:00:0" + i).hardwareRevision = versions[i];
        StandInThermometer.add("2009 DishTemp", "00:22:00:00:00:09").service = ServiceUuids.DISH_TEMP_SERVICE;
        StandInThermometer.add("2008 Thermometer", "00:22:00:00:00:08").service = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
        StandInThermometer.add("2007 Thermapen", "00:22:00:00:00:07").silent = true;
        scan();
        for (int i = 0; i < versions.length; i++) {
            Device d = find("00:22:00:00:00:0" + i);
            // The version string is the assertion message; even a device that is not ready stays
            // CONNECTED.
            assertEquals(versions[i], i < 3, connect(d));  // an unknown version never becomes ready
            assertEquals(ConnectionState.CONNECTED, d.getConnectionState());
            assertEquals(protocols[i], field(d, "protocol").getClass());
        }
        Device dishTemp = find("00:22:00:00:00:09");
        assertTrue(connect(dishTemp));
        assertEquals(DishTempBlueProtocol.class, field(dishTemp, "protocol").getClass());
        assertEquals(DeviceType.DISHTEMP_BLUE, dishTemp.getDeviceType());
        // Ready events follow connection order, without 2003.
        assertEquals(List.of("ready 2000", "ready 2001", "ready 2002", "ready 2009"), events);

        // a device that offers none of the known services keeps the generic protocol
        Device other = find("00:22:00:00:00:08");
        assertFalse(connect(other));
        assertEquals(DeviceProtocol.class, field(other, "protocol").getClass());
        // a device that never answers: the connection timeout ends the attempt and gives its reason
        events.clear();
        Device silent = find("00:22:00:00:00:07");
        silent.requestConnection(1);
        // Ten seconds of main-looper time let the timeout fire; its disconnection is the only
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("CONNECTION_TIMEOUT: Connection Timeout"), events);
        assertEquals(ConnectionState.DISCONNECTED, silent.getConnectionState());
        // emissivity is a feature of the device type, not a Thermapen's
        assertThrows(ThermaLibException.class, () -> find("00:22:00:00:00:02").setEmissivity(0.8f));
    }

    @Test
    public void jriDeviceThroughTheDeviceAndSensorCalls() throws Exception {
        StandInThermometer t = StandInThermometer.add("5555 RayTemp", "00:33:00:00:00:01");
        t.modelNumber = "RT-9";
        t.firmwareRevision = "2.31";
        t.batteryLevel = 20;
        scan();
        Device d = find(t.address);
        assertTrue(connect(d));
        // Hardware revision 1.1.1 is the one that gave JriProtocol above, and battery 20 reads as
        // LOW; there are two sensors out of a maximum of two.
        assertEquals(List.of("RT-9", "5555", "2.31", "1.1.1", "Stand-in Instruments", 20, BatteryWarningLevel.LOW, DeviceType.RT_BLUE, 2, 2),
                List.of(d.getModelNumber(), d.getSerialNumber(), d.getFirmwareRevision(), d.getHardwareRevision(), d.getManufacturerName(),
                        d.getBatteryLevel(), d.getBatteryWarningLevel(), d.getDeviceType(), d.getMaxSensorCount(), d.getSensors().size()));
        Sensor s0 = d.getSensor(0), s1 = d.getSensor(1);

        // readings: a disabled sensor, or a value outside the sensor type's range, reads NO_VALUE
        t.setReading(0, 301f);
        t.setReading(1, 80f);
        idle();
        // Sensor 0's 301 is out of range, and sensor 1 starts disabled.
        assertEquals(List.of(Sensor.NO_VALUE, Sensor.NO_VALUE), List.of(s0.getReading(), s1.getReading()));
        t.setReading(0, 37.5f);
        idle();
        assertEquals(37.5f, s0.getReading(), 0f);

        // settings written through the API, read back from the device by a refresh
        s0.setName("Probe A");
        s0.setHighAlarm(250f);
        s0.setLowAlarm(-5.5f);
        // Once enabled, sensor 1's reading of 80 shows after the refresh.
        s1.setEnabled(true);
        d.setDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE, Unit.FAHRENHEIT);
        d.setEmissivity(0.8f);
        s0.setTrimValue(1.5f);
        d.setMeasurementInterval(30);
        events.clear();
        d.refresh();
        idle();
        assertEquals(List.of("refreshed"), events);
        // 37.5 °C is 37.5 × 9 / 5 + 32 = 99.5 °F, so the displayed reading follows the unit set
        // above; the other values match what was written.
        assertEquals(List.of("Probe A", 250f, -5.5f, 80f, Unit.FAHRENHEIT, "99.5\u00B0F", 0.8f, 1.5f, 30), settings(d));

        // battery warning levels at the edges of their ranges
        int[] levels = {51, 50, 0};
        BatteryWarningLevel[] warnings = {BatteryWarningLevel.FULL, BatteryWarningLevel.HALF, BatteryWarningLevel.CRITICAL};
        // 51 gives FULL, 50 gives HALF and 0 gives CRITICAL, so HALF ends at 50.
        for (int i = 0; i < levels.length; i++) {
            t.batteryLevel = levels[i];
            d.refresh();
            idle();
            assertEquals(warnings[i], d.getBatteryWarningLevel());
        }

        // a factory reset: the device asks for a refresh, which reads its defaults back
        events.clear();
        d.sendCommand(Device.CommandType.FACTORY_RESET, null);
        idle();
        assertEquals(List.of("notification " + Device.NotificationType.REQUEST_REFRESH, "refreshed"), events);
        // Reset values: empty name, no alarms, sensor 1 back to NO_VALUE, Celsius, emissivity
        // 0.95, trim 0 and interval 1.
        assertEquals(List.of("", Sensor.NO_VALUE, Sensor.NO_VALUE, Sensor.NO_VALUE, Unit.CELSIUS, "37.5\u00B0C", 0.95f, 0f, 1), settings(d));

        // notifications: button, invalid setting (re-reads everything), shutdown; then the link goes
        events.clear();
        for (int code : new int[] {1, 3, 2}) {
            t.sendNotification(code);
            idle();
        }
        t.dropLink();
        idle();
        // Code 3 brings a refresh; after the shutdown notification, the dropped link is reported
        // as SHUTDOWN.
        assertEquals(List.of("notification 1", "notification 3", "refreshed", "notification 2", "SHUTDOWN: Device Shutdown"), events);

        assertTrue(connect(d));
        events.clear();
        t.dropLink();
        idle();
        // The same drop, without a shutdown notification first, is reported as UNKNOWN.
        assertEquals(List.of("UNKNOWN: Communication issue"), events);

        assertTrue(connect(d));
        events.clear();
        // the adapter BleDevice keeps (a static: that of the first test that made a device)
        BluetoothAdapter adapter = (BluetoothAdapter) field(null, "bluetoothAdapter");
        shadowOf(adapter).setEnabled(false);
        t.dropLink();
        idle();
        // Bluetooth is switched back on at once because the adapter is shared by later tests; the
        // idle above has already logged the events.
        shadowOf(adapter).setEnabled(true);
        assertEquals(List.of("NO_BLUETOOTH: Bluetooth disabled."), events);
        assertEquals(ConnectionState.UNAVAILABLE, d.getConnectionState());
    }

    /**
     * A command added while nothing holds the queue runs at once. A synchronous one reports
     * SUCCESS and frees the queue; an asynchronous one that starts holds it until next.
     */
    @Test
    public void commandQueueRunsOneCommandAtATime() {
        List<String> log = new ArrayList<>();
        CommandQueue queue = new CommandQueue();
        queue.add(command(log, "a", false, true));
        queue.add(command(log, "b", true, true));
        queue.add(command(log, "c", false, true));
        assertEquals(List.of("a SUCCESS", "b SUCCESS"), log);  // c waits for b's end
        queue.next();
        queue.add(command(log, "d", true, false));  // not started: does not hold the queue
        queue.add(command(log, "e", false, true));
        // After next, c runs, then d reports FAILED, and e runs at once.
        assertEquals(List.of("a SUCCESS", "b SUCCESS", "c SUCCESS", "d FAILED", "e SUCCESS"), log);
        queue.add(command(log, "f", true, true));
        queue.add(command(log, "g", false, true));
        // clear drops g, which waited behind f, and frees the queue, so h runs at once.
        queue.clear();
        queue.add(command(log, "h", false, true));
        assertEquals(List.of("f SUCCESS", "h SUCCESS"), log.subList(5, log.size()));
    }

    /**
     * execute logs the name and returns starts; reportStatus rewrites the last log entry as name
     * and status. Each command therefore fills one entry, as long as it reports before another
     * command logs. Async differs only by implementing AsyncCommand.
     */
    private static CommandQueue.SyncCommand command(List<String> log, String name, boolean async, boolean starts) {
        class Sync implements CommandQueue.SyncCommand {
            @Override
            public boolean execute() {
                log.add(name);
                return starts;
            }

            @Override
            public void reportStatus(CommandQueue.Status status) {
                log.set(log.size() - 1, name + " " + status);
            }
        }
        class Async extends Sync implements CommandQueue.AsyncCommand {
        }
        return async ? new Async() : new Sync();
    }

    /**
     * Values in the order the settings lists above expect.
     */
    private static List<Object> settings(Device d) {
        Sensor s = d.getSensor(0);
        return List.of(s.getName(), s.getHighAlarm(), s.getLowAlarm(), d.getSensor(1).getReading(), d.getTemperatureDisplayUnit(),
                s.getReadingAsDisplayed(), d.getEmissivity(), s.getTrimValue(), d.getMeasurementInterval());
    }

    private void scan() {
        // Three seconds of looper time let the scan find and list the devices.
        assertTrue(thermaLib.startScanForDevices(1, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private Device find(String address) {
        return thermaLib.getDeviceWithIdentifierAndTransport(address, 1);
    }

    /** Connects and runs until the link settles; never ready before the MTU exchange. */
    private boolean connect(Device d) throws ThermaLibException {
        // Cleared so only this connection's log lines are checked.
        ShadowLog.clear();
        d.requestConnection();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            // After each task, the device may be ready only if an MTU changed log line is already
            // there.
            assertTrue(!d.isReady() || ShadowLog.getLogsForTag("BLEDevice").stream().anyMatch(l -> l.msg.startsWith("MTU changed")));
        }
        return d.isReady();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a private BleDevice field by reflection; a null device reads a static field.
     */
    private static Object field(Object device, String name) throws ReflectiveOperationException {
        Field f = BleDevice.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(device);
    }
}
