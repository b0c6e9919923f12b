// Stand-in for a Bluetooth LE thermometer (a device) used under Robolectric: it advertises while the
// app scans (Scanner shadow), and plays the peripheral side of each GATT link (StandInGatt): Device
// Information, Battery and ETI services, commands, notifications and the DFU bootloader on ad705.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Instances that add() puts in the static registry are the ones the Scanner shadow reports and the
 * ones find() matches by address, ignoring case. Reads return the device-information strings, the
 * battery level or an entry of a per-UUID value map. A write to most characteristics replaces its
 * map entry. A write to eti(5) is taken as a bootloader frame when the first byte's high nibble is
 * 0xF and the second byte is 0xF0, and as a command otherwise. Bootloader frames fill a flash
 * array erased to 0xFF. A restart frame checks the lengths and CRCs of the bank not in use, and on
 * success switches to that bank and drops every link.
 */
public class StandInThermometer {
    private static final String TAG = "StandInThermometer";
    static final UUID ETI_SERVICE = UUID.fromString("45544942-4c55-4554-4845-524db87ad700");
    static final UUID CCCD = uuid16(0x2902);
    private static final int ADVERTISING_INTERVAL_MS = 1000;
    private static final List<StandInThermometer> registry = new CopyOnWriteArrayList<>();

    public String name, address, modelNumber, serialNumber, firmwareRevision, hardwareRevision, softwareRevision, manufacturer;
    public int batteryLevel = 90;
    public int rssi = -60;
    public UUID service = ETI_SERVICE;  // advertised and offered; DISH_TEMP_SERVICE for a DishTemp
    public boolean silent;
    public boolean dropsLink;  // loses every link as soon as it is up
    public boolean faultyFlash;
    public int lostAcks;  // bootloader acknowledgements it loses, from the next one on

    final List<StandInGatt> gatts = new CopyOnWriteArrayList<>();
    private final Map<UUID, byte[]> values = new HashMap<>();
    private final byte[] flash = new byte[0x14001];
    private int bank;
    private boolean corruptNext;

    private StandInThermometer(String name, String address) {
        this.name = name;
        this.address = address;
        modelNumber = "TPB-1";
        serialNumber = name.split(" ")[0];
        firmwareRevision = "1.05";
        hardwareRevision = "1.1.1";
        softwareRevision = "1.0";
        manufacturer = "Stand-in Instruments";
        values.put(eti(1), floatBytes(21.0f));
        values.put(eti(3), new byte[] {-1, -1, -1, -1});
        values.put(eti(5), new byte[2]);
        defaults(true);
        Arrays.fill(flash, (byte) 0xFF);
    }

    public static StandInThermometer add(String name, String address) {
        StandInThermometer t = new StandInThermometer(name, address);
        registry.add(t);
        t.device();
        return t;
    }

    public static List<StandInThermometer> all() {
        return Collections.unmodifiableList(registry);
    }

    public static void clear() {
        registry.clear();
    }

    static StandInThermometer find(String address) {
        for (StandInThermometer t : registry) {
            if (t.address.equalsIgnoreCase(address)) return t;
        }
        return null;
    }

    public void dropLink() {
        for (StandInGatt g : gatts) g.drop(8);  // 8: link supervision timeout
    }

    public void setReading(int sensor, float degC) {
        UUID u = eti(sensor == 0 ? 1 : 3);
        values.put(u, floatBytes(degC));
        notify(u, values.get(u));
    }

    public void sendNotification(int code) {
        values.put(eti(5), new byte[] {(byte) code, (byte) (code >> 8)});
        notify(eti(5), values.get(eti(5)));
    }

    static UUID uuid16(int n) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", n));
    }

    static UUID eti(int n) {
        return UUID.fromString(String.format("45544942-4c55-4554-4845-524db87ad7%02x", n));
    }

    private static byte[] floatBytes(float v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(v).array();
    }

    // set defaults (sensor and instrument settings); a factory reset clears the trims too
    private void defaults(boolean trims) {
        for (int i = 7; i <= 8; i++) {
            byte[] settings = new byte[20];
            Arrays.fill(settings, 0, 8, (byte) 0xFF);
            values.put(eti(i), settings);
        }
        values.put(eti(9), new byte[] {0, 1, 0, 0, 0, 0, 0x02, 95});
        if (trims) values.put(eti(0x0a), new byte[14]);
    }

    BluetoothDevice device() {
        BluetoothDevice d = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }

    ScanResult scanResult() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(23 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[] {2, ScanRecord.DATA_TYPE_FLAGS, 0x06, 17, ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE});
        ad.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        ad.put((byte) (n.length + 1)).put((byte) ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE).put(n);
        // 0x13: legacy, connectable, scannable advertising
        return new ScanResult(device(), 0x13, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED, ScanResult.SID_NOT_PRESENT,
                ScanResult.TX_POWER_NOT_PRESENT, rssi, ScanResult.PERIODIC_INTERVAL_NOT_PRESENT,
                ScanRecord.parseFromBytes(ad.array()), SystemClock.elapsedRealtimeNanos());
    }

    List<BluetoothGattService> services() {
        final int r = BluetoothGattCharacteristic.PROPERTY_READ, w = BluetoothGattCharacteristic.PROPERTY_WRITE,
                n = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService info = new BluetoothGattService(uuid16(0x180a), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int c = 0x2a24; c <= 0x2a29; c++) addCharacteristic(info, uuid16(c), r);
        BluetoothGattService battery = new BluetoothGattService(uuid16(0x180f), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(battery, uuid16(0x2a19), r | n);
        BluetoothGattService main = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int[] ids = {1, 3, 5, 7, 8, 9, 0x0a};
        int[] properties = {r | n, r | n, r | w | n, r | w, r | w, r | w, r | w};
        for (int i = 0; i < ids.length; i++) addCharacteristic(main, eti(ids[i]), properties[i]);
        return new ArrayList<>(Arrays.asList(info, battery, main));
    }

    private static void addCharacteristic(BluetoothGattService s, UUID u, int properties) {
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(u, properties, permissions);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD, permissions));
        }
        s.addCharacteristic(ch);
    }

    byte[] read(UUID u) {
        if (u.equals(uuid16(0x2a19))) return new byte[] {(byte) batteryLevel};
        String[] info = {modelNumber, serialNumber, firmwareRevision, hardwareRevision, softwareRevision, manufacturer};
        for (int i = 0; i < info.length; i++) {
            if (u.equals(uuid16(0x2a24 + i))) return info[i].getBytes(StandardCharsets.UTF_8);
        }
        return values.get(u).clone();
    }

    int write(UUID u, byte[] v) {
        if (!u.equals(eti(5))) {
            values.put(u, v);
        } else if (v.length >= 2 && (v[0] & 0xF0) == 0xF0 && v[1] == (byte) 0xF0) {
            bootloader(v);
        } else {
            command(v.length >= 2 ? (v[0] & 0xFF) | (v[1] & 0xFF) << 8 : -1);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private void command(int code) {
        switch (code) {
            case 0x10:
                notify(eti(1), values.get(eti(1)));
                notify(eti(3), values.get(eti(3)));
                break;
            case 0x20:
                Log.i(TAG, name + ": identify");
                break;
            case 0x30:
            case 0x40:
                defaults(code == 0x40);
                sendNotification(5);
                break;
            default:
                sendNotification(4);
        }
    }

    private void notify(UUID u, byte[] v) {
        for (StandInGatt g : gatts) g.notify(u, v.clone());
    }

    private void bootloader(byte[] v) {
        switch (v[0] & 0xFF) {
            case 0xF1:
                String[] revision = firmwareRevision.split("\\.");
                notify(eti(5), new byte[] {1, 0x0F, (byte) bank,
                        (byte) Integer.parseInt(revision[0], 16), (byte) Integer.parseInt(revision[1], 16)});
                break;
            case 0xF0:
                int address = (v[2] & 0xFF) | (v[3] & 0xFF) << 8 | (v[5] & 0xFF) << 16;
                if ((v[4] & 0x10) != 0) {
                    Arrays.fill(flash, address, address + 0x200, (byte) 0xFF);
                    corruptNext = faultyFlash;
                } else {
                    // words arrive with their two bytes swapped
                    for (int i = 0; i < (v[4] & 0x0F) * 2; i++) flash[address + i] = v[6 + (i ^ 1)];
                    if (corruptNext) flash[address] ^= 0x01;
                    corruptNext = false;
                }
                if (lostAcks > 0) lostAcks--;
                else notify(eti(5), new byte[] {0x0F, 0x0F});
                break;
            case 0xF2:
                restart(v);
                break;
        }
    }

    // the image went to the bank it does not run from: check lengths and CRCs of that bank's ranges
    private void restart(byte[] v) {
        int target = 1 - bank;
        int[][] ranges = target == 0 ? new int[][] {{0x4800, 0xC3FF}} : new int[][] {{0xC400, 0xFE00}, {0x10000, 0x14000}};
        boolean good = true;
        for (int k = 0; k < ranges.length; k++) {
            int length = ranges[k][1] - ranges[k][0] + 1;
            good &= uint16(v, 4 + 2 * k) == (length & 0xFFFF) && uint16(v, 8 + 2 * k) == crc(ranges[k][0], ranges[k][1]);
        }
        Log.i(TAG, name + ": restart into bank " + target + (good ? "" : ": CRC error"));
        notify(eti(5), new byte[] {2, 0x0F, (byte) (good ? 0 : 1)});
        if (good) {
            firmwareRevision = String.format("%x.%02x", v[3] & 0xFF, v[2] & 0xFF);
            bank = target;
            dropLink();
        }
    }

    private static int uint16(byte[] v, int offset) {
        return (v[offset] & 0xFF) | (v[offset + 1] & 0xFF) << 8;
    }

    // CRC-16, polynomial 0x1021, start 0xFFFF, most significant bit first
    private int crc(int from, int to) {
        int crc = 0xFFFF;
        for (int a = from; a <= to; a++) {
            for (int b = 7; b >= 0; b--) {
                int bit = (flash[a] >> b & 1) ^ (crc >> 15 & 1);
                crc = (crc << 1) & 0xFFFF;
                if (bit != 0) crc ^= 0x1021;
            }
        }
        return crc;
    }

    // the phone's scanner: while a scan runs, every registered stand-in advertises once a second
    @Implements(BluetoothLeScanner.class)
    public static class Scanner extends ShadowBluetoothLeScanner {
        private static final Map<ScanCallback, Runnable> adverts = new HashMap<>();

        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
            Runnable advert = new Runnable() {
                @Override
                public void run() {
                    if (adverts.get(callback) != this) return;
                    for (StandInThermometer t : registry) {
                        ScanResult result = t.scanResult();
                        if (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result))) {
                            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        }
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(this, ADVERTISING_INTERVAL_MS);
                }
            };
            adverts.put(callback, advert);
            new Handler(Looper.getMainLooper()).post(advert);
        }

        @Implementation
        @Override
        protected void stopScan(ScanCallback callback) {
            super.stopScan(callback);
            adverts.remove(callback);
        }
    }
}
