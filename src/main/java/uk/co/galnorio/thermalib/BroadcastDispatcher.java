/*
 * Connects ThermaLib's internal event streams to a client's ClientCallbacks. subscribeToEvents
 * registers an Rx subscription for scan completions and a LiveData observer for broadcast intents.
 * onBroadcast routes each intent by its action and its address/transport extras, and
 * handleDeviceUpdate makes the one matching device callback. unsubscribe must follow
 * subscribeToEvents to dispose the subscription and detach the observer. Once disposed, the
 * CompositeDisposable immediately disposes anything added later, so a new subscribeToEvents call
 * on the same dispatcher gets no scan completions.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Objects;

/**
 * Receives scan completions and broadcast events from ThermaLib and forwards them
 * to the client callbacks.
 */
class BroadcastDispatcher {
    /**
     * Holds the scan-completion subscription so that unsubscribe can end it with one dispose call.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private final String tag;
    /**
     * Every event ends in a call on this object, so it must be set before any event arrives.
     */
    private ThermaLib.ClientCallbacks clientCallbacks; // callbacks to the APK

    /**
     * Stays null until subscribeToEvents runs. unsubscribe uses the context stored in it to reach
     * the same ThermaLib instance, then clears it so that a second unsubscribe skips removal.
     */
    private LiveBroadcastObserver observer = null;

    BroadcastDispatcher(ThermaLib.ClientCallbacks clientCallbacks, String id) {
        this.clientCallbacks = clientCallbacks;
        this.tag = "DUR:" + id;
    }


    /**
     * Call once per unsubscribe: the observer field holds only the latest observer, and
     * unsubscribe removes only that one. Errors and completion on the scan stream are ignored by
     * the empty lambdas.
     */
    void subscribeToEvents(final Context context) {
        Observable<ThermaLib.ScanCompletion> scanCallbacks = ThermaLib.instance(context).getScanCompletionPublisher();
        disposables.add(
                scanCallbacks.subscribe(this::handleScanCompletion,
                        e -> { /* onError */  },
                        () -> { /* onComplete */ }));


        // Observe broadcast events until unsubscribe() removes the observer.
        this.observer = new LiveBroadcastObserver(context);
        // observeForever has no lifecycle owner, so the observer stays registered until
        // unsubscribe removes it explicitly.
        ThermaLib.instance(context).getLiveBroadcastEvents().observeForever(observer);
    }



    void unsubscribe() {
        Log.d(tag, "Unsubscribing from disposables: " + disposables.toString());
        disposables.dispose();

        if (observer != null) {
            // Removal must target the instance obtained from the same context used for
            // registration.
            ThermaLib.instance(observer.context).getLiveBroadcastEvents().removeObserver(observer);
            observer = null;
        }
    }


    // forwards each broadcast event to onBroadcast()
    class LiveBroadcastObserver implements Observer<IntentHolder> {
        final Context context;

        LiveBroadcastObserver(Context context) {
            this.context = context;
        }

        @Override
        public void onChanged(IntentHolder intent) {
            // Unwraps the IntentHolder so that onBroadcast works on a plain Intent.
            BroadcastDispatcher.this.onBroadcast(this.context, intent.intent);
        }
    }


    /*
     * Receive device updates
     */
    public void onBroadcast(Context context, Intent intent) {
        // Find the relevant Device object, and notify the listener via the client's
        // ClientCallbacks.

        String action = intent.getAction();

        /*
         * A device was deleted.
         */
        if (Objects.equals(action, "uk.co.galnorio.thermalib.ddel")) {
            // Deletion is handled before the device lookup and passes the raw address and
            // transport straight through. A missing address throws NullPointerException, and a
            // missing transport becomes -100 here instead of the 255 used below.
            this.notifyDeviceDeleted(
                Objects.requireNonNull(intent.getStringExtra("uk.co.galnorio.thermalib.daddr")),
                intent.getIntExtra("uk.co.galnorio.thermalib.dtrntyp", -100)
            );
            return;
        }

        // Most other actions are about specific devices...
        String devAddr = intent.getStringExtra("uk.co.galnorio.thermalib.daddr");
        // This value is also passed as the transport argument of onRequestServiceComplete, so a
        // service result without the extra reports 255.
        int    devTrn  = intent.getIntExtra("uk.co.galnorio.thermalib.dtrntyp", 255);

        // Any intent with an address extra is treated as device-specific whatever its action is.
        // The action itself is examined only in handleDeviceUpdate.
        if (devAddr != null) {
            Device dev = ThermaLib.instance(context).getDeviceWithIdentifierAndTransport(devAddr, devTrn);
            if (dev == null) {
                // The null device is still passed on, and handleDeviceUpdate drops it silently
                // after this log line.
                Log.e(tag, String.format("Received broadcast for unknown device: %s , %d", devAddr, devTrn));
            }
            this.handleDeviceUpdate(dev, intent);
            return;
        }


        /*
         * A couple of other actions are not about specific Devices
         */
        if (Objects.equals(action, "uk.co.galnorio.thermalib.svrqcmpl")) {
            /*
             * Web service operation result.
             */
            boolean rqOk   = intent.getBooleanExtra("uk.co.galnorio.thermalib.rqok", false);
            String rqMessage = intent.getStringExtra("uk.co.galnorio.thermalib.rqfailmsg");
            String apiKey    = intent.getStringExtra("uk.co.galnorio.thermalib.apky");

            // Reached only when the intent has no address extra. rqMessage and apiKey may be null
            // if their extras are absent.
            clientCallbacks.onRequestServiceComplete(devTrn, rqOk, rqMessage, apiKey);
            return;

        }



        /*
         * Nothing matches!
         */
        Log.e(tag, String.format("Unrecognised broadcast ignored: action=%s", action));
    }

    private void notifyDeviceDeleted(@NonNull String devAddr, int devTrn) {
        clientCallbacks.onDeviceDeleted(devAddr, devTrn);
    }


    private void handleDeviceUpdate(Device dev, Intent intent)
    {
        // Unknown devices produce no callback at all.
        if (dev == null) {
            return;
        }

        Log.v(tag, String.format("Device update received: %s", dev.getDeviceName()));

        String action = intent.getAction();
        // Intents built by DeviceBaseImpl.dispatchIntent always carry this extra. The current time
        // is used only when a sender omits it.
        long tmstmp = intent.getLongExtra("uk.co.galnorio.thermalib.tmstmp",
                                          System.currentTimeMillis());
        String payload;

        // A null action throws here, before any comparison, rather than falling through to the
        // unrecognised branch.
        Objects.requireNonNull(action);
        if (action.equals("uk.co.galnorio.thermalib.dnew")) {
            Log.d(tag, "Device was found");
            clientCallbacks.onNewDevice(dev, tmstmp);
        }
        else if (action.equals("uk.co.galnorio.thermalib.dcnxchng")) {
            Log.i(tag, "Device connection state change to " + dev.getConnectionState().toString());
            // The intent carries no state, so the state is read from the device at delivery time
            // and may be newer than the change that triggered the broadcast.
            clientCallbacks.onDeviceConnectionStateChanged(dev, dev.getConnectionState(), tmstmp);
        }
        else if (action.equals("uk.co.galnorio.thermalib.dmsg")) {
            payload = intent.getStringExtra("uk.co.galnorio.thermalib.dmsgcontent");
            Log.d(tag, String.format("Device message: %s", payload));
            clientCallbacks.onMessage(dev, payload, tmstmp);
        }
        else if (action.equals("uk.co.galnorio.thermalib.dupd")) {
            clientCallbacks.onDeviceUpdated(dev, tmstmp);
        }
        else if (action.equals("uk.co.galnorio.thermalib.drfrcmplt")) {
            // The device has finished a refresh of its data.
            Log.d(tag, "Device refresh complete");
            boolean wasUserRequested = intent.getBooleanExtra("uk.co.galnorio.thermalib.usrref", false);
            clientCallbacks.onRefreshComplete(dev, wasUserRequested, tmstmp);
        }
        else if (action.equals("uk.co.galnorio.thermalib.drdy")) {
            Log.d(tag, "Device ready");
            clientCallbacks.onDeviceReady(dev, tmstmp);
        }
        else if (action.equals("uk.co.galnorio.thermalib.dnot")) {
            Log.d(tag, "Device notification");
            // The id defaults to 0, and the payload is null if the byte-array extra is missing.
            clientCallbacks.onDeviceNotificationReceived(dev,
                    intent.getIntExtra("uk.co.galnorio.thermalib.dnotid", 0),
                    intent.getByteArrayExtra("uk.co.galnorio.thermalib.dnotpyld"),
                    tmstmp);
        }
        else if (action.equals("uk.co.galnorio.thermalib.drssi")) {
            Log.v(tag, "Device RSSI update");
            // Integer.MIN_VALUE matches the initial rssi in DeviceBaseImpl and marks an unknown
            // reading. No timestamp is forwarded for this event.
            clientCallbacks.onRssiUpdated(dev,
                  intent.getIntExtra("uk.co.galnorio.thermalib.drssival", Integer.MIN_VALUE));
        }

        else if (action.equals("uk.co.galnorio.thermalib.dbat")) {
            Log.v(tag, "Device Battery update");
            clientCallbacks.onBatteryLevelReceived(dev,
                    intent.getIntExtra("uk.co.galnorio.thermalib.dbatlev", 0),
                    tmstmp);
        }
        else if (action.equals("uk.co.galnorio.thermalib.unxdscn")) {
            Log.d(tag, "Device Unexpected Disconnection");

            String sysmsg = intent.getStringExtra("uk.co.galnorio.thermalib.sysmsg");
            // The reason is null when the extra is absent, and sysmsg is null when no runtime
            // message was supplied.
            ThermaLib.ClientCallbacks.DeviceDisconnectionReason ddr = (ThermaLib.ClientCallbacks.DeviceDisconnectionReason) intent.getSerializableExtra("uk.co.galnorio.thermalib.ddr");

            // Both overloads are called, the short one first, so clients that implement either
            // form are notified.
            clientCallbacks.onUnexpectedDeviceDisconnection(dev, tmstmp);
            clientCallbacks.onUnexpectedDeviceDisconnection(dev, sysmsg, ddr, tmstmp);
        }

        else if (action.equals("uk.co.galnorio.thermalib.dvrqaccmpl")) {
            boolean okay = intent.getBooleanExtra("uk.co.galnorio.thermalib.rqok", false);
            String message = intent.getStringExtra("uk.co.galnorio.thermalib.rqfailmsg");
            if (okay) {
                Log.d(tag, "Device Access Request succeeded");
            }
            else {
                // The log substitutes a placeholder, but the callback still receives the possibly
                // null message.
                Log.d(tag, "Device Access Request failed: " + ((message != null) ? message : "(No reason provided)"));
            }

            clientCallbacks.onDeviceAccessRequestComplete(dev, okay, message);
        }
        else if (action.equals("uk.co.galnorio.thermalib.dvrvaccmpl")) {
            boolean okay = intent.getBooleanExtra("uk.co.galnorio.thermalib.rqok", false);
            String message = intent.getStringExtra("uk.co.galnorio.thermalib.rqfailmsg");
            if (okay) {
                Log.d(tag, "Device Access Revoked succeeded");
            } else {
                Log.d(tag, "Device Access Revoke failed: " + ((message != null) ? message : "(No reason provided)"));
            }

            clientCallbacks.onDeviceRevokeRequestComplete(dev, okay, message);
        }
        else if (action.equals("uk.co.galnorio.thermalib.remotesc")) {
            Log.d(tag, "Remote settings change");
            clientCallbacks.onRemoteSettingsReceived(dev);
        }
        else {
            Log.d(tag, "Unrecognised broadcast ignored: action=" + action);
        }
    }



    /**
     * Scan has completed; reports it through both forms of onScanComplete.
     */
    private void handleScanCompletion(ThermaLib.ScanCompletion completion) {

        // Logs under a fixed "RX" tag rather than this dispatcher's tag.
        Log.d("RX", "Scan Completion received: " + completion.toString());

        // 0 on success, -1 otherwise
        int depResult =
                (completion.result == ThermaLib.ScanResult.SUCCESS)
                ? 0
                : -1;

        clientCallbacks.onScanComplete(depResult, completion.devicesFound);
        // The detailed overload follows the integer form, so each completion produces two
        // callbacks.
        clientCallbacks.onScanComplete(completion.transportType, completion.result, completion.devicesFound, completion.message);
    }
}
