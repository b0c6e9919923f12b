// Part of the stand-in for a Bluetooth LE thermometer (a device) used under Robolectric: the phone's
// GATT link to a StandInThermometer. Every answer comes from the stand-in's state and is posted to the
// main looper, as a phone calls back after the app's call returned.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class StandInGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private StandInThermometer device;
    private List<BluetoothGattService> services = new ArrayList<>();
    private final Set<UUID> notifying = new HashSet<>();
    private boolean connected;

    // connectGatt hands the callback over here: the link comes up unless the device is silent
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        connect();
    }

    @Implementation
    @Override
    protected boolean connect() {
        device = StandInThermometer.find(gatt.getDevice().getAddress());
        if (device != null && !device.silent) {
            post(() -> {
                if (connected) return;
                connected = true;
                device.gatts.add(this);
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            });
            if (device.dropsLink) drop(8);
        }
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        drop(BluetoothGatt.GATT_SUCCESS);
    }

    void drop(int status) {
        post(() -> {
            if (!connected) return;
            connected = false;
            device.gatts.remove(this);
            getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        connected = false;
        if (device != null) device.gatts.remove(this);
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        return run(() -> {
            if (services.isEmpty()) services = device.services();
            getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(services);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(uuid)) return s;
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        return run(() -> {
            byte[] value = device.read(ch.getUuid());
            ch.setValue(value);
            getGattCallback().onCharacteristicRead(gatt, ch, value, BluetoothGatt.GATT_SUCCESS);
        });
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        return writeCharacteristic(ch, ch.getValue(), ch.getWriteType()) == BluetoothStatusCodes.SUCCESS;
    }

    @Implementation(minSdk = 33)
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic ch, byte[] value, int writeType) {
        byte[] v = value.clone();
        return status(run(() -> {
            // Only PROPERTY_WRITE counts as writable here, so a characteristic with only
            // write-without-response gets GATT_WRITE_NOT_PERMITTED in the callback; Android
            // accepts either property and, when neither is set, refuses the call itself without a
            // callback.
            boolean writable = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
            int status = writable ? device.write(ch.getUuid(), v) : BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            getGattCallback().onCharacteristicWrite(gatt, ch, status);
        }));
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
        return writeDescriptor(d, d.getValue()) == BluetoothStatusCodes.SUCCESS;
    }

    @Implementation(minSdk = 33)
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor d, byte[] value) {
        byte[] v = value.clone();
        return status(run(() -> {
            if (d.getUuid().equals(StandInThermometer.CCCD)) {
                UUID ch = d.getCharacteristic().getUuid();
                if ((v[0] & 3) != 0) notifying.add(ch); else notifying.remove(ch);
            }
            getGattCallback().onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS);
        }));
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable) {
        // Ignores both arguments and always returns true, so delivery depends only on the app's
        // descriptor write. On Android this call is also needed before onCharacteristicChanged
        // reaches the app.
        return true;
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        return run(() -> getGattCallback().onMtuChanged(gatt, Math.min(mtu, 512), BluetoothGatt.GATT_SUCCESS));
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        return run(() -> getGattCallback().onReadRemoteRssi(gatt, device.rssi, BluetoothGatt.GATT_SUCCESS));
    }

    // a notification reaches this link only if the app enabled it in the characteristic's 0x2902
    void notify(UUID u, byte[] value) {
        if (!notifying.contains(u)) return;
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic ch = s.getCharacteristic(u);
            if (ch != null) {
                post(() -> {
                    ch.setValue(value);
                    getGattCallback().onCharacteristicChanged(gatt, ch, value);
                });
            }
        }
    }

    private boolean run(Runnable r) {
        if (connected) post(r);
        return connected;
    }

    private static int status(boolean sent) {
        return sent ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
    }

    // after close() the app hears nothing more on this gatt
    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isClosed()) r.run();
        });
    }
}
