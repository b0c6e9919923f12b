/*
 * Models one Bluetooth LE thermometer over Android's GATT API and forwards readings, settings and
 * sensor access to a swappable protocol object. A connection request opens a fresh GATT client and
 * command executor, and may arm a timeout. The connected callback starts service discovery, and
 * onServicesDiscovered then picks a protocol from the services found, sends any authentication
 * key, queues reads and binds characteristics. startFinalInitialisation, queued behind those
 * reads, requests a large MTU; once the MTU step ends, finishMtuSetup opens client updates and
 * sets the ready flag. Each drop passes through determineDisconnectState, which may retry, and
 * that method and closeGatt clear the shared GATT handle and characteristic sets.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import uk.co.galnorio.thermalib.ble.BluetoothLeUtils;
import uk.co.galnorio.thermalib.ble.ScanRecord;
import uk.co.galnorio.thermalib.util.CommandQueue;

/**
 * Most public getters and setters delegate to whichever protocol object is current when called, so
 * their results change once onServicesDiscovered or upgradeProtocol swaps it.
 */
class BleDevice extends DeviceBaseImpl implements BluetoothLEDevice {
    /**
     * Device families told apart by which GATT service the device exposes; onServicesDiscovered
     * switches on the constant's name to pick a protocol.
     */
    private enum BleDeviceType {
        ETI, DISHTEMPBLUE;
    }

    /**
     * Shared by every instance and filled lazily by getBluetoothAdapter; stays null if the system
     * has no BluetoothManager.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Maps a primary service UUID to its family; as a HashMap its iteration order is unspecified,
     * which matters only if a device exposes more than one listed service.
     */
    private static final Map<UUID, BleDeviceType> deviceTypesByService;
    /**
     * Current protocol; setProtocol replaces it and clears deviceTypeCache so the type is asked of
     * the new one.
     */
    private DeviceProtocol protocol;
    /**
     * Standard client characteristic configuration descriptor; onDescriptorWrite only acts on
     * writes to this descriptor.
     */
    private static final UUID clientConfigDescriptorUuid;
    private BluetoothDevice bluetoothDevice;
    private BluetoothGatt gatt;
    /**
     * Last raw BluetoothProfile state from onConnectionStateChange; startConnection reads it to
     * ignore requests while already connecting or connected.
     */
    private int gattState;
    private BleDeviceType deviceType;
    /**
     * Hex key stored by every startConnection call, null when none was given;
     * sendAuthenticationKey skips sending when it is null or shorter than eight characters.
     */
    private String authenticationKey = null;
    private BluetoothGattCallback gattCallback;
    /**
     * Gate on client update notifications: set false on each connect and true only in
     * finishMtuSetup, so notifyUpdated stays silent while setup is still running.
     */
    private boolean notificationsEnabled = false;
    /**
     * One-shot flag: determineDisconnectState reports SHUTDOWN once and clears it.
     */
    private boolean shutdownRequested;
    private boolean connectionTimedOut = false;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * this device; the timeout and finishMtuSetup run there.
     */
    private Handler handler = new Handler();
    /**
     * Fires only if the attempt is still CONNECTING. Example with a 3 s timeout: at 3 s the
     * elapsed time is under 5000 ms, so determineDisconnectState retries and connectGatt clears
     * the flag; at 6 s no retry is allowed and CONNECTION_TIMEOUT is reported.
     */
    private Runnable connectionTimeoutRunnable = new Runnable() {
        public void run() {
            if (BleDevice.this.getConnectionState() == Device.ConnectionState.CONNECTING) {
                BleDevice.this.connectionTimedOut = true;
                BleDevice.this.updateConnectionState(BleDevice.this.determineDisconnectState(), System.currentTimeMillis());
            }
        }
    };
    /**
     * Set to 2 by startConnection; each automatic retry in determineDisconnectState uses one.
     */
    private int connectionRetries;
    /**
     * Time of the user's connection request; retries do not reset it, so every retry must happen
     * within 5000 ms of the original request.
     */
    private long connectStartTime;
    /**
     * Advertising data kept only for description(); closeGatt nulls it, so after the first close
     * description() shows it as absent.
     */
    private ScanRecord scanRecord;
    /**
     * Cached display name; getDeviceName fills it from the system device name when it is empty.
     */
    private String customName;
    /**
     * Filled by addDefinitions and used only to label characteristics in log and description
     * strings.
     */
    private Set<CharacteristicDefinition> characteristicDefinitions;
    private HashMap<UUID, String> uuidNames;
    /**
     * The five sets below are filled by bindCharacteristic according to each definition's flags
     * and emptied together through characteristicSets.
     */
    private Set<BluetoothGattCharacteristic> boundCharacteristics;
    private Set<BluetoothGattCharacteristic> readableCharacteristics;
    private Set<BluetoothGattCharacteristic> writableCharacteristics;
    private Set<BluetoothGattCharacteristic> notifyCharacteristics;
    private Set<BluetoothGattCharacteristic> indicateCharacteristics;
    /**
     * -1 before any connection, 0 after resetForConnection, 6 for the DISHTEMPBLUE branch, or
     * whatever applyProtocol sets; upgradeProtocol compares against it.
     */
    private int protocolVersion;
    /**
     * Per-connection command queue recreated in connectGatt; GATT completion callbacks call
     * submitNext on it to move the queue on.
     */
    private GattCommandExecutor gattIo;
    /**
     * Holds the same five set objects, so clearing through it empties the fields; a new
     * characteristic set must be added here to be cleared on close.
     */
    private Collection<?>[] characteristicSets;
    private DeviceType deviceTypeCache;
    private boolean paused;
    /**
     * Zero means connectGatt posts no timeout.
     */
    private long connectTimeoutMs;

    static {
        // Both service entries and the descriptor UUID are fixed once when the class loads.
        deviceTypesByService = new HashMap<>();
        deviceTypesByService.put(ServiceUuids.MAIN_SERVICE, BleDeviceType.ETI);
        deviceTypesByService.put(ServiceUuids.DISH_TEMP_SERVICE, BleDeviceType.DISHTEMPBLUE);
        clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Starts DISCONNECTED when the adapter is on, otherwise UNAVAILABLE; one GattEventHandler is
     * made here and reused for every connectGatt call.
     */
    BleDevice(Context context, BluetoothDevice device, ScanRecord scanRecord) {
        super(context, device.getAddress(), 1, BleDevice.getBluetoothAdapter(context).isEnabled() ? ConnectionState.DISCONNECTED : ConnectionState.UNAVAILABLE);
        this.gattState = BluetoothProfile.STATE_DISCONNECTED;
        this.shutdownRequested = false;
        this.connectionRetries = 0;
        this.connectStartTime = 0L;
        this.protocol = new DeviceProtocol(this);
        this.characteristicDefinitions = new HashSet<>();
        this.uuidNames = new HashMap<>();
        this.boundCharacteristics = new HashSet<>();
        this.readableCharacteristics = new HashSet<>();
        this.writableCharacteristics = new HashSet<>();
        this.notifyCharacteristics = new HashSet<>();
        this.indicateCharacteristics = new HashSet<>();
        this.protocolVersion = -1;
        // Must come after the sets are created, since the array keeps references to those same
        // objects.
        this.characteristicSets = new Collection<?>[]{this.boundCharacteristics, this.readableCharacteristics, this.writableCharacteristics, this.notifyCharacteristics, this.indicateCharacteristics};
        this.deviceTypeCache = null;
        this.bluetoothDevice = device;
        this.scanRecord = scanRecord;
        this.gattCallback = new GattEventHandler();

    }

    /**
     * Chooses the state to report after a drop or a timeout, with side effects: it may start a
     * retry, it notifies the reason and it closes the GATT. Order of precedence is retry,
     * shutdown, Bluetooth on (timeout or unknown), then Bluetooth off.
     */
    private ConnectionState determineDisconnectState() {
        ConnectionState state = ConnectionState.DISCONNECTED;

        // Example: request at t=0, drop at 1200 ms uses a retry (2 to 1), drop at 4000 ms uses the
        // last (1 to 0); a third drop, or any drop after 5000 ms, falls through to the notices
        // below.
        if(getConnectionState() == ConnectionState.CONNECTING && this.connectionRetries > 0) {
            if (System.currentTimeMillis() - this.connectStartTime  < 5000) {
                this.connectionRetries -= 1;
                this.connectGatt();
                state = ConnectionState.CONNECTING;
                Log.i("BLEDevice", String.format("Retrying connection to device: %s", this.getDeviceName()));
                // Returns before closeGatt because connectGatt has already closed the old client
                // and opened a new one.
                return state;
            }
        }

        // Checked before the Bluetooth state, so a requested shutdown is reported as SHUTDOWN even
        // if the adapter is also off.
        if(this.shutdownRequested) {
            state = ConnectionState.DISCONNECTED;
            notifyUnexpectedDisconnection("Device Shutdown", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.SHUTDOWN);
            this.shutdownRequested = false;
            Log.i("BLEDevice", String.format("Device Shutdown: %s", this.getDeviceName()));
        } else if (this.isBluetoothEnabled()) {
            state = ConnectionState.DISCONNECTED;
            // The timeout runnable sets this flag before it ends the attempt here, so that this
            // disconnection is reported as CONNECTION_TIMEOUT. The flag is cleared here so that
            // only one disconnection carries that reason.
            if(this.connectionTimedOut) {
                notifyUnexpectedDisconnection("Connection Timeout", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.CONNECTION_TIMEOUT);
                Log.i("BLEDevice", String.format("Connection Timeout: %s", this.getDeviceName()));
                this.connectionTimedOut = false;
            } else {
                notifyUnexpectedDisconnection("Communication issue", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNKNOWN);
                Log.i("BLEDevice", String.format("Communication issue: %s", this.getDeviceName()));
            }
        } else {
            state = ConnectionState.UNAVAILABLE;
            notifyUnexpectedDisconnection("Bluetooth disabled.", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.NO_BLUETOOTH);
            Log.i("BLEDevice", String.format("Bluetooth disabled: %s", this.getDeviceName()));
        }
        // Every non-retry path closes the client, which also clears the characteristic sets and
        // ready flag.
        this.closeGatt();
        return state;

    }

    /**
     * Builds a multi-line debug dump from base class details plus the scan record when one is
     * still held.
     */
    public String description() {
        StringBuilder sb = new StringBuilder();
        sb.append("Bluetooth LE Device{");
        this.appendDetails(sb);
        if (this.scanRecord != null) {
            this.appendScanRecord(this.scanRecord, sb);
        } else {
            sb.append("\nSCAN RECORD IS ABSENT");
        }
        sb.append("\n}");
        return sb.toString();
    }

    public int getAutoOffInterval() {
        return this.protocol.getAutoOffInterval();
    }

    public int getBatteryLevel() {
        return this.protocol.getBatteryLevel();
    }

    public Device.BatteryWarningLevel getBatteryWarningLevel() {
        return this.protocol.getBatteryWarningLevel();
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    private boolean isBluetoothEnabled() {
        return BleDevice.getBluetoothAdapter(this.getContext()).isEnabled();
    }

    /**
     * The first caller's context is used to find the adapter; later calls return the cached one
     * whatever context they pass.
     */
    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        if (bluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                bluetoothAdapter = manager.getAdapter();
            }
        }

        return bluetoothAdapter;
    }

    /**
     * Called on every GATT state change; does nothing before the first connectGatt has created
     * gattIo.
     */
    private void resetCommandQueue() {
        if (gattIo != null) {
            gattIo.reset();
        }
    }

    /**
     * Version 0 marks connected but no protocol chosen yet, as distinct from -1 before any
     * connection.
     */
    private void resetForConnection() {
        clearCharacteristicSets();
        this.protocolVersion = 0;
    }

    /**
     * Fallback order: custom name, then the system name (cached into customName), then local name,
     * then serial plus a marker, then the identifier, then a fixed text. Example: no names and
     * serial "A123" gives "A123 (unknown type)".
     */
    public final String getDeviceName() {
        String name = this.customName;
        Log.v("DeviceNaming","initial name = " + name);
        if (!ThermaUtils.isNonEmpty(name)) {
            this.customName = this.bluetoothDevice.getName();
            Log.v("DeviceNaming","wasn't set so setting to: " + this.customName);
            name = this.customName;
        }

        if (!ThermaUtils.isNonEmpty(name)) {
            name = this.getLocalName();
            if (ThermaUtils.isNonEmpty(name)) {
                Log.v("DeviceNaming","using localname: " + name);
            } else {
                String serialNumber = this.getSerialNumber();
                if (ThermaUtils.isNonEmpty(serialNumber)) {
                    name = serialNumber + " (unknown type)";
                } else {
                    name = this.getIdentifier();
                    if (!ThermaUtils.isNonEmpty(name)) {
                        name = "(Unknown Bluetooth Device)";
                        return name;
                    }
                }
            }
        }
        return name;
    }

    /**
     * A cached UNKNOWN is not kept, so each call asks the protocol again until it returns a known
     * type.
     */
    public DeviceType getDeviceType() {
        if (this.deviceTypeCache == null || this.deviceTypeCache == DeviceType.UNKNOWN) {
            this.deviceTypeCache = this.protocol.getDeviceType();
        }

        return this.deviceTypeCache != null?this.deviceTypeCache:DeviceType.UNKNOWN;
    }

    /**
     * The sensor type is ignored; the protocol keeps one displayed unit for the whole device.
     */
    public Device.Unit getDisplayedUnitForGenericSensorType(Sensor.GenericType sensorType) {
        return this.protocol.getDisplayedUnit();
    }

    public float getEmissivity() {
        return this.protocol.getEmissivity();
    }

    public String getFirmwareRevision() {
        return this.protocol.getFirmwareRevision();
    }

    public String getHardwareRevision() {
        return this.protocol.getHardwareRevision();
    }

    public String getManufacturerName() {
        return this.protocol.getManufacturerName();
    }

    public int getMaxSensorCount() {
        return this.protocol.getMaxSensorCount();
    }

    public int getMeasurementInterval() {
        return this.protocol.getMeasurementInterval();
    }

    public String getModelNumber() {
        return this.protocol.getModelNumber();
    }

    public String getProtocolVersion() {
        return this.protocol.getHardwareRevision();
    }

    public String getSerialNumber() {
        return this.protocol.getSerialNumber();
    }

    public String getSoftwareRevision() {
        return this.protocol.getSoftwareRevision();
    }

    public int getTransmissionInterval() {
        return this.protocol.getTransmissionInterval();
    }

    /**
     * True only when both the base class ready flag and the current protocol agree.
     */
    public boolean isReady() {
        return super.isReady() && this.protocol.isReady();
    }

    public boolean isSensorEnabled(int index) {
        return this.protocol.isSensorEnabled(index);
    }

    public boolean isSupportedCommand(int command) {
        return this.protocol.isSupportedCommand(command);
    }

    /**
     * Null until the first connectGatt.
     */
    BLEAsyncIO getGattIo() {
        return this.gattIo;
    }

    /**
     * Returns the live set rather than a copy, so changes by a caller alter what is read and
     * notified; the two getters below behave the same way.
     */
    Set<BluetoothGattCharacteristic> getIndicateCharacteristics() {
        return this.indicateCharacteristics;
    }

    Set<BluetoothGattCharacteristic> getNotifyCharacteristics() {
        return this.notifyCharacteristics;
    }

    Set<BluetoothGattCharacteristic> getReadableCharacteristics() {
        return this.readableCharacteristics;
    }

    int getCurrentProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * The sync command is submitted after the reads, so it sits behind them in the queue and
     * reports completion after they were dispatched.
     */
    public void refresh() {
        this.readAllReadableCharacteristics();

        // add a synchronous command to the gatt queue to notify that the refresh is finished.
        gattIo.submit(new CommandQueue.SyncCommand() {
            @Override
            public boolean execute() {
                notifyRefreshComplete(!paused);
                return true;
            }

            @Override
            public void reportStatus(CommandQueue.Status status) {

            }
        });

    }

    /**
     * Connects with no timeout and no authentication key.
     */
    public void requestConnection() throws IllegalStateException, ThermaLibException {

        this.startConnection(0, null);
    }

    /**
     * Reports DISCONNECTED even when the request is ignored; this path sets the state directly, so
     * determineDisconnectState is not run and no unexpected-disconnection notice is sent.
     */
    public void requestDisconnection() throws IllegalStateException {
        if((this.gatt == null) || !this.isConnected()) {
            Log.d("BLEDevice", "Ignoring disconnection request: not connected");
        } else {

            if(this.gatt != null) {
                ThermaUtils.logTiming(this, "Disconnection requested");
                this.closeGatt();
            }
        }

        this.updateConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
    }

    public void sendCommand(int command, byte[] data) {
        this.protocol.sendCommand(command, data);
    }

    public void setAutoOffInterval(int autoOff) {
        this.protocol.setAutoOffInterval(autoOff);
    }

    public void setDisplayedUnitForGenericSensorType(Sensor.GenericType sensorType, Device.Unit unit) {
        this.protocol.setDisplayedUnit(unit);
    }

    /**
     * Rejects the call with an exception when the EMISSIVITY bit is missing from the device's
     * feature mask; otherwise the value goes to the protocol unchanged.
     */
    public void setEmissivity(float emissivity) throws ThermaLibException {
        int features = this.getFeatures();
        if((features & Device.Feature.EMISSIVITY) == 0) {
            throw new ThermaLibException(String.format("cannot set emissivity on device %s (type %s)", this.getSerialNumber(), this.getDeviceType().toString()));
        } else {
            this.protocol.setEmissivity(emissivity);
        }
    }

    public void setMeasurementInterval(int interval) {
        this.protocol.setMeasurementInterval(interval);
    }

    public void setTransmissionInterval(int interval) {
        this.protocol.setTransmissionInterval(interval);
    }

    public String toString() {
        return "BLEDevice{mName=\'" + this.getDeviceName() + '\'' + ", mAddress=\'" + this.getIdentifier() + '\'' + ", mConnectionState=" + ThermaUtils.toStringOrNull(this.getConnectionState()) + ", mBatteryLevel=" + this.getBatteryLevel() + ", mRSSI=" + this.getRssi() + ", mSensorList=" + this.getSensors().toString() + ", mBluetoothDevice=" + ThermaUtils.toStringOrNull(this.bluetoothDevice) + ", mGattCallback=" + ThermaUtils.toStringOrNull(this.gattCallback) + ", mGatt=" + ThermaUtils.toStringOrNull(this.gatt) + '}';
    }

    boolean isNotificationsEnabled() {
        return this.notificationsEnabled;
    }

    /**
     * Result arrives later through onReadRemoteRssi; does nothing without an open GATT client.
     */
    public void updateRssi() {
        if(this.gatt != null) {
            this.gatt.readRemoteRssi();
        }

    }

    /**
     * Reads are queued through gattIo, not issued at once; with no bound characteristics nothing
     * is queued.
     */
    void readAllReadableCharacteristics() {
        Collection readable = this.getReadableCharacteristics();
        Log.d("BLEDevice", String.format("readAllReadableCharacteristics(): There are %d readable characteristics", readable.size()));
        Iterator iterator = readable.iterator();

        while(iterator.hasNext()) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)iterator.next();
            this.fetchCharacteristic(ch);
        }

    }

    /**
     * Linear search for the first definition whose service and characteristic UUIDs both match;
     * returns null when none does.
     */
    private CharacteristicDefinition findDefinition(BluetoothGattCharacteristic ch) {
        Iterator iterator = this.characteristicDefinitions.iterator();

        CharacteristicDefinition def;
        do {
            if(!iterator.hasNext()) {
                return null;
            }

            def = (CharacteristicDefinition)iterator.next();
        } while(!def.getServiceUuid().equals(ch.getService().getUuid()) || !def.getCharacteristicUuid().equals(ch.getUuid()));

        return def;
    }

    /**
     * Closes any previous client first, so at most one client per device is held. The false
     * argument asks for a direct connection rather than background auto-connect.
     */
    private void connectGatt() {
        this.closeGatt();
        this.setReadyState(false);
        if (this.isBluetoothEnabled()) {
            ThermaUtils.logTiming(this, "New Gatt");

            // Reset so a stale CONNECTED state from the old client cannot make startConnection
            // ignore the next request.
            this.gattState = BluetoothProfile.STATE_DISCONNECTED;
            this.gatt = this.bluetoothDevice.connectGatt(this.getContext(), false, this.gattCallback);
            // A new executor is bound to each new client, so commands queued for an old client are
            // not run on the new one.
            this.gattIo = new GattCommandExecutor(this.gatt, this);
            this.updateConnectionState(ConnectionState.CONNECTING, System.currentTimeMillis());
            // Cleared after CONNECTING is reported and before a new timer is armed, so a retry
            // starts with no pending timeout reason.
            this.connectionTimedOut = false;
            if (connectTimeoutMs > 0) {
                this.handler.postDelayed(this.connectionTimeoutRunnable, this.connectTimeoutMs);
            }
        } else {
            Log.d("BLEDevice", "Bluetooth not enabled so NOT connecting " + this.getDeviceName());
            this.updateConnectionState(ConnectionState.UNAVAILABLE, System.currentTimeMillis());
        }
    }

    /**
     * False when there is no client or any service the protocol requires is absent.
     */
    private boolean checkServices() {
        boolean ok = false;
        if(this.gatt != null) {
            ok = this.containsServices(this.gatt.getServices(), this.protocol.getRequiredServices());
        }

        Log.d("BLEDevice", "checkServices(): services are " + (ok?"READY":"NOT READY"));
        return ok;
    }

    private void clearCharacteristicSets() {
        Collection<?>[] sets = this.characteristicSets;
        int count = sets.length;

        for(int index = 0; index < count; ++index) {
            Collection<?> set = sets[index];
            set.clear();
        }

    }

    /**
     * Order matters only in that sets and ready state are cleared even when gatt is already null;
     * gattIo is left in place until the next connectGatt replaces it.
     */
    private void closeGatt() {
        this.clearCharacteristicSets();
        this.setReadyState(false);
        if(this.gatt != null) {
            this.gatt.close();
        }

        this.gatt = null;
        this.scanRecord = null;
    }

    /**
     * Asks for a 512-byte MTU; the answer comes back through onMtuChanged, which then calls
     * finishMtuSetup.
     */
    private void requestLargeMtu() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(this.gatt != null) {
                this.gatt.requestMtu(512);
            }
        }
    }

    /**
     * Runs on the handler thread in a fixed order: open client updates, sync sensors, request a
     * reading, set ready if the protocol is ready, then send one update, which passes because
     * updates were just enabled.
     */
    private void finishMtuSetup() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setNotificationsEnabled(true);

                synchronizeSensors();

                // request a current reading from the device
                sendCommand(Device.CommandType.MEASURE, null);

                if (protocol.isReady()) {
                    setReadyState(true);
                }

                notifyUpdated(System.currentTimeMillis());
            }
        });


    }

    /**
     * Uses only the first eight characters as four hex bytes, swapped within each pair. Example:
     * "12345678" sends 0x34, 0x12, 0x78, 0x56. A non-hex character makes Integer.parseInt throw
     * NumberFormatException.
     */
    protected void sendAuthenticationKey() {
        if(authenticationKey != null) {
            //we enforce at least two characters per byte to make sure this is entirely valid
            if(authenticationKey.length() >= 8) {

                byte[] keyBytes = new byte[4];
                // bytes are swapped within each 16-bit half
                keyBytes[0] = (byte) (Integer.parseInt(authenticationKey.substring(2,4), 16) & 0xff);
                keyBytes[1] = (byte) (Integer.parseInt(authenticationKey.substring(0,2), 16) & 0xff);
                keyBytes[2] = (byte) (Integer.parseInt(authenticationKey.substring(6,8), 16) & 0xff);
                keyBytes[3] = (byte) (Integer.parseInt(authenticationKey.substring(4,6), 16) & 0xff);

                Log.d("BLEDevice", "Sending authentication key");
                protocol.sendCommand(Device.CommandType.AUTHENTICATE, keyBytes);

            }
        }
    }

    /**
     * Queued as a sync command so it runs behind reads already submitted; if required services are
     * missing it posts a message and setup stops, leaving the device not ready.
     */
    void startFinalInitialisation() {

        gattIo.submit(new CommandQueue.SyncCommand() {
            @Override
            public boolean execute() {
                ThermaUtils.logTiming(BleDevice.this, "Start final initialisation");
                if (checkServices()) {
                    // Below Lollipop no MTU request is possible, so setup finishes at once instead
                    // of waiting for onMtuChanged.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        requestLargeMtu();
                    } else {
                        finishMtuSetup();
                    }
                } else {
                    notifyMessage(getContext().getString(R.string.device_not_compatible), System.currentTimeMillis());
                }

                return true; //command is always successful
            }

            @Override
            public void reportStatus(CommandQueue.Status status) {

            }
        });
    }

    /**
     * Same as the no-argument form but with a key for sendAuthenticationKey after service
     * discovery.
     */
    public void requestConnection(String authenticationKey) throws IllegalStateException, ThermaLibException {
        this.startConnection(0, authenticationKey);
    }

    /**
     * Only enables local delivery of changes for this characteristic; the descriptor write that
     * asks the device is made elsewhere, and this runs after that write succeeds.
     */
    private void enableNotifications(BluetoothGattCharacteristic ch) {
        if(!this.gatt.setCharacteristicNotification(ch, true)) {
            Log.e("BLEDevice", String.format("set Notifications for characteristic failed! : %s", this.describeCharacteristic(ch)));
        } else {
            Log.d("BLEDevice", String.format("set Notifications for characteristic succeeded : %s", this.describeCharacteristic(ch)));
        }
    }

    /**
     * Seconds are converted to milliseconds, e.g. 10 gives a 10000 ms timer; 0 disables the timer.
     */
    public void requestConnection(int timeoutSecs) throws IllegalStateException {
        this.startConnection(timeoutSecs, null);
    }

    /**
     * Does nothing when the version is unchanged; otherwise swaps the protocol, reruns its
     * discovery step, reads those of its characteristics already in the readable set and queues
     * final setup.
     */
    void upgradeProtocol(BluetoothGatt gatt, int versionUpgrade, DeviceProtocol protocol) {
        if(versionUpgrade != this.protocolVersion) {
            Log.i("BLEDevice", String.format("ATTEMPT UPGRADING PROTOCOL FROM %d to %d", this.getCurrentProtocolVersion(), versionUpgrade));
            this.applyProtocol(gatt, versionUpgrade, protocol);
            this.protocol.onServicesDiscovered(gatt);
            Collection<BluetoothGattCharacteristic> characteristicsProtocol = this.protocol.getProtocolCharacteristics();
            ThermaUtils.logTiming(this, "Read protocol characteristics");
            this.readProtocolCharacteristics(characteristicsProtocol);

            startFinalInitialisation();

        }
    }

    private void setNotificationsEnabled(boolean enabled) {
        this.notificationsEnabled = enabled;
        ThermaUtils.logTiming(this, enabled? "Client Notifications ON" : "Client Notifications OFF");
    }

    /**
     * Key and timeout are stored even when the request is then ignored. Multiplying by 1000L does
     * the arithmetic in long, so large second counts do not overflow int.
     */
    private void startConnection(int timeoutSecs, String authenticationKey) throws IllegalStateException{

        this.authenticationKey = authenticationKey;

        this.connectTimeoutMs = timeoutSecs * 1000L;

        if(this.bluetoothDevice == null) {
            throw new IllegalStateException("BLEDevice: bad call to requestConnection");
        } else {
            ThermaUtils.logTiming(this, "Connection requested");
            boolean shouldConnect = true;
            // Without a client the raw state is not consulted, so a request after closeGatt always
            // connects.
            if(this.gatt != null) {
                if(this.gattState == BluetoothProfile.STATE_CONNECTING) {
                    Log.d("BLEDevice", "Connection request received when already connecting: ignoring request");
                    shouldConnect = false;
                } else if(this.gattState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("BLEDevice", "Connection request received when already connected: ignoring request");
                    shouldConnect = false;
                }
            }

            if (shouldConnect) {
                // Each accepted request restarts the retry budget and the 5000 ms retry window.
                this.connectionRetries = 2;
                this.connectStartTime = System.currentTimeMillis();
                this.connectGatt();
            }
        }
    }

    /**
     * Read once by determineDisconnectState on the next disconnection.
     */
    void setShutdownRequested(boolean shutdownRequested) {
        this.shutdownRequested = shutdownRequested;
    }

    /**
     * Format is service:characteristic:descriptor UUIDs followed by names, instance id in brackets
     * and "unknown" for any name not registered.
     */
    String describeDescriptor(BluetoothGattDescriptor descriptor) {
        UUID u = descriptor.getUuid();
        BluetoothGattCharacteristic gattCharacteristic = descriptor.getCharacteristic();
        UUID characteristicUuid = gattCharacteristic.getUuid();
        UUID serviceUuid = gattCharacteristic.getService().getUuid();
        String name = lookupUuidName(u);
        String serviceName = lookupUuidName(serviceUuid);
        String characteristicDescription = "";
        CharacteristicDefinition definition = findDefinition(gattCharacteristic);
        if (definition != null) {
            characteristicDescription = definition.getDescription();
        } else {
            characteristicDescription = "unknown";
        }

        int instanceId = gattCharacteristic.getInstanceId();
        return String.format("%s:%s:%s (%s:%s[%d]:%s)", serviceUuid.toString(), characteristicUuid.toString(), u.toString(), serviceName, characteristicDescription, instanceId, name);
    }

    public void setCustomName(String name) {
        this.customName = name;
    }

    /**
     * Goes through the queue, so the value arrives later in onCharacteristicRead.
     */
    private void fetchCharacteristic(BluetoothGattCharacteristic ch) {
        Log.d("BLEDevice", "Fetching Characteristic: " + ch.getService().getUuid().toString() + ":" + ch.getUuid().toString());
        this.gattIo.readCharacteristic(ch);
    }

    /**
     * Sets the version before the protocol, so the version is already current when the swap
     * happens.
     */
    void applyProtocol(BluetoothGatt gatt, int versionUpgrade, DeviceProtocol protocol) {
        this.protocolVersion = versionUpgrade;
        this.setProtocol(protocol);
        this.protocol.getProtocolCharacteristics();
    }

    /**
     * Clearing the cache makes the next getDeviceType ask the new protocol.
     */
    private void setProtocol(DeviceProtocol protocol) {
        this.deviceTypeCache = null;
        this.protocol = protocol;
    }

    /**
     * Later names for the same UUID overwrite earlier ones; definitions go into a set, so
     * duplicates collapse according to their equals.
     */
    void addDefinitions(List<CharacteristicDefinition> definitions, Map<UUID, String> uuidNames) {
        this.characteristicDefinitions.addAll(definitions);
        Iterator i = uuidNames.entrySet().iterator();

        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            this.uuidNames.put((UUID)entry.getKey(), (String)entry.getValue());
        }

    }

    /**
     * Returns "unknown" for any UUID not registered through addDefinitions.
     */
    private String lookupUuidName(UUID u) {
        String name = this.uuidNames.get(u);
        return name == null?"unknown":name;
    }

    /**
     * Picks the first characteristic in the definition's service with a matching UUID, so with
     * several instances only the first is bound. Returns null and logs when the client, service or
     * characteristic is missing.
     */
    protected BluetoothGattCharacteristic bindCharacteristic(BluetoothGatt gatt, CharacteristicDefinition definition) {
        Log.d("BLEDevice", "bindCharacteristic: " + definition.getDescription());
        BluetoothGattCharacteristic gattCharacteristic = null;
        if(gatt != null) {
            BluetoothGattService gattService = gatt.getService(definition.getServiceUuid());
            if (gattService != null) {
                List<BluetoothGattCharacteristic> list = gattService.getCharacteristics();

                Iterator<BluetoothGattCharacteristic> iterator = list.iterator();
                while(iterator.hasNext()) {
                    BluetoothGattCharacteristic candidate = iterator.next();
                    UUID bluetoothUuid = definition.getCharacteristicUuid();
                    UUID serviceUuid = candidate.getService().getUuid();
                    Log.d("BLEDevice", String.format("COMPARING: binding UUID = \"%s\", service characteristic UUID = \"%s\"(instance %d)", bluetoothUuid.toString(), serviceUuid.toString(), candidate.getInstanceId()));

                    if(bluetoothUuid.equals(candidate.getUuid())) {
                        gattCharacteristic = candidate;
                        Log.d("BLEDevice", String.format("Found characteristic for %s", definition.getDescription()));
                        break;
                    }
                }

            }
        }
        if(gattCharacteristic == null) {
            Log.e("BLEDevice", String.format("Could not find BLE characteristic for binding: %s", definition.toString()));
        } else {
            // Every found characteristic is bound; the flag bits then add it to any mix of
            // readable, writable, notify and indicate sets.
            this.boundCharacteristics.add(gattCharacteristic);
            int characteristicFlags = definition.getFeatures();
            if((characteristicFlags & CharacteristicDefinition.FLAG_READ) != 0) {
                this.readableCharacteristics.add(gattCharacteristic);
            }

            if((characteristicFlags & CharacteristicDefinition.FLAG_WRITE) != 0) {
                this.writableCharacteristics.add(gattCharacteristic);
            }

            if((characteristicFlags & CharacteristicDefinition.FLAG_NOTIFY) != 0) {
                this.notifyCharacteristics.add(gattCharacteristic);
            }

            if((characteristicFlags & CharacteristicDefinition.FLAG_INDICATE) != 0) {
                this.indicateCharacteristics.add(gattCharacteristic);
            }
        }

        return gattCharacteristic;
    }

    /**
     * Accepts a descriptor only if its notify bit (0x01) and indicate bit (0x02) each match set
     * membership. Example: value 0x01 for a characteristic in the notify set but not the indicate
     * set passes; value 0x00 for it fails.
     */
    boolean verifyNotifyState(BluetoothGattDescriptor descriptor) {
        return this.checkDescriptorFlag(descriptor, 1, this.notifyCharacteristics) && this.checkDescriptorFlag(descriptor, 2, this.indicateCharacteristics);
    }

    /**
     * Only the first byte is examined, and a null value counts as 0, so any set flag then fails to
     * match.
     */
    private boolean checkDescriptorFlag(BluetoothGattDescriptor descriptor, int flag, Set<BluetoothGattCharacteristic> characteristics) {
        byte[] data = descriptor != null?descriptor.getValue():null;
        byte val = data != null?data[0]:0;
        BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
        return ((val & flag) == flag) == characteristics.contains(ch);
    }

    /**
     * The value is shown both as a byte list and decoded with the platform default charset; "-"
     * marks a null value.
     */
    String describeCharacteristic(BluetoothGattCharacteristic gattCharacteristic) {
        UUID characteristicUuid = gattCharacteristic.getUuid();
        UUID serviceUuid = gattCharacteristic.getService().getUuid();
        String servicename = lookupUuidName(serviceUuid);
        byte[] bytes = gattCharacteristic.getValue();
        String valueBytes = "-";
        String valueString = "-";
        if(bytes != null) {
            valueBytes = Arrays.toString(bytes);
            valueString = new String(bytes);
        }

        CharacteristicDefinition definition = findDefinition(gattCharacteristic);
        String characteristicDescription;
        if(definition != null) {
            characteristicDescription = definition.getDescription();
        } else {
            characteristicDescription = "unknown";
        }

        return String.format("%s:%s (%s:%s) value %s/%s", serviceUuid.toString(), characteristicUuid.toString(), servicename, characteristicDescription, valueBytes, valueString);
    }

    /**
     * True only when every required UUID appears in the list, compared as strings; an empty
     * required array gives true, a missing one stops the search and gives false.
     */
    boolean containsServices(List<BluetoothGattService> serviceList, UUID[] serviceUuidsToCheckAgainst) {
        boolean ok = true;
        UUID[] uuids = serviceUuidsToCheckAgainst;
        int count = serviceUuidsToCheckAgainst.length;

        for(int index = 0; index < count; ++index) {
            UUID serviceUuid = uuids[index];
            boolean found = false;
            Iterator iterator = serviceList.iterator();

            while(iterator.hasNext()) {
                BluetoothGattService service = (BluetoothGattService)iterator.next();
                if(service.getUuid().toString().equals(serviceUuid.toString())) {
                    found = true;
                    break;
                }
            }

            if(!found) {
                ok = false;
                break;
            }
        }

        return ok;
    }

    /**
     * False for a null characteristic (after printing a stack trace), a null value or one shorter
     * than len.
     */
    protected boolean checkMinLength(BluetoothGattCharacteristic gattCharacteristic, int len) {
        boolean valid = false;
        if(gattCharacteristic != null) {
            byte[] bytes = gattCharacteristic.getValue();
            if(bytes != null && bytes.length >= len) {
                valid = true;
            }
        } else {
            (new IllegalArgumentException("checkMinLength called for null characteristic")).printStackTrace();
        }

        return valid;
    }

    /**
     * Only characteristics already in the readable set are queued; the rest are skipped silently.
     */
    void readProtocolCharacteristics(Collection<BluetoothGattCharacteristic> characteristics) {
        Set readable = this.getReadableCharacteristics();
        Iterator iterator = characteristics.iterator();

        while(iterator.hasNext()) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)iterator.next();
            if(readable.contains(ch)) {
                this.fetchCharacteristic(ch);
            }
        }

    }

    /**
     * Each sensor reads and writes through the enclosing device's current protocol by its index.
     */
    protected Sensor createSensor(int index) {
        return new BleDevice.DeviceSensor(index);
    }

    private void appendScanRecord(ScanRecord scanRecord, StringBuilder sb) {
        sb.append("\nSCAN RECORD:");
        sb.append("\n\tNAME:               ");
        sb.append(scanRecord.getDeviceName());
        sb.append("\n\tADVERTISE FLAGS:    ");
        sb.append(scanRecord.getAdvertiseFlags());
        sb.append("\n\tSERVICE UIDS:");
        // A null list is reported as none advertised rather than skipped.
        if(scanRecord.getServiceUuids() == null) {
            sb.append("\n\t\t(No service UUIDs advertised)");
        } else {
            Iterator iterator = scanRecord.getServiceUuids().iterator();

            while(iterator.hasNext()) {
                ParcelUuid u = (ParcelUuid)iterator.next();
                sb.append("\n\t\t");
                sb.append(lookupUuidName(u.getUuid()));
            }
        }

        sb.append("\n\tMANUFACTURER DATA:  ");
        sb.append(BluetoothLeUtils.toString(scanRecord.getManufacturerSpecificData()));
        sb.append("\n\tSERVICE DATA:       ");
        sb.append(BluetoothLeUtils.toString(scanRecord.getServiceData()));
        sb.append("\n\tTX POWER LEVEL:     ");
        sb.append(scanRecord.getTxPowerLevel());
    }

    /**
     * Drops updates until finishMtuSetup turns client updates on.
     */
    protected void notifyUpdated(long timestamp) {
        if(this.notificationsEnabled) {
            super.notifyUpdated(timestamp);
        }

    }

    /**
     * Completion callbacks below call gattIo.submitNext to start the next queued command;
     * onCharacteristicChanged, onConnectionStateChange, onReadRemoteRssi and onServicesDiscovered
     * do not.
     */
    private class GattEventHandler extends BluetoothGattCallback {
        private GattEventHandler() {
        }

        /**
         * The protocol parses the new value first, so listeners notified afterwards see it.
         */
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            this.logCharacteristicChanged(characteristic);
            BleDevice.this.protocol.onCharacteristicChanged(gatt, characteristic);
            if(BleDevice.this.isNotificationsEnabled()) {
                long timestamp = System.currentTimeMillis();
                BleDevice.this.notifyUpdated(timestamp);
            }

        }

        /**
         * The next command is started before the protocol parses this value; the value is passed
         * on whatever the status.
         */
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            this.logCharacteristicResult("read", characteristic, status);
            BleDevice.this.gattIo.submitNext();
            BleDevice.this.protocol.onCharacteristicRead(gatt, characteristic);
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            this.logCharacteristicResult("write", characteristic, status);
            BleDevice.this.gattIo.submitNext();
        }

        /**
         * A failure status is only logged; the state change still follows newState.
         */
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("BLEDevice", String.format("Device connection state %s: %s => %s", BleDevice.this.getIdentifier(), ThermaUtils.connectionStateName(BleDevice.this.gattState), ThermaUtils.connectionStateName(newState)));
            if(status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("BLEDevice", String.format("Operation on device \'%s\' (Address: %s) failed: status %d", BleDevice.this.getDeviceName(), BleDevice.this.getIdentifier(), status));
            }

            BleDevice.this.gattState = newState;
            // The queue is reset on every transition, including to CONNECTED.
            BleDevice.this.resetCommandQueue();
            Log.d("BLEDevice", "BLE STATE : " + newState);
            ConnectionState cs;
            switch(newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    ThermaUtils.logTiming(BleDevice.this, "BLE State -> disconnected");
                    cs = BleDevice.this.determineDisconnectState();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    ThermaUtils.logTiming(BleDevice.this, "BLE State -> connecting");
                    cs = ConnectionState.CONNECTING;
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    // The connection succeeded, so the pending timeout must not end it later.
                    handler.removeCallbacks(connectionTimeoutRunnable);

                    ThermaUtils.logTiming(BleDevice.this, "BLE State -> connected - reset and start service discovery");
                    BleDevice.this.resetForConnection();

                    cs = ConnectionState.CONNECTED;
                    // Client updates stay off until finishMtuSetup, so partial setup values are
                    // not sent out.
                    BleDevice.this.setNotificationsEnabled(false);


                    // discoverServices will trigger "onServicesDiscovered" when
                    // done.
                    gatt.discoverServices();


                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    ThermaUtils.logTiming(BleDevice.this, "BLE State -> disconnecting");
                    cs = ConnectionState.DISCONNECTING;
                    break;
                default:
                    ThermaUtils.logTiming(BleDevice.this, "BLE State -> unknown");
                    cs = ConnectionState.UNKNOWN;
            }

            // Every state but CONNECTED drops ready; CONNECTED leaves ready as is until setup sets
            // it.
            if(cs != ConnectionState.CONNECTED) {
                BleDevice.this.setReadyState(false);
            }

            // For a drop this may be CONNECTING, because determineDisconnectState can start a
            // retry.
            BleDevice.this.updateConnectionState(cs, System.currentTimeMillis());

        }

        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            this.logDescriptorResult("read", descriptor, status);
            BleDevice.this.gattIo.submitNext();
        }

        /**
         * After a successful write to the configuration descriptor, local delivery is enabled only
         * if the written bits match the characteristic's notify and indicate membership.
         */
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            this.logDescriptorResult("write", descriptor, status);
            BleDevice.this.gattIo.submitNext();
            if(status == BluetoothGatt.GATT_SUCCESS && descriptor.getUuid().equals(BleDevice.clientConfigDescriptorUuid)) {
                if(BleDevice.this.verifyNotifyState(descriptor)) {
                    BleDevice.this.enableNotifications(descriptor.getCharacteristic());
                }
            }

        }

        /**
         * The status is not checked, so setup finishes whether or not the larger MTU was granted.
         */
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if(ThermaLib.VERBOSE_BLE_LOGGING_ENABLED) {
                Log.d("BLEDevice", String.format("MTU changed: mtu:%d status %d", mtu, status));
            }

            BleDevice.this.finishMtuSetup();
            BleDevice.this.gattIo.submitNext();
        }

        /**
         * Integer.MIN_VALUE stands for a failed read in both the stored value and the notice.
         */
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if(status != BluetoothGatt.GATT_SUCCESS) {
                rssi = Integer.MIN_VALUE;
            }

            BleDevice.this.setRssi(rssi);
            BleDevice.this.notifyRssi(rssi, System.currentTimeMillis());
        }

        /**
         * The status is not checked; discovery results are used as the client returns them.
         */
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            ThermaUtils.logTiming(BleDevice.this, "Service discovery complete");
            Log.d("BLEDevice", String.format("onServicesDiscovered: %d services", gatt.getServices().size()));

            // The first service found in the map decides the type. If no listed service is
            // present, deviceType keeps its previous value, which is null on a first connection.
            for (Map.Entry<UUID, BleDeviceType> entry : deviceTypesByService.entrySet()) {
                if (gatt.getService(entry.getKey()) != null) {
                    deviceType = entry.getValue();
                    Log.d("BLEDevice", "BLE type was set to " + deviceType.name());
                    break;
                }
            }


            // A null type maps to an empty string so the switch falls to the default branch and
            // the current protocol is kept. Example: a device exposing only the dish-temp service
            // gets version 6 and DishTempBlueProtocol.
            switch (deviceType == null ? "" : deviceType.name()) {
                case "DISHTEMPBLUE":
                    protocolVersion = 6;
                    setProtocol(new DishTempBlueProtocol(BleDevice.this));
                    break;
                case "ETI":
                    setProtocol(new ProtocolSelector(BleDevice.this));
                    break;
                default:
                    Log.e("BLEDevice", "Cannot set BLE type from characteristics");
                    break;
            }

            // Order is protocol discovery, authentication, queued reads, then binding, and finally
            // a second CONNECTED report; ready is still set later by finishMtuSetup.
            if (protocol != null) {
                protocol.onServicesDiscovered(gatt);

                sendAuthenticationKey();

                readAllReadableCharacteristics();

                protocol.bindCharacteristics(gatt);

                updateConnectionState(ConnectionState.CONNECTED, System.currentTimeMillis());
            }
        }

        /**
         * The three logging helpers build strings only when verbose BLE logging is on.
         */
        private void logCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            if(ThermaLib.VERBOSE_BLE_LOGGING_ENABLED) {
                Log.d("BLEDevice", String.format("Characteristic changed for %s", BleDevice.this.describeCharacteristic(characteristic)));
            }

        }

        private void logCharacteristicResult(String action, BluetoothGattCharacteristic characteristic, int status) {
            if(ThermaLib.VERBOSE_BLE_LOGGING_ENABLED) {
                if(status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e("BLEDevice", String.format("Characteristic %s failed for %s: code %d", action, BleDevice.this.describeCharacteristic(characteristic), status));
                } else {
                    Log.d("BLEDevice", String.format("Characteristic %s succeeded for %s", action, BleDevice.this.describeCharacteristic(characteristic)));
                }
            }

        }

        private void logDescriptorResult(String action, BluetoothGattDescriptor descriptor, int status) {
            if(ThermaLib.VERBOSE_BLE_LOGGING_ENABLED) {
                if(status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e("BLEDevice", String.format("Descriptor %s failed for %s: code %d", action, BleDevice.this.describeDescriptor(descriptor), status));
                } else {
                    Log.d("BLEDevice", String.format("Descriptor %s succeeded for %s", action, BleDevice.this.describeDescriptor(descriptor)));
                }
            }

        }
    }

    /**
     * Holds only its index and last timestamp; all other values come from the enclosing device's
     * protocol when each method is called.
     */
    class DeviceSensor extends AbstractSensor {
        private long readingTimestamp = 0;

        /**
         * Only stored here; getReadingTimestamp returns whatever was last set, 0 until then.
         */
        void setReadingTimestamp(long readingTimestamp) {
            this.readingTimestamp = readingTimestamp;
        }

        public Device getDevice() {
            return BleDevice.this;
        }

        public float getHighAlarm() {
            return BleDevice.this.protocol.getHighAlarm(this.getIndex());
        }

        public float getLowAlarm() {
            return BleDevice.this.protocol.getLowAlarm(this.getIndex());
        }

        public float getMaxReading() {
            return BleDevice.this.protocol.getMaxReading(this.getIndex());
        }

        public float getMinReading() {
            return BleDevice.this.protocol.getMinReading(this.getIndex());
        }

        public String getName() {
            return BleDevice.this.protocol.getSensorName(this.getIndex());
        }

        /**
         * A disabled sensor gives Sensor.NO_VALUE without asking the protocol for a reading.
         */
        public float getReading() {
            return this.isEnabled()?BleDevice.this.protocol.getReading(this.getIndex()):Sensor.NO_VALUE;
        }

        public long getReadingTimestamp() {
            return this.readingTimestamp;
        }

        public void getTrimSetDate(Device.DateStamp stamp) {
            BleDevice.this.protocol.getTrimSetDate(this.getIndex(), stamp);
        }

        public float getTrimValue() {
            return BleDevice.this.protocol.getTrimValue(this.getIndex());
        }

        public Sensor.Type getType() {
            return BleDevice.this.protocol.getSensorType(this.getIndex());
        }

        public boolean isEnabled() {
            return BleDevice.this.protocol.isSensorEnabled(this.getIndex());
        }

        public void resetMaxReading() {
            BleDevice.this.protocol.resetMaxReading(this.getIndex());
        }

        public void resetMinReading() {
            BleDevice.this.protocol.resetMinReading(this.getIndex());
        }

        public void setEnabled(boolean enabled) {
            BleDevice.this.protocol.setSensorEnabled(this.getIndex(), enabled);
        }

        public void setHighAlarm(float v) {
            BleDevice.this.protocol.setHighAlarm(this.getIndex(), v);
        }

        public void setLowAlarm(float v) {
            BleDevice.this.protocol.setLowAlarm(this.getIndex(), v);
        }

        /**
         * Always returns true; the protocol's handling of the name is not checked.
         */
        public boolean setName(String name) {
            BleDevice.this.protocol.setSensorName(this.getIndex(), name);
            return true;
        }

        public void setTrimSetDate(Device.DateStamp stamp) {
            BleDevice.this.protocol.setTrimSetDate(this.getIndex(), stamp);
        }

        public void setTrimValue(float offset) {
            BleDevice.this.protocol.setTrimValue(this.getIndex(), offset);
        }

        /**
         * Private, so instances come from the enclosing class; createSensor is where this code
         * makes them.
         */
        private DeviceSensor(int sensorIndex) {
            super(sensorIndex);
        }
    }

}
