/*
 * Formats manufacturer-specific data and service data from scan records as key=value text inside
 * braces. Each byte array is written with Arrays.toString, and a null input is written as "null".
 */
package uk.co.galnorio.thermalib.ble;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.Map;

/**
 * Text forms of scan record data for logs, e.g. "{76=[2, 21]}".
 */
public class BluetoothLeUtils
{
    public static String toString(SparseArray<byte[]> array)
    {
        if (array == null)
            return "null";

        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < array.size(); i++)
        {
            // A comma goes before every entry but the first, so one entry gives "{76=[2, 21]}" and
            // none gives "{}".
            if (i > 0)
                sb.append(", ");
            sb.append(array.keyAt(i)).append('=').append(Arrays.toString(array.valueAt(i)));
        }
        return sb.append('}').toString();
    }

    public static String toString(Map<ParcelUuid, byte[]> map)
    {
        if (map == null)
            return "null";

        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<ParcelUuid, byte[]> entry : map.entrySet())
        {
            // Map entries have no index, so a builder longer than the opening brace shows an entry
            // is already written.
            if (sb.length() > 1)
                sb.append(", ");
            sb.append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue()));
        }
        return sb.append('}').toString();
    }
}
