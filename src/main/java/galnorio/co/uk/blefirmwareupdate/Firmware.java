/*
 * Links device types to the firmware asset files they can be updated with, and copies one such
 * asset out to a temporary file. DeviceTypeAssets is a lazily created singleton mapping each
 * DeviceType to an AssetSet, which names a folder and holds a released Asset plus a list of
 * alternate Assets. An AssetSet starts with only its folder set, so its released and alternate
 * entries stay null until assigned. Each Asset pairs a file name with an optional Version, parsed
 * from text of the form major dot two-digit minor. tempFileFromAsset reads an Asset by name
 * through the AssetManager and writes its bytes to a new temporary file.
 */
package galnorio.co.uk.blefirmwareupdate;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import uk.co.galnorio.thermalib.DeviceType;

/**
 * Static type/class definitions
 */
final class Firmware {
    private static final String TAG = "ETIFirmware";     // The tag we use when logging
     
    /**
     * A class to make sure no-one gets confused between a Version and a file path
     */
    static class Version implements Comparable<Version> {

        private final int major;
        private final int minor;

        Version(int maj, int min) {
            major = maj;
            minor = min;
        }

        /**
         * Splits on the dot and requires exactly two minor characters, both halves parsing as
         * integers, so "1.05" gives major 1, minor 5, while "1.5" and "2" are rejected; any parts
         * after the second are ignored.
         */
        static Version fromString(String verStr) throws InvalidParameterException {
            int maj = 0, min = 0;

            final String[] parts = verStr.split("\\.");
            final String majpart = parts[0];
            final String minpart = parts.length > 1 ? parts[1] : "";

            boolean isValid = true;
            if (minpart.length() != 2) {
                isValid = false;
            }
            else {
                try {
                    maj = Integer.parseInt(majpart);
                    min = Integer.parseInt(minpart);
                }
                catch (Exception ex) {
                    isValid = false;
                }
            }
            if (!isValid) {
                // This call always throws, so an invalid string never reaches the return below.
                invalidVersionString(verStr);
            }
            return new Version(maj, min);
        }

        private static void invalidVersionString(String s) throws InvalidParameterException {
            throw new InvalidParameterException(String.format("Invalid Firmware Version: <%s>", s));
        }

        @Override
        public String toString() {
            // Minor is zero-padded to two digits, so version 1.5 prints as "1.05", the form
            // fromString accepts.
            return String.format(Locale.US, "%d.%02d", major, minor);
        }

        @Override
        public int compareTo(Version rhs) {
            if (this.major < rhs.major) {
                return -1;
            }
            else if (this.major > rhs.major) {
                return 1;
            }
            else if (this.minor < rhs.minor) {
                return -1;
            }
            else if (this.minor > rhs.minor) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * An Asset is both a file name and a version. The version might be unknown.
     */
    static class Asset {
        final String name;
        /**
         * Null means the version is unknown, and toString then prints it as "null".
         */
        Version version;

        Asset(String assetFileName) {
            name = assetFileName;
            version = null;
        }

        @Override
        public String toString() {
            return String.format("file: %s <Version %s>", name, version);
        }
    }

    /**
     * A set of Assets specific to a device-type.
     */
    static class AssetSet {
        final String assetFolder;      // The top-level folder holding the released and all alternate firmware files
        Asset releasedFirmware;        // The current released Firmware
        List<Asset> firmwareAssets;   // A list of the alternate firmware files

        AssetSet(String folder) {
            assetFolder = folder;
        }

        @Override
        public String toString() {
            return String.format("folder: %s, released: %s, alternates: %s", assetFolder, releasedFirmware, firmwareAssets);
        }
    }

    /**
     * A static class to hold all the Device-Type to Asset connections.
     */
    static class DeviceTypeAssets {
        private final Map<DeviceType, AssetSet> mMap;

        private static DeviceTypeAssets INSTANCE;

        private DeviceTypeAssets() {
            mMap = new HashMap<>();

            mMap.put(DeviceType.PEN_BLUE, new AssetSet("thermapen_blue"));
            mMap.put(DeviceType.RT_BLUE, new AssetSet("raytemp_blue"));
            mMap.put(DeviceType.TEMPTEST_BLUE, new AssetSet("temptest_blue"));

            // BT_ONE and Q_BLUE share this one AssetSet object, so anything assigned to it is seen
            // under both device types.
            AssetSet bttqSet = new AssetSet("bluetherm_one_thermaq_blue");
            mMap.put(DeviceType.BT_ONE, bttqSet);
            mMap.put(DeviceType.Q_BLUE, bttqSet);
        }

        /**
         * Synchronized so that concurrent first calls cannot build two separate maps.
         */
        static synchronized DeviceTypeAssets instance() {
            if (INSTANCE == null) {
                INSTANCE = new DeviceTypeAssets();
            }
            return INSTANCE;
        }

        AssetSet firmwareForDeviceType(DeviceType dt) {
            // Returns null for any device type not put into the map in the constructor.
            return mMap.get(dt);
        }

        @Override
        public String toString() {
            return mMap.toString();
        }

        /**
         * The entry set is a live view of the HashMap, so removing entries through it changes the
         * shared singleton.
         */
        Set<Map.Entry<DeviceType, AssetSet>> entrySet() {
            return mMap.entrySet();
        }
    }  // class DeviceTypeAssets

    /**
     * Returns the new temporary file on success, or null after logging and showing a message if
     * opening, creating or copying fails.
     */
    static File tempFileFromAsset(Context ctx, Asset asset) {
        File ff = null;
        File rv = null;
        InputStream ins = null;
        FileOutputStream outs = null;
        boolean error = false;

        try {
            AssetManager assets = ctx.getAssets();
            // A null asset makes requireNonNull throw here, which the catch turns into a null
            // result.
            ins = assets.open(Objects.requireNonNull(asset).name);

            // The suffix has no leading dot, so the file name simply ends in "xml".
            ff = File.createTempFile("BLEDFU", "xml");
            Log.d(TAG, "TEMP FILE CREATED: " + ff.getCanonicalPath());
            outs = new FileOutputStream(ff);
            Util.copyUsingStreams(ins, outs);
            rv = ff;
        } catch (Exception ex) {
            error = true;
            Log.e(TAG, "parse failed", ex);
            Util.infoMessage(ctx, "Couldn't parse firmware file");
        } finally {
            Util.closeStreams(ins, outs);
            // Remove a partially written temp file
            if (error && ff != null) {
                ff.delete();
            }
        }
        return rv;
    }

}
