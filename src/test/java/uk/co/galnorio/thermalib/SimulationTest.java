/*
 * Drives the library's built-in simulated devices under Robolectric. A callback object appends
 * each event it hears to the list heard as a short string. The test adds two simulators, connects
 * the first, lets fifteen seconds of main-looper time pass, then scans and deletes, clearing heard
 * before each phase and comparing it afterwards. Each phase idles the main looper before
 * asserting, so anything the library posted there has run by then.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SimulationTest {
    @Test
    public void simulatorsAppearConnectReadScanAndLeave() throws Exception {
        ThermaLib lib = ThermaLib.instance(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        lib.registerCallbacks(new ThermaLib.ClientCallbacksBase() {
            @Override
            public void onNewDevice(Device dev, long timestamp) { heard.add("new " + dev.getDeviceName()); }
            @Override
            public void onDeviceConnectionStateChanged(Device dev, Device.ConnectionState status, long timestamp) { heard.add(dev.getDeviceName() + " " + status.name()); }
            @Override
            public void onDeviceReady(Device dev, long timestamp) { heard.add("ready " + dev.getDeviceName()); }
            @Override
            public void onDeviceDeleted(String deviceAddress, int transport) { heard.add("deleted " + deviceAddress + " " + transport); }
            @Override
            public void onScanComplete(int transport, ThermaLib.ScanResult completionCode, int numberOfDevices, String msg) {
                heard.add("scan " + transport + " " + completionCode + " " + numberOfDevices);
            }
        }, "test");

        lib.addSimulators(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, lib.getDeviceList().size());
        // Both simulators are counted under transport 128, the same code that the scan and the
        // deletion callback report below.
        assertEquals(2, lib.deviceCount(128));
        assertEquals(List.of("new Simulator 1", "new Simulator 2"), heard);

        heard.clear();
        Device sim = lib.getDeviceList().get(0);
        sim.requestConnection();
        ShadowLooper.idleMainLooper();
        assertEquals(Device.ConnectionState.CONNECTED, sim.getConnectionState());
        // The test expects CONNECTED to be reported twice before onDeviceReady, all for the first
        // simulator.
        assertEquals(List.of("Simulator 1 CONNECTED", "Simulator 1 CONNECTED", "ready Simulator 1"), heard);
        Sensor sensor = sim.getSensor(0);
        assertEquals(Sensor.Type.INPUT_TYPE_SIMULATED, sensor.getType());
        float first = sensor.getReading();
        long firstAt = sensor.getReadingTimestamp();
        // Advances the main looper clock by 15 s. The test expects the reading to have moved by
        // more than 0.1 and its timestamp by exactly 15000 ms.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertNotEquals(first, sensor.getReading(), 0.1f);
        assertEquals(15000, sensor.getReadingTimestamp() - firstAt);

        heard.clear();
        assertTrue(lib.startScanForDevices(128, 5));
        ShadowLooper.idleMainLooper();
        // The completion counts both simulators, although neither is new and one is connected.
        assertEquals(List.of("scan 128 SUCCESS 2"), heard);

        heard.clear();
        assertTrue(lib.deleteDevice(sim));
        ShadowLooper.idleMainLooper();
        assertEquals(1, lib.deviceCount(128));
        // Deleting the connected simulator also leaves it DISCONNECTED, and the only event heard
        // is the deletion, with the identifier and transport 128.
        assertEquals(Device.ConnectionState.DISCONNECTED, sim.getConnectionState());
        assertEquals(List.of("deleted " + sim.getIdentifier() + " 128"), heard);
    }
}
