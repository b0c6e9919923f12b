/*
 * Tests the firmware update code at three levels: DFUParser's parsing and checksum checks of
 * firmware XML, DFUPackets' packet building written to a plain GATT characteristic, and whole
 * updates through DFU.INSTANCE against StandInThermometer devices. Callbacks are logged as strings
 * in calls, and each test compares that list; the recorder also drops the link of dropAtUpload the
 * first time an UPLOADING state arrives. Results arrive while run steps the loopers, so each
 * request is followed by run before calls is checked.
 */
package uk.co.galnorio.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInThermometer;

@RunWith(RobolectricTestRunner.class)
public class DfuTest {
    /**
     * A path relative to the working directory, so the tests must run from the module folder that
     * holds src.
     */
    private static final File FILE = new File("src/main/assets/BLE_Firmware/thermapen_blue/thermapen_blue_1_06.xml");
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    /**
     * The device whose link drops at the next UPLOADING state; it is cleared after use, so the
     * link drops only once.
     */
    private StandInThermometer dropAtUpload;

    private final DFU.DFUCallbacks recorder = new DFU.DFUCallbacks() {
        public void onUpdateCompleted(boolean success, String failError) { calls.add("completed " + success + " " + failError); }
        public void onFileParseComplete(boolean success, String version, String failError) { calls.add("parsed " + success + " " + version + " " + failError); }
        public void onDeviceVersionReceived(String version) { calls.add("version " + version); }
        public void onUpdateStateChange(DFUProgress progress) {
            if (progress.getState() == DFUProgress.DFUState.UPLOADING && dropAtUpload != null) {
                dropAtUpload.dropLink();
                dropAtUpload = null;
            }
        }
    };

    @Test
    public void parseAndValidateGiveVersionOrFailure() throws Exception {
        File badChecksum = File.createTempFile("bad", ".xml");
        badChecksum.deleteOnExit();
        // Changing one checksum digit keeps the XML readable, but the checksum no longer matches.
        Files.writeString(badChecksum.toPath(), Files.readString(FILE.toPath()).replace("<checksum>0", "<checksum>1"));
        FileInputStream broken = new FileInputStream(FILE);
        // A stream one byte in; its parse ends with the opening error rather than a parse result.
        broken.skip(1);

        DFU.INSTANCE.parseAndValidateFile(FILE.toURI().toURL(), recorder);
        DFU.INSTANCE.parseAndValidateStream(new FileInputStream(FILE), recorder);
        DFU.INSTANCE.parseAndValidateFile(badChecksum.toURI().toURL(), recorder);
        DFU.INSTANCE.parseAndValidateStream(broken, recorder);
        // One second is enough for all four, and results come back in call order.
        run(1);
        // a bad checksum leaves the version "null.null", which these calls pass on as parsed
        assertEquals(List.of("parsed true 1.06 null", "parsed true 1.06 null", "parsed true null.null null",
                "completed false Error with opening file"), calls);
        // The parser closed the stream it failed on, so a further read throws.
        assertThrows(IOException.class, broken::read);
    }

    @Test
    public void requestDeviceFirmwareVersionReadsRevision() {
        StandInThermometer.add("1234 Thermapen", "00:11:22:33:44:01");
        DFU.INSTANCE.requestDeviceFirmwareVersion(context, adapter().getRemoteDevice("00:11:22:33:44:01"), recorder);
        run(2);
        // The revision arrives zero-padded as 01.05 and is followed by a successful completion.
        assertEquals(List.of("version 01.05", "completed true null"), calls);
    }

    @Test
    public void parserSegmentsPerBlockAndChecksumError() throws Exception {
        // Two blocks between #BLOCK and #END lines; each @ line gives the address key for the hex
        // bytes after it.
        String text = "#BLOCK1\n@4800\n01 02 03\n@4A00\n04\n#END\n#BLOCK2\n@C400\n0A 0B\n@FE00\n0C\n@10000\n0D\n#END\n";
        DFUParser first = parser(text, null), second = parser(text, null);
        assertTrue(first.parseXML());
        // parseXML must succeed before parse fills getDatamap for one block, counted from 0.
        first.parse(0);
        assertEquals(Map.of("4800", List.of(1, 2, 3), "4A00", List.of(4)), first.getDatamap());
        second.parseXML();
        second.parse(1);
        // Block 2's @FE00 is keyed 13F00 while @10000 keeps its own key; bytes become ints, so 0A
        // becomes 10 and so on.
        assertEquals(Map.of("C400", List.of(10, 11), "13F00", List.of(12), "10000", List.of(13)), second.getDatamap());

        // A checksum of 00 cannot equal the SHA-512 hex, so parseXML returns false and the
        // callback reports the checksum error.
        DFUParser bad = parser(text, "00");
        bad.setCallback(recorder);
        assertFalse(bad.parseXML());
        run(1);
        assertEquals(List.of("completed false File Checksum Error"), calls);
    }

    @Test
    public void packetsFollowDeviceBlock() throws Exception {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("45544942-4c55-4554-4845-524db87ad700"), 0);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(DFUPackets.SERVICE_COMMAND, 0x1A, 0x11);
        // DFUPackets writes each packet to ch, so ch's value after each send is that packet.
        service.addCharacteristic(ch);
        // Erase packets end in twelve FF bytes and EDFE after their six-byte head.
        String blank = "FF".repeat(12) + "EDFE";

        // info reply block 0: the second image (C400 and 10000) is written
        DFUParser parser = parser(null, null);
        DFUPackets packets = packets(service, ch, new byte[] {1, 0x0F, 0, 1, 5}, parser);
        // The version comes from the info reply given to generate.
        assertEquals("01.05", packets.getDeviceVersion());
        // drain stops at the send that returns true: 61 erase and 10 data packets here.
        List<String> erase = drain(packets::sendErase, ch), data = drain(packets::sendData, ch);
        assertEquals(61, erase.size());
        assertEquals("F0F000C41600" + blank, erase.get(0));
        assertEquals("F0F0003E1601" + blank, erase.get(60));
        assertEquals(10, data.size());
        assertTrue(data.contains("F0F000C406002A233831463F544D625B7069EDFE"));
        assertTrue(data.contains("F0F03CC40200CEC7DCD50000000000000000EDFE"));
        assertTrue(data.contains("F0F0000006017E778C859A93A8A1B6AFC4BDEDFE"));
        ch.setValue(new byte[1]);
        packets.retry();
        // retry writes the last data packet again, over the one-byte value set just before.
        assertEquals(data.get(9), hex(ch.getValue()));
        packets.rebootDevice(parser);
        assertEquals("F2F00601013A01408A0BA01F", hex(ch.getValue()));

        // any other block: the first image (4800)
        parser = parser(null, null);
        // A reply differing in one byte selects the other image: 62 erase packets from 4800
        // upwards, and a different reboot packet.
        packets = packets(service, ch, new byte[] {1, 0x0F, 1, 1, 5}, parser);
        erase = drain(packets::sendErase, ch);
        data = drain(packets::sendData, ch);
        assertEquals(62, erase.size());
        assertEquals("F0F000481600" + blank, erase.get(0));
        assertEquals("F0F000C21600" + blank, erase.get(61));
        assertEquals(10, data.size());
        assertTrue(data.contains("F0F0004806001811261F342D423B50495E57EDFE"));
        assertTrue(data.contains("F0F0245002005D566B640000000000000000EDFE"));
        packets.rebootDevice(parser);
        assertEquals("F2F00601007CFFFF90F6FFFF", hex(ch.getValue()));

        ch.setValue(new byte[] {0x0F, 0x0F});
        assertEquals(DFUPackets.PACKET_ID_DFU, packets.getPacketID(ch));
        ch.setValue(new byte[] {2, 0x0F, 1});
        assertEquals(DFUPackets.PACKET_ID_ERROR, packets.getPacketID(ch));
        ch.setValue(new byte[] {1, 0x0F, 0});
        // A three-byte reply starting 1, 0x0F is not taken as info, unlike the five-byte replies
        // above, and gives -1.
        assertEquals(-1, packets.getPacketID(ch));
    }

    @Test
    public void updateReachesStandInAndWatchdogGivesUp() throws Exception {
        StandInThermometer good = StandInThermometer.add("1234 Thermapen", "00:11:22:33:44:02");
        StandInThermometer lost = StandInThermometer.add("1235 Thermapen", "00:11:22:33:44:03");
        // first update into the second image, then (device now on block 1) into the first;
        // the first erase packet's acknowledgement is lost, so the watchdog sends it again
        good.lostAcks = 1;
        // Each update gets five seconds; the revision check after each one shows the device now
        // reports 1.06.
        for (int i = 0; i < 2; i++) {
            DFU.INSTANCE.updateFirmware(context, adapter().getRemoteDevice(good.address), FILE.toURI().toURL(), recorder);
            run(5);
            assertEquals("1.06", good.firmwareRevision);
        }
        assertEquals(List.of("version 01.05", "parsed true 1.06 null", "completed true null",
                "version 01.06", "parsed true 1.06 null", "completed true null"), calls);
        // One retry over both updates, matching the one lost acknowledgement.
        assertEquals(1, ShadowLog.getLogsForTag("WATCHDOG").stream().filter(l -> l.msg.contains("Retrying")).count());

        calls.clear();
        ShadowLog.clear();
        // This device's link drops at UPLOADING, so the watchdog retries ten times, then fails
        // with the timeout message, and the revision stays 1.05.
        dropAtUpload = lost;
        DFU.INSTANCE.updateFirmware(context, adapter().getRemoteDevice(lost.address), FILE.toURI().toURL(), recorder);
        run(10);
        assertEquals(List.of("version 01.05", "parsed true 1.06 null", "completed false Device took too long to communicate"), calls);
        assertEquals(10, ShadowLog.getLogsForTag("WATCHDOG").stream().filter(l -> l.msg.contains("Retrying")).count());
        assertEquals("1.05", lost.firmwareRevision);
    }

    /**
     * With firmware null, the parser reads the real asset file. Otherwise it builds XML whose
     * firmware element is the Base64 text, and whose checksum is either the given one or the
     * lowercase SHA-512 hex of that Base64 string. The device listed is TPB-1, the model that
     * packets sets.
     */
    private DFUParser parser(String firmware, String checksum) throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        if (firmware == null) return new DFUParser(new FileInputStream(FILE), handler);
        String base64 = Base64.getEncoder().encodeToString(firmware.getBytes());
        StringBuilder sha = new StringBuilder();
        // The digest is taken over the Base64 characters, not over the raw firmware bytes.
        for (byte b : MessageDigest.getInstance("SHA-512").digest(base64.getBytes())) sha.append(String.format("%02x", b));
        String xml = "<dfu><major>1</major><minor>07</minor><devices><device>TPB-1</device></devices><firmware>" + base64
                + "</firmware><checksum>" + (checksum == null ? sha : checksum) + "</checksum></dfu>";
        return new DFUParser(new ByteArrayInputStream(xml.getBytes()), handler);
    }

    /**
     * Sets the model, puts the info reply on ch and checks it is classified as info before
     * generate, which must return true.
     */
    private DFUPackets packets(BluetoothGattService service, BluetoothGattCharacteristic ch, byte[] info, DFUParser parser) throws Exception {
        // a link to an address no stand-in answers: writes only set the characteristic's value
        DFUPackets packets = new DFUPackets(adapter().getRemoteDevice("00:11:22:33:44:00")
                .connectGatt(context, false, new BluetoothGattCallback() {}), service);
        packets.setDeviceModel("TPB-1");
        ch.setValue(info);
        assertEquals(DFUPackets.PACKET_ID_INFO, packets.getPacketID(ch));
        assertTrue(packets.generate(parser, recorder, new Handler(Looper.getMainLooper())));
        return packets;
    }

    /**
     * Collects ch's value after each send that returns false; the packet written by the final true
     * call is not kept.
     */
    private static List<String> drain(BooleanSupplier send, BluetoothGattCharacteristic ch) {
        List<String> sent = new ArrayList<>();
        while (!send.getAsBoolean()) sent.add(hex(ch.getValue()));
        return sent;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Lets the app and the stand-ins run for that many seconds, timers on the DFU worker included. */
    private static void run(int seconds) {
        // Runs in steps of 10 ms: live background loopers are idled, then the main clock moves on,
        // so main-thread timers fire on time. One second is 100 steps.
        for (int ms = 0; ms < seconds * 1000; ms += 10) {
            for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }
}
