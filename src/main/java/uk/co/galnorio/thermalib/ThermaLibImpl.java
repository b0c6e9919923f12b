/*
 * The library's singleton core. It keeps the list of known devices and a transport adapter for
 * each supported transport type, and it turns the adapters' callbacks into Intent events and
 * scan-completion events. Clients call through the ThermaLib API. Each request is routed to the
 * adapter for the device's or caller's transport type; adapters are made lazily by getAdapter and
 * cached. When adapters report devices or finished requests, the delegate methods update the
 * device collections. They then post Intents and list changes to LiveData through the main-thread
 * handler, so observers always get them on the main thread. Scan results go out on an Rx
 * PublishSubject.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The singleton held in the static instance field implements the Delegate callbacks itself, so
 * every adapter it creates reports back to this one object.
 */
class ThermaLibImpl extends ThermaLib implements TransportAdapter.Delegate
{
    // LiveData values are set on the main thread through this handler
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    // Known Devices, indexed by identifier
    private final Map<String, Device> devicesByAddress = new ConcurrentHashMap<>();

    // List of Devices
    private final List<Device> devices = new CopyOnWriteArrayList<>();

    // ---------------------------------------------------------------------------------------
    // Events and their results are published as LiveData, set on the main thread
    // ---------------------------------------------------------------------------------------
    private final MutableLiveData<List<Device>> liveDeviceList = new MutableLiveData<>(devices);
    /**
     * Starts as null until the first device is added.
     */
    private final MutableLiveData<Device> liveLatestDevice = new MutableLiveData<>(null);
    /**
     * No initial value, so observers get nothing until the first Intent is posted.
     */
    private final MutableLiveData<IntentHolder> liveBroadcastEvents = new MutableLiveData<>();

    /**
     * Fired when a scanning at a transport layer has completed.
     */
    private final PublishSubject<ScanCompletion> scanCompletionPublisher = PublishSubject.create();

    // ---------------------------------------------------------------------------------------
    // Transports that the library has been configured to support.
    private List<Integer> supportedTransports = TransportRegistry.allowedTransports();

    /**
     * Holds only adapters that were created successfully; it is a plain HashMap, filled by
     * getAdapter and emptied by releaseInstance.
     */
    private final Map<Integer, TransportAdapter> transportAdapters = new HashMap<>();

    /**
     * Always the application context when built through getInstance, so holding it does not keep
     * an Activity alive.
     */
    private Context context;

    /**
     * Only passed on when the BLE adapter is created.
     */
    private boolean debugMode;

    // singleton class, created through getInstance()
    ThermaLibImpl(Context context, boolean debugMode)
    {
        // Both fields must be set before validateTransports, because that call builds adapters
        // from context and debugMode.
        this.context = context;
        this.debugMode = debugMode;
        // Eagerly creates an adapter for each allowed transport and drops any whose adapter cannot
        // be made.
        validateTransports();
    }

    private static ThermaLibImpl instance;

    /**
     * Synchronized with releaseInstance, so a release cannot run while the singleton is being
     * created. Once created, later calls return the existing instance and ignore both arguments,
     * including a null context.
     */
    private synchronized static ThermaLib getInstance(Context context, boolean debugMode)
    {
        if(instance == null)
        {
            // call must pass a context - the instance is created with the application context
            if(context == null)
                throw new IllegalArgumentException("Context is null");

            instance = new ThermaLibImpl(context.getApplicationContext(), debugMode);
            Log.i("Thermalib", "Version " + instance.getVersionNumber());
        }
        return instance;
    }

    static ThermaLib getInstance(Context context)
    {
        // Public entry points always create the instance with debug mode off.
        return getInstance(context, false);
    }

    static void release()
    {
        releaseInstance();
    }

    private synchronized static void releaseInstance()
    {
        if(instance != null)
        {
            // Stops scans before reset, because reset asks devices to disconnect and clears the
            // lists; the adapters are shut down only after that.
            instance.stopScanForDevices();
            instance.reset();

            for(TransportAdapter ta : instance.transportAdapters.values())
                ta.shutdown();

            instance.transportAdapters.clear();
        }

        // Cleared even when no instance existed, so the next getInstance builds a fresh one.
        instance = null;
    }

    @Override
    public LiveData<IntentHolder> getLiveBroadcastEvents()
    {
        return liveBroadcastEvents;
    }

    @Override
    public LiveData<List<Device>> getLiveDeviceList() { return liveDeviceList; }

    @Override
    public LiveData<Device> getLiveLatestDevice()
    {
        return liveLatestDevice;
    }


    @Override
    public PublishSubject<ScanCompletion> getScanCompletionPublisher() { return scanCompletionPublisher; }

    /**
     * Registers the client's callbacks under the passed identifier.
     * The returned object is the handle to pass to {@link #deregisterCallbacks(Object)}.
     */
    @Override
    public Object registerCallbacks(ClientCallbacks callbacks, String id)
    {
        // Each registration gets its own dispatcher, subscribed with the application context.
        BroadcastDispatcher dispatcher = new BroadcastDispatcher(callbacks, id);
        dispatcher.subscribeToEvents(getContext());
        // The dispatcher is the opaque handle; deregisterCallbacks casts it back, so passing any
        // other object throws ClassCastException.
        return dispatcher;
    }


    /**
     * Deregisters callbacks registered with {@link #registerCallbacks(ClientCallbacks, String)}.
     */
    @Override
    public void deregisterCallbacks(Object callbackId)
    {
        ((BroadcastDispatcher)callbackId).unsubscribe();
    }

    /**
     * Broadcasts are sent as intents, which are passed into LiveData
     */
    boolean postBroadcast(Intent intent)
    {
        // Wraps the Intent so LiveData holds one object per event.
        return postBroadcastEvent(new IntentHolder(intent));
    }

    /**
     * Post to LiveData on the main thread
     */
    private boolean postBroadcastEvent(IntentHolder intentHolder)
    {
        Log.v("LIVEDATA", "post broadcast event: " + intentHolder.intent.toString());
        // Returns Handler.post's result, which is false if the main looper is exiting and the
        // event was dropped. setValue is used because the runnable runs on the main thread.
        return mainHandler.post(() -> liveBroadcastEvents.setValue(intentHolder));
    }

    // ------------------------------------------------------------------------------------------
    private void broadcastDeviceNew(Device device)
    {
        // Every device event carries the device identifier and transport type as extras.
        postBroadcast(
                new Intent("uk.co.galnorio.thermalib.dnew")
                        .putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier())
                        .putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType()));
    }

    private void broadcastDeviceDeleted(Device device)
    {
        postBroadcast(
                new Intent("uk.co.galnorio.thermalib.ddel")
                        .putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier())
                        .putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType()));
    }

    /**
     * A null fail message becomes an empty String, so the extra is always present; the access key
     * is passed on as given.
     */
    private void broadcastServiceRequestComplete(int transportType, boolean success, String failMessage, String serviceAccessKey)
    {
        postBroadcast(
                new Intent("uk.co.galnorio.thermalib.svrqcmpl")
                        .putExtra("uk.co.galnorio.thermalib.dtrntyp", transportType)
                        .putExtra("uk.co.galnorio.thermalib.rqok", success)
                        .putExtra("uk.co.galnorio.thermalib.rqfailmsg", failMessage == null ? "" : failMessage)
                        .putExtra("uk.co.galnorio.thermalib.apky", serviceAccessKey));
    }

    private void broadcastDeviceAccessComplete(Device device, boolean success, String failMessage)
    {
        postBroadcast(
                new Intent("uk.co.galnorio.thermalib.dvrqaccmpl")
                        .putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier())
                        .putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType())
                        .putExtra("uk.co.galnorio.thermalib.rqok", success)
                        .putExtra("uk.co.galnorio.thermalib.rqfailmsg", failMessage == null ? "" : failMessage));
    }

    private void broadcastDeviceRevokeComplete(Device device, boolean success, String failMessage)
    {
        postBroadcast(
                new Intent("uk.co.galnorio.thermalib.dvrvaccmpl")
                        .putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier())
                        .putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType())
                        .putExtra("uk.co.galnorio.thermalib.rqok", success)
                        .putExtra("uk.co.galnorio.thermalib.rqfailmsg", failMessage == null ? "" : failMessage));
    }

    private void broadcastRemoteSettingsChange(Device device)
    {
        postBroadcast(
                new Intent("uk.co.galnorio.thermalib.remotesc")
                        .putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier())
                        .putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType()));
    }

    // ------------------------------------------------------------------------------------------
    @Override
    public void requestService(int transportType, String serviceAccessPwd)
    {
        // 128: simulation transport
        if(transportType == 128)
        {
            Log.e("ThermaLib", "No need to request Simulation service - call ignored");
        }
        else
        {
            // getAdapter may create the adapter on demand here.
            TransportAdapter ta = getAdapter(transportType);
            if(ta == null)
                Log.e("ThermaLib", String.format("requestService called on unsupported service type %d", transportType));
            else
                ta.requestService(serviceAccessPwd);
        }
    }



    // ------------------------------------------------------------------------------------------
    protected Context getContext()
    {
        return context;
    }



    // ------------------------------------------------------------------------------------------
    /**
     * All known devices.
     */
    @Override
    public List<Device> getDeviceList()
    {
        return devices ;
    }

    @Override
    public void reset()
    {
        // Scans are stopped first, so adapters cannot add devices while the list is being emptied.
        stopScanForDevices();

        for(Device device : devices)
        {
            if(device.getConnectionState() != Device.ConnectionState.DISCONNECTED)
                device.requestDisconnection();
        }

        devices.clear();
        devicesByAddress.clear();

        // Observers are told of the now-empty list; no per-device delete events are sent.
        mainHandler.post(() -> liveDeviceList.setValue(devices));
    }

    /**
     * Return the number of Devices this ThermaLibImpl knows about
     */
    @Override
    public int deviceCount()
    {
        return devices.size();
    }

    /**
     * Return the number of Devices this ThermaLibImpl knows about, filtered for a given transport
     */
    @Override
    public int deviceCount(int transportType)
    {
        // Linear scan over the snapshot; the three filtered overloads differ only in their match
        // test.
        int result = 0;
        for(Device dev : devices)
            if(dev.getTransportType() == transportType)
                result++;
        return result;
    }

    /**
     * Return the number of Devices this ThermaLibImpl knows about that are in a given state
     */
    @Override
    public int deviceCount(Device.ConnectionState state)
    {
        int result = 0;
        for(Device dev : devices)
            if(dev.getConnectionState() == state)
                result++;
        return result;
    }

    /**
     * Return the number of Devices this ThermaLibImpl knows about, filtered for a given transport and connection state
     */
    @Override
    public int deviceCount(int transportType, Device.ConnectionState state)
    {
        int result = 0;
        for(Device dev : devices)
            if( (dev.getConnectionState() == state) && (dev.getTransportType() == transportType))
                result++;
        return result;
    }

    /**
     * The known Device with that address, or null
     */
    @Override
    @Deprecated
    public Device getDeviceWithAddress(String address)
    {
        // An empty address returns null without a map lookup.
        return address.equals("") ? null : devicesByAddress.get(address);
    }

    /**
     * The known Device with that address on that transport, or null
     */
    @Override
    @Deprecated
    public Device getDeviceWithAddressAndTransport(String address, int transport)
    {
        // Returns the stored device only if its transport type matches; otherwise null, even when
        // the address is known.
        if(address.length() == 0)
            return null;

        // only return the existing Device for that address if it is on that transport
        return getDeviceWithAddress(address) == null ? null :
                Objects.requireNonNull(getDeviceWithAddress(address)).getTransportType() == transport
                        ? getDeviceWithAddress(address)
                        : null;
    }

    @Deprecated
    @Override
    public Device getDeviceWithIdentifier(String identifier)
    {
        return getDeviceWithAddress(identifier);
    }

    @Override
    public Device getDeviceWithIdentifierAndTransport(String identifier, int transport)
    {
        return getDeviceWithAddressAndTransport(identifier, transport);
    }

    @Override
    public List<Integer> getSupportedTransports()
    {
        return supportedTransports;
    }

    /**
     * The transports library has been configured to try and support
     */
    @Override
    public boolean isTransportSupported(int transportType)
    {
        return supportedTransports.contains(transportType);
    }

    @Override
    public UnsupportedCallHandling getUnsupportedCallHandling()
    {
        return ThermaUtils.getUnsupportedCallHandling();
    }

    @Override
    public void setUnsupportedCallHandling(UnsupportedCallHandling handling)
    {
        ThermaUtils.setUnsupportedCallHandling(handling);
    }

    // ------------------------------------------------------------------------------------------
    private void publishScanComplete(int transportType, ScanResult result, int devicesFound, String reason)
    {
        ScanCompletion sc = new ScanCompletion();
        sc.devicesFound = devicesFound;
        sc.transportType = transportType;
        sc.message = reason;
        sc.result = result;

        Log.d("RX", "publish scan complete: " + sc.toString());
        scanCompletionPublisher.onNext(sc);
    }


    private boolean isTransportReady(int transportType)
    {
        // Only ready if we accept this transport AND it is in the TAs
        boolean isReady = supportedTransports.contains(transportType) && getAdapter(transportType) != null;
        if(!isReady)
            Log.e("ThermaLib", "Couldn't get transport adapter for " + ThermaUtils.transportName(transportType)) ;
        return isReady;
    }

    /**
     * Starts a scan on transport 1 for the given number of seconds
     */
    @Override
    @Deprecated
    public boolean startScanForDevices(int scanDurationSeconds)
    {
        // Transport 1 is the one transportName calls Bluetooth LE.
        return startScanForDevices(1, scanDurationSeconds);
    }


    @Override
    public boolean startScanForDevices(int transportType, int scanDurationSeconds)
    {
        boolean result = false;
        // Goes through getAdapter, so a supported transport whose adapter is not yet made gets one
        // on demand.
        TransportAdapter ta = getAdapter(transportType);
        if(ta == null)
        {
            Log.d("ThermaLib", "Null TransportAdapter");
        }
        else
        {
            result = ta.startScan(scanDurationSeconds);
            Log.d("ThermaLib", "Scan started with response = " + result);
        }

        return result;
    }

    @Override
    public boolean stopScanForDevices()
    {
        // Every created adapter is asked to stop, not only the scanning ones. The result is true
        // if at least one of them reports it stopped a scan.
        int scanningCount = 0;

        for(TransportAdapter transport : transportAdapters.values())
            if(transport.stopScan())
                scanningCount++;

        return scanningCount > 0;
    }


    @Override
    public void setSupportedTransports(List<Integer> transportTypes)
    {
        // Example: current [1,128] and requested [1,2], with 2 allowed by the registry, gives
        // obsolete [128] and added [2], so the new list is [1,2] before validation.
        List<Integer> obsolete = new ArrayList<>();
        for(int t : supportedTransports)
            if(!transportTypes.contains(t))
                obsolete.add(t);

        List<Integer> added = new ArrayList<>();
        for(int t : transportTypes)
            if(supportedTransports.contains(t))
            {
                // ignore
            }
            else if(TransportRegistry.allowedTransports().contains(t))
            {
                added.add(t);
            }
            else
            {
                Log.e("ThermaLib", "Attempt to add disallowed transport " + t + " was ignored");
            }

        // Couldn't check at every step so maybe not all will be supported
        List<Integer> tmpResults = new ArrayList<>(supportedTransports);
        tmpResults.removeAll(obsolete);
        tmpResults.addAll(added);
        supportedTransports = tmpResults;

        // Creates adapters for newly added types and drops any that fail.
        validateTransports();
    }

    // ------------------------------------------------------------------------------------------
    @Override
    public Device createDevice(Context context, String name, int transport)
    {
        TransportAdapter tp;
        // getAdapter returns null for unsupported types and for failed creation, and both cases
        // throw here.
        if (null == (tp = getAdapter(transport)))
            throw new IllegalArgumentException(String.format("createDevice(): unrecognised transport type: %02x", transport));

        // The adapter is given the stored application context.
        Device result = tp.createDevice(getContext(), name);

        if(result != null)
        {
            Log.d("ThermaLib", String.format("Device created: %s (%s)", result.getDeviceName(), result.getIdentifier()));
            // Only a non-null device is recorded and announced.
            addDevice(result);
        }
        else
            Log.e("ThermaLib", "Device creation failed");

        return result;
    }

    @Override
    public void addSimulators(int count)
    {
        // A count of zero or less creates nothing.
        for(int i = 0; i < count; i++)
            SimulatorFactory.createSimulator(context, null);
    }

    // Note: this is part of the object API (so not checking for null, for instance)
    @Override
    public void requestDeviceAccess(Device device, Object pairingCode)
    {
        int ttyp = device.getTransportType();
        TransportAdapter tp;
        // Looks only at already-created adapters and never creates one, so a transport whose
        // adapter was never built is rejected.
        if (null == (tp = transportAdapters.get(device.getTransportType())))
            throw new IllegalArgumentException(String.format("requestAccess(): unrecognised transport type: %d", ttyp));

        // The outcome arrives later through onDeviceAccessRequestComplete.
        tp.requestDeviceAccess(device, pairingCode);
    }

    @Override
    public void revokeDeviceAccess(Device device)
    {
        // The disconnection is requested before the adapter lookup, so it still happens when the
        // lookup throws.
        if(device.getConnectionState() != Device.ConnectionState.DISCONNECTED)
            device.requestDisconnection();

        int ttyp = device.getTransportType();
        TransportAdapter tp;
        if (null == (tp = transportAdapters.get(device.getTransportType())))
            throw new IllegalArgumentException(String.format("revokeDeviceAccess(): unrecognised transport type: %d", ttyp));

        tp.revokeDeviceAccess(device);
    }

    @Override
    public boolean deleteDevice(Device device)
    {
        // Membership uses Device.equals; an unknown device returns false and nothing is posted.
        boolean result = devices.contains(device);

        if(result)
        {
            if(device.isConnected())
                device.requestDisconnection();

            devices.remove(device);
            devicesByAddress.remove(device.getIdentifier());

            // The result becomes whether the list update was queued on the main thread.
            result = mainHandler.post(() -> liveDeviceList.setValue(devices));
            broadcastDeviceDeleted(device);
        }

        return result;
    }

    // ------------------------------------------------------------------------------------------
    // Records a device not yet known and announces it
    // ------------------------------------------------------------------------------------------
    private void addDevice(Device device)
    {
        // Duplicates by equals are ignored, so a device found twice is announced once.
        if(! devices.contains(device))
        {
            devices.add(device);
            devicesByAddress.put(device.getIdentifier(), device);
            // Runs on the main thread, where postValue queues a further main-thread update, so
            // observers see both values a little later.
            mainHandler.post(() -> {
                liveLatestDevice.postValue(device);
                liveDeviceList.postValue(devices);
            });

            broadcastDeviceNew(device);
        }
    }

    /// -----------------------------------------------------------------------------------------
    // Callback from TransportAdapter
    /// -----------------------------------------------------------------------------------------

    /**
     * Called by the {@code TransportAdapter} when it finds a device
     * <p>A device not yet known is added to the list.
     */
    @Override
    public void onDeviceFound(TransportAdapter ta, Device newDevice)
    {
        // Null and already-known devices are ignored.
        if(newDevice != null)
        {
            if(!devices.contains(newDevice))
            {
                addDevice(newDevice);
                ((DeviceBaseImpl) newDevice).notifyUpdated(System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onScanComplete(TransportAdapter transportAdapter, ScanResult result, Collection<Device> resultDevices)
    {
        // A null collection counts as zero devices found.
        int numDevices = resultDevices == null ? 0 : resultDevices.size();

        int rc = (result == ScanResult.SUCCESS ? 0 : -1);
        // Success gives a null message; any other result gives, for example, "Scan failed: "
        // followed by that result's description.
        String message = (rc == 0 ? null : String.format("Scan failed: %s", result.getDesc()));
        publishScanComplete(transportAdapter.getTransportType(), result, numDevices, message);
    }

    @Override
    public void onAccessRequestComplete(TransportAdapter ta, boolean result, String message, String serviceAccessKey)
    {
        broadcastServiceRequestComplete(ta.getTransportType(), result, message, serviceAccessKey);
    }

    @Override
    public void onDeviceAccessRequestComplete(TransportAdapter transportAdapter, Device device, boolean result, String message)
    {
        broadcastDeviceAccessComplete(device, result, message);
    }

    @Override
    public void onDeviceRevokeRequestComplete(TransportAdapter transportAdapter, Device device, boolean result, String message)
    {
        // The device is removed from both collections whatever the result, and then the result is
        // broadcast.
        devices.remove(device);
        devicesByAddress.remove(device.getIdentifier());
        mainHandler.post(() -> liveDeviceList.setValue(devices));

        broadcastDeviceRevokeComplete(device, result, message);
    }

    @Override
    public boolean isTransportEnabledForDevice(Device device)
    {
        // False when no adapter has been created for the device's transport.
        TransportAdapter tp = transportAdapters.get(device.getTransportType());
        if(tp == null)
            return false;

        return tp.isEnabled();
    }

    @Override
    public void onRemoteSettingsChange(TransportAdapter ta, Device device)
    {
        broadcastRemoteSettingsChange(device);
    }

    @Override
    public String getVersionNumber() { return "3.3tq"; }

    /**
     * Returns a transport adapter for a supported transport
     */
    TransportAdapter getAdapter(int transportType)
    {
        // Only created adapters are stored, so a failed creation is retried on the next call for a
        // supported type.
        TransportAdapter result = transportAdapters.get(transportType);

        // A cached adapter is returned as is. Creation is tried only for supported types, so an
        // unsupported type returns null without any attempt.
        if(result == null && supportedTransports.contains(transportType))
        {
            try
            {
            switch(transportType)
                {
                case 128: result = new SimulationTransportAdapter(context, "SimulationAdapter", this); break;
                case 1: result = BleTransportAdapter.create(context, this, debugMode); break;
                case 2: result = BluetoothTransport.create(context, this); break;
                // A supported type with no case here also yields null and is not cached.
                default: result = null;
                }
            }
            catch (ThermaLibException e)
            {
                result = null;
                Log.e("ThermaLib", "COULD NOT CREATE TRANSPORT ADAPTER FOR: " + ThermaUtils.transportName(transportType) + ": " + e.getMessage());
            }
        }

        // The error log fires for unsupported types as well as for failed creation.
        if(result == null)
            Log.e("ThermaLib", "Transport cannot be supported: " + ThermaUtils.transportName(transportType)) ;
        else
            transportAdapters.put(transportType, result);
        return result;
    }

    /**
     * Validates supported transports
     */
    private void validateTransports()
    {
        // Example: with [1,2,128] supported and creation failing for 2, the new list is [1,128]
        // and the error log reports 1 transport dropped.
        List<Integer> tmpSupports = new ArrayList<>();
        for(Integer transport : getSupportedTransports())
        {
            boolean isReady = isTransportReady(transport);
            if(isReady)
            {
                Log.d("ThermaLib", "Transport added: " + ThermaUtils.transportName(transport));
                tmpSupports.add(transport);
            }
        }

        // Note that if not ready/supported, they are not added
        if(tmpSupports.size() != getSupportedTransports().size())
        {
            Log.e("ThermaLib", String.format("%d requested transports cannot be supported", getSupportedTransports().size() - tmpSupports.size()));
            supportedTransports = tmpSupports;
        }
    }

    @Override
    public boolean isServiceConnected(int transportType)
    {
        // May create the adapter on demand; false when none can be made.
        TransportAdapter ta = getAdapter(transportType);
        return ta != null && ta.isServiceConnected();
    }
}
