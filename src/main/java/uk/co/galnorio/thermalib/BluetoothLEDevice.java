package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothDevice;

/**
 * A Device reached over Bluetooth LE.
 */
public interface BluetoothLEDevice extends Device
{
    BluetoothDevice getBluetoothDevice();
}
