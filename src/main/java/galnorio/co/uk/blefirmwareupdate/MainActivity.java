/*
 * Runs a firmware update screen that first reads the firmware XML files bundled in the APK assets,
 * then scans for Bluetooth thermometers through ThermaLib and lists them. Firmware files are
 * parsed one at a time: parseFirmwareFiles collects every XML asset into mUnparsedAssets,
 * parseNextFirmwareAsset hands one to commenceFirmwareFileParse, which copies it to a temp file
 * and asks DFU to parse it, and the DfuParseCallbacks result posts assetFileParseComplete, which
 * removes that asset and starts the next. When the set is empty, parsingComplete drops assets
 * without a version, marks the highest version of each device type as released, fills the version
 * spinner and starts a device scan. Button text, enabled state, the scanning overlay and the
 * screen-on wake lock all follow the scanning flag and DeviceController's checking and updating
 * state through setScanning and setUIControls.
 */
package galnorio.co.uk.blefirmwareupdate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import galnorio.co.uk.blefirmwareupdate.Firmware.Asset;
import galnorio.co.uk.blefirmwareupdate.Firmware.AssetSet;
import galnorio.co.uk.blefirmwareupdate.Firmware.Version;
import uk.co.galnorio.dfu.DFU;
import uk.co.galnorio.dfu.DFU.DFUCallbacks;
import uk.co.galnorio.dfu.DFUProgress;
import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.DeviceType;
import uk.co.galnorio.thermalib.ThermaLib;

import static galnorio.co.uk.blefirmwareupdate.CheckState.Barred;
import static galnorio.co.uk.blefirmwareupdate.CheckState.CheckFailed;
import static galnorio.co.uk.blefirmwareupdate.CheckState.Unchecked;
import static galnorio.co.uk.blefirmwareupdate.CheckState.UpdateSucceeded;
import static uk.co.galnorio.thermalib.DeviceType.BT_ONE;
import static uk.co.galnorio.thermalib.DeviceType.PEN_BLUE;
import static uk.co.galnorio.thermalib.DeviceType.Q_BLUE;
import static uk.co.galnorio.thermalib.DeviceType.RT_BLUE;
import static uk.co.galnorio.thermalib.DeviceType.TEMPTEST_BLUE;

/**
 * Implements UIController so DeviceController and DeviceInfo, which are both given this activity
 * in onCreate and onStart, can call back into updateUI, reportScanComplete, setStayAwake and
 * reportCommunicationIssue.
 */
public class MainActivity extends BluetoothLEActivity implements UIController, View.OnClickListener
{
    /**
     * Passed to ThermaLib as the scan length; the scanning flag is cleared when reportScanComplete
     * is called.
     */
    private static final int ScanDurationSeconds = 12;

    /**
     * Battery percentage below which checkBatteryLevel shows a warning; it is also printed in the
     * warning text, so the dialog and the test stay in step.
     */
    public static final int AndroidBatteryWarningThreshold = 30;

    private static void logLifeCycle(String message)
    {
        Log.v(TAG, "LIFECYCLE: " + message);
    }

    private TextView mLatestVersionView;
    private Spinner mDeviceTypeSpinner;
    private Button mScanButton;
    private Spinner mVersionSpinner;
    private TextView mParsingIndicator;

    private ListView mDeviceListView;

    private View mScanningOverlay;

    private VersionAdapter mVersionAdapter;

    /**
     * Shared singleton that owns the device info list; the device list adapter wraps that same
     * list, so changes in DC show after notifyDataSetChanged.
     */
    private final DeviceController DC = DeviceController.instance();
    /**
     * Per-device-type asset sets; parsing rewrites their firmwareAssets and releasedFirmware, and
     * the version spinner reads them back.
     */
    private Firmware.DeviceTypeAssets mDeviceTypeAssets;

    /**
     * Parse completions are posted through this handler so each one runs after the current call
     * has returned, on the creating thread.
     */
    private final Handler mHandler = new Handler(
                    Looper.myLooper()); // mHandler is from the only thread that is allowed to
    // update UI

    private PowerManager.WakeLock mWakeLock;

    /**
     * Created in onStart and set to null in onStop, so code that refreshes the list must check for
     * null.
     */
    private MyListAdapter mDeviceListAdapter;
    /**
     * True only for a launch without saved state, until the end of the first onStart; it decides
     * whether firmware is parsed and the internal dialog shown, and whether a valid parse triggers
     * a full refresh or just updateUI.
     */
    boolean mFirstTime = false;

    private ThermaLib TL;

    /**
     * Assets still waiting for a parse result; an asset leaves the set only in
     * assetFileParseComplete, and an empty set ends the parsing chain.
     */
    private Set<Firmware.Asset> mUnparsedAssets;

    private final DFU Dfu = DFU.INSTANCE;

    /**
     * Changed only through setScanning, which keeps the overlay, wake lock and controls in step
     * with it.
     */
    private boolean mIsScanning = false;

    public MainActivity()
    {
        logLifeCycle("MainActivity CTOR");
    }


    /**
     * The battery warning comes first, then a failed feature check finishes the activity before
     * ThermaLib, the layout or any view field is touched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Analytics are attached only in non-internal builds.
        if (!Util.isInternalVersion(this)) {
            DC.setAnalytics(FirebaseAnalytics.getInstance(this));
        }
        mDeviceTypeAssets = Firmware.DeviceTypeAssets.instance();

        checkBatteryLevel();

        // A null bundle means a fresh launch rather than a recreation, which decides whether
        // firmware must be parsed.
        if (savedInstanceState == null)
        {
            mFirstTime = true;
        }

        String msg = mFirstTime ? "first time" : "not first time";
        MainActivity.logLifeCycle("onCreate: " + msg);

        if (!checkFeatures()) {
            finish();
            return;
        }

        // ThermaLib is obtained only after the feature check passes, since the activity may finish
        // above.
        TL = ThermaLib.instance(this);
        Log.d(TAG, "ThermaLib is at version " + TL.getVersionNumber());

        DC.setUiController(this);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, because every view field is looked up by id in the inflated
        // layout.
        getUIFields();

        if (mFirstTime) {
            // Parsing runs asynchronously; the device-type listener is attached only when it
            // completes, in parsingComplete.
            parseFirmwareFiles();
        }
        else {
            // A recreation keeps the parsed firmware, so only the spinners are set up again.
            setVersionSpinner();
            mDeviceTypeSpinner.setOnItemSelectedListener(mDeviceTypeListener);
        }

        // Internal builds let the user choose any parsed firmware version; public builds show only
        // the latest-version text and add the app version to the title.
        if (Util.isInternalVersion(this)) {
            mVersionSpinner.setVisibility(View.VISIBLE);
            mLatestVersionView.setVisibility(View.GONE);

            if (mFirstTime) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Internal Version NOT FOR RELEASE")
                       .setCancelable(false)
                       .setPositiveButton(android.R.string.ok, null);
                // A null or empty whitelist leaves the dialog with only its title and OK button.
                if (MacWhitelist.LIST != null && MacWhitelist.LIST.size() > 0) {
                    String whitelist = "MAC whitelist:";
                    for (String mac : MacWhitelist.LIST) {
                        whitelist += "\n\t" + mac;
                    }
                    builder.setMessage(whitelist);
                }
                builder.show();
            }
        }
        else {
            mVersionSpinner.setVisibility(View.GONE);
            mLatestVersionView.setVisibility(View.VISIBLE);
            setTitle(getTitle() + " v" + BuildConfig.VERSION_NAME);
        }
    }

    /**
     * A fresh adapter is made on each start because onStop discards the old one; it wraps DC's
     * device list directly.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        MainActivity.logLifeCycle("onStart");
        mDeviceListAdapter = new MyListAdapter(this);
        mDeviceListView.setAdapter(mDeviceListAdapter);
        DeviceInfo.setUIController(this);

        // Assign selectable device types if building the universal version, otherwise hide selection
        if (Util.isUniversalVersion(this)) {
            findViewById(R.id.deviceTypeSelection).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.deviceTypeSelection).setVisibility(View.GONE);
        }

        // Syncs the button and list with the current scan and check state before the screen is
        // shown.
        updateUI();

        // From here on, a valid firmware parse calls updateUI instead of refreshDeviceInfo.
        mFirstTime = false;
    }

    /**
     * Renders DeviceInfo rows by keeping a DeviceViewHolder in each row view's tag, so recycled
     * rows are rebound instead of rebuilt.
     */
    private class MyListAdapter extends ArrayAdapter<DeviceInfo>
    {
        MyListAdapter(Context context)
        {
            super(context, R.layout.device_list_item, DC.getDeviceInfoList());
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            DeviceInfo item = getItem(position);
            DeviceViewHolder holder;

            // A null convertView means no recycled row is available, so a new holder and view are
            // made and linked through the tag.
            if (convertView == null) {
                holder = new DeviceViewHolder(getContext());
                convertView = holder.mView;
                convertView.setTag(holder);
            }
            else {
                holder = ((DeviceViewHolder) convertView.getTag());
            }
            holder.bind(item);

            return convertView;
        }
    }

    /**
     * Rebuilds the version spinner for the selected device type, newest first, and shows either
     * the version list or the no-firmware view.
     */
    private void setVersionSpinner()
    {
        DeviceType type = getSelectedDeviceType();

        boolean newList = false;

        Firmware.AssetSet assetSet;
        // All three must hold: a known type, an asset set for it, and at least one asset (none
        // before a parse). Otherwise the spinner is cleared and the "no firmware" view is shown.
        if (type != null
            && (assetSet = mDeviceTypeAssets.firmwareForDeviceType(type)) != null
            && assetSet.firmwareAssets != null && assetSet.firmwareAssets.size() > 0) {
            // Sorting a copy leaves assetSet.firmwareAssets in its parsed order.
            List<Firmware.Asset> unsorted = new ArrayList<Firmware.Asset>(assetSet.firmwareAssets);
            Comparator<Asset> comparator = (a1, a2) -> a1.version.compareTo(a2.version);
            // Reversing the version comparison puts the highest version first; for versions a < b
            // < c by Version.compareTo, the spinner lists c, b, a.
            comparator = Collections.reverseOrder(comparator);

            Collections.sort(unsorted, comparator);
            mVersionAdapter = new MainActivity.VersionAdapter(unsorted);
            mVersionSpinner.setAdapter(mVersionAdapter);

            // Choosing a version writes it into the shared asset set as releasedFirmware, so the
            // choice replaces the highest version that parsingComplete picked.
            mVersionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    assetSet.releasedFirmware = ((Firmware.Asset) parent.getAdapter().getItem(
                                    position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                { };
            });
            newList = true;
        }
        // newList is true only when the adapter was replaced above, so mVersionAdapter is not null
        // here.
        if (newList) {
            findViewById(R.id.firmwareVersionsAvailable).setVisibility(View.VISIBLE);
            findViewById(R.id.noFirmwareAvailable).setVisibility(View.GONE);
            mVersionAdapter.notifyDataSetChanged();

        }
        else {
            // Clearing the adapter stops the spinner from showing versions left over from a
            // previous device type.
            mVersionSpinner.setAdapter(null);
            findViewById(R.id.firmwareVersionsAvailable).setVisibility(View.GONE);
            findViewById(R.id.noFirmwareAvailable).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Spinner adapter that shows each asset by its version string and uses the same view for the
     * closed spinner and its drop-down.
     */
    class VersionAdapter extends ArrayAdapter<Firmware.Asset>
    {
        private final List<Asset> content;

        VersionAdapter(List<Asset> content)
        {
            super(MainActivity.this, android.R.layout.simple_expandable_list_item_1, content);
            this.content = content;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            if (convertView == null) {
                // The layout given to the super constructor is not used for display, because
                // getView inflates simple_spinner_item itself.
                convertView = View.inflate(MainActivity.this, android.R.layout.simple_spinner_item,
                                           null);
            }
            Firmware.Asset item = getItem(position);
            TextView text = convertView.findViewById(android.R.id.text1);
            text.setText(item.version.toString());

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return getView(position, convertView, parent);
        }

        @Override
        public Firmware.Asset getItem(int position)
        {
            return content.get(position);
        }

        @Override
        public int getCount()
        {
            return content.size();
        }
    }

    /**
     * Reads the last sticky battery broadcast, which registerReceiver returns when given a null
     * receiver. The percentage is level * 100 / scale: for level 20 and scale 100 it is 20.0,
     * below 30, so the warning shows, while level 45 gives 45.0 and no dialog.
     */
    private void checkBatteryLevel()
    {
        Intent batteryIntent = registerReceiver(null,
                                                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        @SuppressLint("DefaultLocale")
        float percentage = (float) (level * 100) / scale;
        Log.d(TAG, String.format("BATTERY LEVEL is %.2f%%", percentage));

        if (percentage < AndroidBatteryWarningThreshold) {
            String message = String.format(
                            "Please make sure your Android device battery is " + "charged to at " +
                            "least %d%% before proceeding", AndroidBatteryWarningThreshold);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Battery Level Warning").setMessage(message).setCancelable(false)
                   .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * The scan button and the scanning overlay share this activity's onClick, which tells them
     * apart by view id; the firmware selector is shown only in internal builds.
     */
    private void getUIFields()
    {
        mScanningOverlay = findViewById(R.id.scanningOverlay);
        mDeviceListView = findViewById(R.id.deviceList);
        mLatestVersionView = findViewById(R.id.latestVersion);
        mScanButton = findViewById(R.id.scanButton);
        mVersionSpinner = findViewById(R.id.firmwareVersionSpinner);
        mDeviceTypeSpinner = findViewById(R.id.deviceTypeSpinner);
        mParsingIndicator = findViewById(R.id.parsing);
        mScanButton.setOnClickListener(this);
        mScanningOverlay.setOnClickListener(this);
        findViewById(R.id.firmwareSelector).setVisibility(
                        Util.isInternalVersion(this) ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the device-type spinner position to a DeviceType, so the cases must match the order of
     * the spinner's entries; any other position gives null, which setVersionSpinner treats as
     * having no firmware.
     */
    private DeviceType getSelectedDeviceType()
    {
        DeviceType type = null;

        switch (mDeviceTypeSpinner.getSelectedItemPosition()) {
        case 0: {
            type = PEN_BLUE;
            break;
        }
        case 1: {
            type = BT_ONE;
            break;
        }
        case 2: {
            type = Q_BLUE;
            break;
        }
        case 3: {
            type = RT_BLUE;
            break;
        }
        case 4: {
            type = TEMPTEST_BLUE;
            break;
        }
        }
        return type;
    }


    private void setVersionDropdown()
    {
        AssetSet assets;
        DeviceType type = getSelectedDeviceType();

        if (type != null) {
            assets = mDeviceTypeAssets.firmwareForDeviceType(type);
            if (assets != null) {
                List<Asset> firmwareAssets = assets.firmwareAssets;
            }
        }
    }

    /**
     * Clears each device type's firmware list and released version, lists the XML files in
     * BLE_Firmware/ plus that type's asset folder, and gathers them all into one set before the
     * first parse starts.
     */
    private void parseFirmwareFiles()
    {
        mUnparsedAssets = new HashSet<>();

        Log.d(TAG, "Parsing firmware");
        mParsingIndicator.setVisibility(View.VISIBLE);

        for (Map.Entry<DeviceType, AssetSet> entry : mDeviceTypeAssets.entrySet()) {
            AssetSet assetSet = entry.getValue();
            DeviceType type = entry.getKey();
            assetSet.firmwareAssets = new ArrayList<>();
            assetSet.releasedFirmware = null;
            List<Asset> assets = assetSet.firmwareAssets;

            String folder = "BLE_Firmware/" + assetSet.assetFolder;

            // A folder that cannot be listed is logged and adds no assets, but the other device
            // types still go ahead.
            if (getFirmwareAssets(folder, assets)) {
                if (assets.size() > 0) {
                    // parse and set it below
                    Log.d(TAG, "Alternate firmware assets for " + type.toString() + ": " + assets);
                }
                else {
                    Log.d(TAG, "No alternate firmware files for " + type.toString());
                }
            }
            else {
                Log.e(TAG, "ERROR getting firmware files for " + type.toString());
            }

            mUnparsedAssets.addAll(assets);
        }
        // When no type has any XML file, this goes straight to parsingComplete.
        parseNextFirmwareAsset();
    }

    /**
     * Starts a parse for any one remaining asset without removing it, so every started parse must
     * end in assetFileParseComplete or the chain stops.
     */
    private void parseNextFirmwareAsset()
    {
        int n = mUnparsedAssets.size();
        Log.d(TAG, "Unparsed firmware asset count: " + n);

        if (n > 0) {
            Asset asset = mUnparsedAssets.iterator().next();
            commenceFirmwareFileParse(asset);
        }
        else {
            parsingComplete();
        }
    }

    /**
     * Runs through mHandler for each asset, whether or not its parse succeeded, and moves the
     * chain on.
     */
    private void assetFileParseComplete(Asset fwFirmwareAsset)
    {
        Log.d(TAG, "firmware parse complete for asset: " + fwFirmwareAsset.name + ": Version is " +
                   fwFirmwareAsset.version);
        mUnparsedAssets.remove(fwFirmwareAsset);
        parseNextFirmwareAsset();
    }

    /**
     * Keeps only assets that got a version and marks the highest as released: for parsed versions
     * a < b and one asset left without a version, firmwareAssets becomes [a, b] and
     * releasedFirmware becomes b.
     */
    private void parsingComplete()
    {
        Log.d(TAG, "Firmware asset parsing complete");
        mParsingIndicator.setVisibility(View.GONE);

        // Prune any assets for which the *version* number was not parsed
        for (Map.Entry<DeviceType, AssetSet> entry : mDeviceTypeAssets.entrySet()) {
            AssetSet assetSet = entry.getValue();
            List<Asset> versions = new ArrayList<Asset>();
            for (Asset asset : assetSet.firmwareAssets) {
                if (asset.version != null) {
                    versions.add(asset);
                }
            }

            assetSet.firmwareAssets = versions;
            // A device type with no versioned asset keeps the null releasedFirmware that
            // parseFirmwareFiles set.
            if (assetSet.firmwareAssets.size() > 0) {
                assetSet.releasedFirmware = Collections
                                .max(assetSet.firmwareAssets, (a1, a2) -> a1.version
                                                .compareTo(a2.version));
            }

            Log.d(TAG, String.format("Firmware for %s: %s", entry.getKey(), entry.getValue()));
        }

        setVersionSpinner();
        // Until here, changing the device type does not rebuild the version spinner.
        mDeviceTypeSpinner.setOnItemSelectedListener(mDeviceTypeListener);

        // Once the firmware is known, a device scan starts, unless Bluetooth permission or
        // enabling is still needed.
        refreshDeviceInfo();
    } // END parsingComplete()

    /**
     * Rebuilds the version list each time a different device type is chosen.
     */
    private final AdapterView.OnItemSelectedListener mDeviceTypeListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            setVersionSpinner();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        { }
    };

    /**
     * Returns an asset only when the folder holds exactly one entry and that entry is an XML file;
     * otherwise, or on a listing error, it returns null.
     */
    private Asset getReleasedFirmwareAsset(String folder)
    {
        Asset asset = null;

        // Get the firmware files from the APK assets folder
        AssetManager am = this.getAssets();
        String[] contents;

        try {
            contents = am.list(folder);

            if (contents.length != 1 || !isAnXmlFile(contents[0])) {
                // the firmware folder does not hold exactly one XML file
            }
            else {
                asset = new Asset(folder + "/" + contents[0]);
            }
        }
        catch (IOException e) {
            Log.e(TAG, "IO Error", e);
        }

        return asset;
    } // END getReleasedFirmwareAsset

    /**
     * Gives the released firmware for a type, or null when the type has no asset set or no version
     * has been chosen.
     */
    private Asset getReleasedFirmwareAssetForDeviceType(DeviceType deviceType)
    {
        Firmware.AssetSet assetSet;
        Asset asset = null;
        if ((assetSet = mDeviceTypeAssets.firmwareForDeviceType(deviceType)) != null) {
            asset = assetSet.releasedFirmware;
        }

        return asset;
    }

    /**
     * Add all XML files in the specified assets folder path to the list.
     *
     * @param folder The assets folder path
     * @param fileList The list to which firmware files should be added
     * @return <code>true</code> unless the folder could not be listed
     */
    private boolean getFirmwareAssets(String folder, List<Asset> fileList)
    {
        // ok turns false only when listing the folder throws; a folder without XML files returns
        // true and adds nothing.
        boolean ok = true;
        // Get the firmware files from the APK assets folder
        AssetManager am = this.getAssets();

        try {
            String[] contents = am.list(folder);

            if (contents.length > 0) {
                for (String asset : contents) {
                    String assetPath = folder + "/" + asset;

                    // Entries without an XML extension in the folder are skipped silently.
                    if (isAnXmlFile(assetPath)) {
                        Log.d(TAG, "Firmware file found: " + assetPath);
                        Asset ff = new Asset(assetPath);
                        fileList.add(ff);
                    }
                }
            }
        }
        catch (IOException e) {
            ok = false;
        }

        return ok;
    } // END getFirmwareAssets()

    /**
     * Only an all-lowercase or all-uppercase extension matches, so "fw.xml" and "fw.XML" count but
     * "fw.Xml" does not.
     */
    private boolean isAnXmlFile(String assetPath)
    {
        return assetPath.endsWith(".xml") || assetPath.endsWith(".XML");
    }

    /**
     * Copies the APK asset to a temp file
     * and asks the DFU package to parse the file
     *
     * @param fwFirmwareAsset the firmware asset to parse
     */
    private void commenceFirmwareFileParse(Asset fwFirmwareAsset)
    {
        // The DFU parser takes a URL, so the asset is first copied to a temp file. If the parse
        // cannot be started, that copy is deleted here and the asset counts as parsed, without a
        // version.
        File tempFile = Firmware.tempFileFromAsset(this, fwFirmwareAsset);
        // Stays false when the temp copy or the DFU call fails; in that case no callback will
        // come, so completion is posted here to keep the chain moving.
        boolean started = false;

        if (tempFile != null) {
            URL fileUrl;
            try {
                // Converts the temp file path into a file URL for the DFU parser.
                fileUrl = tempFile.toURI().toURL();
                DfuParseCallbacks callbacks = new DfuParseCallbacks(this, fwFirmwareAsset,
                                                                    tempFile);
                Dfu.parseAndValidateFile(fileUrl, callbacks);
                started = true;
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to commence parse of firmware file: " + tempFile.toString(), e);
                // On success the callbacks delete the temp file; here no callback will run, so it
                // is deleted at once.
                tempFile.delete();
            }
        }
        if (!started) {
            // Posting rather than calling directly lets this method return before the next parse
            // begins, so a run of failing assets does not nest calls.
            mHandler.post(() -> assetFileParseComplete(fwFirmwareAsset));
        }
        setUIControls();
    }

    /**
     * The DFU package requires a callback on completion of parsing the firmware file.
     */
    class DfuParseCallbacks implements DFUCallbacks
    {
        final Context mContext;
        final Asset mFwFirmwareAsset;
        final File mTempAssetFile;

        DfuParseCallbacks(Context context, Asset fwFirmwareAsset, File assetFile)
        {
            mContext = context;
            mFwFirmwareAsset = fwFirmwareAsset;
            mTempAssetFile = assetFile;
        }

        /**
         * A valid result whose version string fails Version.fromString is treated as invalid,
         * leaving the version null so parsingComplete drops that asset.
         */
        @Override
        public void onFileParseComplete(boolean isValid, String version, String softDeviceVersion)
        {
            findViewById(R.id.parsing).setVisibility(View.GONE);

            if (isValid) {
                try {
                    mFwFirmwareAsset.version = Version.fromString(version);
                }
                catch (Exception e) {
                    Log.e(TAG, "Firmware File Version Number Error", e);
                    isValid = false;
                }

                // In public builds each valid parse either runs a full refresh, while still in the
                // first creation, or just refreshes the UI.
                if (!Util.isInternalVersion(MainActivity.this)) {
                    if (mFirstTime) {
                        refreshDeviceInfo();
                    }
                    else {
                        updateUI();
                    }
                }
            }
            if (!isValid) {
                mLatestVersionView.setText("invalid");
                Util.infoMessage(mContext, "FIRMWARE FILE IS NOT VALID: " + mTempAssetFile);
            }
            // The temp copy is deleted whether the file was valid or not.
            try {
                mTempAssetFile.delete();
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to delete temp file " + mTempAssetFile.getAbsolutePath());
            }
            // The next parse starts from the handler, after this callback has returned.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    assetFileParseComplete(mFwFirmwareAsset);
                }
            });
        }

        @Override
        public void onDeviceVersionReceived(String version)
        {

        }

        @Override
        public void onUpdateCompleted(boolean success, String msg)
        {
            // The parser reports a file that fails to open or parse here, as a failed parse.
            onFileParseComplete(false, null, msg);
        }

        @Override
        public void onUpdateStateChange(DFUProgress progress)
        {

        }
    } // END class DfuParseCallbacks

    /**
     * Marks the device's check as failed, then shows a dialog whose OK button refreshes the list
     * so the new state appears.
     */
    @Override
    public void reportCommunicationIssue(Device device, String problemInfo)
    {
        // A device that DC does not track gives null here; its state is left alone but the dialog
        // still shows.
        DeviceInfo deviceInfo = DC.deviceInfoForDevice(device);
        if (deviceInfo != null) {
            deviceInfo.setCheckState(CheckFailed);
        }

        String message = "Error communicating with device: " + device.getDeviceName() + "\n\n" +
                         problemInfo;
        message += "\n\nPlease check that the device is turned on and not connected to " +
                   "another host.";
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                                                    .setTitle("Communication Error")
                                                                    .setMessage(message)
                                                                    .setCancelable(false)
                                                                    .setPositiveButton(
                                                                                    android.R.string.ok,
                                                                                    new DialogInterface.OnClickListener()
                                                                                    {
                                                                                        @Override
                                                                                        public void onClick(
                                                                                                        DialogInterface dialog,
                                                                                                        int which)
                                                                                        {
                                                                                            updateUI();
                                                                                        }
                                                                                    });
        builder.show();
    }

    /**
     * Later checks override earlier labels, so scanning wins over updating, and updating over
     * checking: with both scanning and checking true the label reads "scanning...". The button is
     * enabled only when none of the three is true.
     */
    private void setUIControls()
    {
        boolean isScanning = isScanning();
        boolean isChecking = DC.isAnyChecking();
        boolean isUpdating = DC.isAnyUpdating();

        String btnLabel = "refresh";
        if (isChecking) {
            btnLabel = "checking";
        }
        if (isUpdating) {
            btnLabel = "updating...";
        }
        if (isScanning) {
            btnLabel = "scanning...";
        }

        boolean enabled = !isScanning && !isChecking && !isUpdating;
        mScanButton.setEnabled(enabled);
        mScanButton.setText(btnLabel);
        // The version spinner is enabled or disabled only when it is visible, which is only in
        // internal builds.
        if (mVersionSpinner != null && mVersionSpinner.getVisibility() == View.VISIBLE) {
            mVersionSpinner.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
        // Tapping the overlay while scanning shows a toast instead of passing the tap on.
        case R.id.scanningOverlay:
            Toast.makeText(this, "Please wait until scan is complete.", Toast.LENGTH_SHORT)
                 .show();
            break;
        case R.id.scanButton:
            refreshDeviceInfo();
            break;
        }
    }

    /**
     * Keeps the device awake before the check starts.
     */
    private void initiateCheck(DeviceInfo deviceInfo)
    {
        setStayAwake(true);
        deviceInfo.initiateCheck();
    }

    /**
     * Logs DC's devices, then refreshes the controls and the list; the adapter is null between
     * onStop and the next onStart, so the list is skipped then.
     */
    @Override
    public void updateUI()
    {
        Log.d(TAG, "updating UI");
        DC.logOurDevices();
        setUIControls();
        if (mDeviceListAdapter != null) {
            mDeviceListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks for permissions first, then for Bluetooth to be enabled, and only when both are in
     * place resets check states and scans. Internal builds reset every device that is not Barred;
     * public builds keep UpdateSucceeded, so updated devices keep their result across rescans.
     */
    private void refreshDeviceInfo()
    {
        if (!checkBluetoothServices()) {
            requestPermissionsFromSystem();
        }
        else if (!checkBlueToothEnabled()) {
            bluetoothEnableDialog();
        }
        else {
            for (DeviceInfo deviceInfo : DC.getDeviceInfoList()) {
                if (Util.isInternalVersion(this)) {
                    if (deviceInfo.getCheckState() != Barred) {
                        deviceInfo.setCheckState(Unchecked);
                    }
                }
                else {
                    if (deviceInfo.getCheckState() != UpdateSucceeded) {
                        deviceInfo.setCheckState(Unchecked);
                    }
                }
            }
            // The scanning flag is set before the scan starts so the overlay and disabled button
            // show at once; it is undone if the scan cannot start.
            setScanning(true);

            if (!TL.startScanForDevices(1, ScanDurationSeconds)) {
                setScanning(false);
                Log.e(TAG, "Failed to start Thermalib scan for Bluetooth devices");
            }
            updateUI();
        }
    }

    /**
     * Remove all devices. This also disconnects all currently connected devices.
     */
    private void removeAllDevices()
    {
        // Collects every known device, requests disconnection of those still connected, waits two
        // seconds on the calling thread when any were connected, then deletes all of them and
        // resets ThermaLib.
        Collection<Device> list = TL.getDeviceList();
        Set<Device> toRemoveList = new HashSet<>();
        int n = 0;
        for (Device device : list) {
            toRemoveList.add(device);
            if (device.isConnected()) {
                ++n;
                device.requestDisconnection();
            }
        }

        Log.d(TAG, n + " devices to disconnect");

        if (n > 0) {

            try {
                Thread.sleep(2 * 1000);
            }
            catch (InterruptedException e) {
                Log.d(TAG, "Interrupted while waiting for disconnections");
            }
        }

        Log.d(TAG, toRemoveList.size() + " devices to remove");
        for (Device device : toRemoveList) {
            TL.deleteDevice(device);
        }
        TL.reset();
    }

    /*
     * Once bluetooth has been re-enabled, rescan for devices
     */
    @Override
    void onBluetoothEnabled()
    {
        refreshDeviceInfo();
    }

    /*
     * Once location services have been enabled, rescan for devices
     */
    @Override
    void onLocationServicesEnabled()
    {
        refreshDeviceInfo();
    }

    /*
     * Have made public here for UIController interface
     */
    @Override
    public boolean isScanning()
    {
        return mIsScanning;
    }

    /**
     * Sets the flag and keeps the wake lock, the controls and the overlay in step with it.
     */
    void setScanning(boolean scanning)
    {
        mIsScanning = scanning;
        setStayAwake(scanning);
        setUIControls();
        mScanningOverlay.setVisibility(scanning ? View.VISIBLE : View.GONE);
    }

    /**
     * Called back when ThermaLib's scan ends, which clears the scanning state and its wake lock.
     */
    @Override
    public void reportScanComplete()
    {
        setScanning(false);
    }

    /**
     * @param shouldStay - true if the device should be kept awake.
     */
    @Override
    public void setStayAwake(boolean shouldStay)
    {
        if (shouldStay) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example.updater:MyWakelockTag");
            mWakeLock.acquire();
        }
        else {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Undoes onStart's setup: DeviceInfo loses this activity as controller and the adapter is
     * dropped, which updateUI's null check allows for.
     */
    @Override
    protected void onStop()
    {
        MainActivity.logLifeCycle("onStop");

        DeviceInfo.setUIController(null);
        mDeviceListView.setAdapter(null);
        mDeviceListAdapter = null;

        super.onStop();
    }

    @Override
    protected void onPause()
    {
        MainActivity.logLifeCycle("onPause");
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MainActivity.logLifeCycle("onResume");
    }

    /**
     * Log tag shared by the activity and the lifecycle logger.
     */
    static final String TAG = "ThermaUpdate";
}
