/*
 * Wraps the platform scan record and passes each getter straight through to it, so code in this
 * package works with its own type.
 */
package uk.co.galnorio.thermalib.ble;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

/**
 * The advertisement a device was found with: wraps the platform's scan record.
 */
public class ScanRecord
{
    private final android.bluetooth.le.ScanRecord record;

    /**
     * The record must not be null, because every getter dereferences it.
     */
    public ScanRecord(android.bluetooth.le.ScanRecord record)
    {
        this.record = record;
    }

    public String getDeviceName() { return record.getDeviceName(); }

    public int getAdvertiseFlags() { return record.getAdvertiseFlags(); }

    public List<ParcelUuid> getServiceUuids() { return record.getServiceUuids(); }

    /**
     * Keyed by manufacturer ID, as the platform returns it.
     */
    public SparseArray<byte[]> getManufacturerSpecificData() { return record.getManufacturerSpecificData(); }

    public Map<ParcelUuid, byte[]> getServiceData() { return record.getServiceData(); }

    public int getTxPowerLevel() { return record.getTxPowerLevel(); }
}
