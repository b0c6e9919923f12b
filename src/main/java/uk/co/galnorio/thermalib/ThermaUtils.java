/*
 * Static helpers shared across the library: logging, byte-array reading and writing, hex and date
 * conversion, temperature unit conversion, and names for transport and connection-state codes. The
 * only state is the process-wide setting for unsupported calls; logUnimplemented reads it through
 * its getter, and ThermaLibImpl sets it through the library API.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A holder of static methods only; it keeps no per-instance state.
 */
class ThermaUtils
{
    public static String toStringOrNull(Object object) {
        // Lets null values be logged as a readable marker instead of throwing.
        if (object == null) {
            return "<null>";
        } else {
            return object.toString();
        }
    }

    //==  unimplemented capability handling
    //==================================================================================================================
    // This section deals with how unimplemented library calls from Device are handled,
    // according to a user-configurable setting
    //==================================================================================================================

    private static ThermaLib.UnsupportedCallHandling unsupportedCallHandling = ThermaLib.UnsupportedCallHandling.LOG;

    static void logUnimplemented(Device device, String method)
    {
        String unsupported = String.format("Call to unimplemented method %s: %s", method, device == null ? "(No associated device)" :  "Device: " + device.getDeviceName());

        // LOGWITHTRACE attaches an unthrown exception so the log shows a stack trace,
        // THROWEXCEPTION throws to the caller, and any other value silently ignores the call.
        switch(ThermaUtils.getUnsupportedCallHandling())
        {
            case LOGWITHTRACE: Log.w("UNIMPLEMENTED", unsupported, new IllegalArgumentException(unsupported)); break;
            case LOG: Log.w("UNIMPLEMENTED", unsupported); break;
            case THROWEXCEPTION: throw new IllegalArgumentException(unsupported);
            default: break;
        }
    }

    //--------------------------------------------------------------------------
    // Timing logs are attached to the name of a device
    //--------------------------------------------------------------------------
    static void logTiming(Device device, String action)
    {
        // The device must not be null, because its name prefixes the log line.
        logWithTag("TIMING", device.getDeviceName(), action);
    }

    //--------------------------------------------------------------------------
    private static void logWithTag(String tag, String name, String action)
    {
        Log.d(tag, name + ":" + action);
    }

    //==============================================================================================
    // BYTE MANIPULATION
    //==============================================================================================
    //----------------------------------------------------------------------------------------------
    /**
     * Compares {@code length} bytes of {@code bytes} from {@code location} with the bytes of {@code match} from {@code matchLocation}.
     * Return {@code true} if all {@code length} bytes are equal and within both arrays, {@code false} if not.
     */
    static boolean regionMatches(byte[] bytes, int location, byte[] match, int matchLocation, int length)
    {
        int found = 0;
        // Stops at the first mismatch or at either array's end. Example: bytes {1,2,3} from 1
        // against {2,3} from 0 with length 2 gives true; length 3 gives false. A length of 0
        // always gives true.
        while(found < length && location < bytes.length && matchLocation < match.length && bytes[location] == match[matchLocation])
        {
            found++;
            location++;
            matchLocation++;
        }

        return found == length;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Write the passed string, truncated or zero-padded to exactly maxLen bytes, into a buffer from a specified offset.
     * The buffer is enlarged if needed; the buffer written to is returned.
     */
    static byte[] writeStringBytes(String stringToWrite, final byte[] buffer, final int offset, int maxLen, Charset charset)
    {
        byte[] result = buffer;
        byte[] writable = stringToWrite.getBytes(charset);
        // Characters are dropped from the end until the encoded form fits, so a multi-byte
        // character is never split. Example: "ABCDE" with maxLen 3 becomes "ABC".
        while(writable.length > maxLen)
        {
            stringToWrite = stringToWrite.substring(0, stringToWrite.length() - 1);
            writable = stringToWrite.getBytes(charset);
        }

        // Pads with zero bytes, so exactly maxLen bytes are always written.
        if(writable.length < maxLen)
            writable = Arrays.copyOf(writable, maxLen);

        // When the field runs past the end, a longer copy is written instead of the passed buffer,
        // so callers must use the returned array.
        if(buffer.length < offset + writable.length)
            result = Arrays.copyOf(buffer, offset + writable.length);

        System.arraycopy(writable, 0, result, offset, writable.length);

        return result;
    }

    //-------------------------------------------------------------------------------------------
    // decodeString() is a generic function used for reading string fields
    //-------------------------------------------------------------------------------------------
    static String decodeString(final byte[] bytes, final int from, final int howMany, Charset charset)
    {
        String result = "";
        // Null bytes, a negative start or a non-positive count return an empty string. A range
        // past the array's end still throws from System.arraycopy.
        if((null != bytes) && (from >= 0) && (howMany > 0))
        {
            byte[] sub = new byte[howMany];
            System.arraycopy(bytes, from, sub, 0, howMany);
            // Trailing zero padding is not stripped and decodes as part of the string.
            result = new String(sub, charset);
        }

        return result;
    }

    static boolean isNonEmpty(String string)
    {
        return(string != null && string.length() > 0);
    }

    //------------------------------------------------------------------------------------------------
    // Date stamp (years since 2000, month 1-12, day of month) of a date in the given time zone
    //------------------------------------------------------------------------------------------------
    static Device.DateStamp toDateStamp(Date date, TimeZone timeZone)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(timeZone);
        cal.setTime(date);
        // Calendar.MONTH counts from 0, hence the +1. A year 2000+n is stored as n, and the byte
        // cast wraps years beyond what a byte holds.
        return new Device.DateStamp((byte)(cal.get(Calendar.YEAR) - 2000), (byte)(cal.get(Calendar.MONTH) + 1), (byte)cal.get(Calendar.DAY_OF_MONTH));
    }

    //------------------------------------------------------------------------
    static void setUnsupportedCallHandling(ThermaLib.UnsupportedCallHandling newVal) { unsupportedCallHandling = newVal; }
    /**
     * Read by logUnimplemented on every call, so a change takes effect at once.
     */
    static ThermaLib.UnsupportedCallHandling getUnsupportedCallHandling() { return unsupportedCallHandling; }


    static String toHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for(int idx = 0; idx < bytes.length; idx++)
        {
            // Masking with 0xFF turns negative bytes into 0..255; for example, byte -1 becomes
            // "FF" and 10 becomes "0A". An empty array gives an empty string.
            int v = bytes[idx] & 0xFF;
            hexChars[idx * 2] = hexDigits[v >>> 4];
            hexChars[idx * 2 + 1] = hexDigits[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Uppercase digits, indexed by a nibble value from 0 to 15.
     */
    private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    //----------------------------------------------------------------------------------------------
    static float convertTemperature(float temperature, Device.Unit fromUnit, Device.Unit toUnit)
    {
        // Equal units return the value unchanged. Example: 100 Celsius to Fahrenheit gives 212.
        // Any other pair of differing units throws.
        if(fromUnit != toUnit)
            if(fromUnit == Device.Unit.CELSIUS && toUnit == Device.Unit.FAHRENHEIT)
                temperature = celsiusToFahrenheit(temperature);
            else if(fromUnit == Device.Unit.FAHRENHEIT && toUnit == Device.Unit.CELSIUS)
                temperature = fahrenheitToCelsius(temperature);
            else
                throw new IllegalArgumentException("can only convert between celsius and fahrenheit");

        return temperature;
    }

    /**
     * Converts a celsius temperature to the given display unit; -9999 (no data) is returned unchanged
     */
    static float toDisplayUnit(float celsiusTemperature, Device.Unit temperatureUnit)
    {
        // The no-value marker is passed through so it is never converted into a plausible-looking
        // temperature.
        if(celsiusTemperature != Sensor.NO_VALUE)
        {
            switch(temperatureUnit)
            {
            case FAHRENHEIT: celsiusTemperature = ThermaUtils.convertTemperature(celsiusTemperature, Device.Unit.CELSIUS, Device.Unit.FAHRENHEIT); break;
            // Every unit other than FAHRENHEIT returns the Celsius value unchanged.
            default: break;
            }
        }
        return celsiusTemperature;
    }

    static float celsiusToFahrenheit(float celsius)
    {
        // Example: 37 gives 98.6.
        return celsius * 1.8f + 32.0f;
    }

    static float fahrenheitToCelsius(float fahrenheit)
    {
        // Example: 212 gives 100.
        return (fahrenheit - 32.0f) / 1.8f;
    }

    static String transportName(int transport)
    {
        // Matches the transport type codes used by ThermaLibImpl's getAdapter.
        switch(transport)
        {
            case 1: return "Bluetooth LE";
            case 2: return "Cloud Service";
            case 128: return "Simulated";
            default: return "Unknown Transport";
        }
    }

    static String connectionStateName(int connectionState)
    {
        // Maps Android BluetoothProfile state constants; any other value gives UNKNOWN.
        switch(connectionState)
        {
        case BluetoothProfile.STATE_CONNECTING: return("CONNECTING");
        case BluetoothProfile.STATE_CONNECTED: return("CONNECTED");
        case BluetoothProfile.STATE_DISCONNECTING: return("DISCONNECTING");
        case BluetoothProfile.STATE_DISCONNECTED: return("DISCONNECTED");
        default: return("UNKNOWN");
        }
    }

 }
