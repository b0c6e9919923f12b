/*
 * Runs a Bluetooth LE firmware update, or only a firmware-version read, for one device. Every step
 * is chained through GATT callbacks and handler posts. The constructors connect at once. The
 * update path finds the private service, enables notifications on its command characteristic,
 * reads the model string, requests device info, then builds packets and sends erase and then data
 * packets, each one only after the device acknowledges the previous one. A Watchdog timer guards
 * each wait, resending or ending the run on timeout, and every state or progress change is posted
 * to the callbacks through one shared DFUProgress.
 */
package uk.co.galnorio.dfu;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

import uk.co.galnorio.dfu.DFUProgress.DFUState;

class DFUUpload {
    public static final String DEBUG_TAG = "DEBUG";

    private BluetoothDevice mDevice;
    private DFU.DFUCallbacks mCallbacks;
    private Handler mBLEHandler;
    private Handler mUIHandler;
    private Context mContext;
    private DFUProgress mProgress;
    private DFUParser mParser;
    private BluetoothGatt mGatt;
    private BluetoothGattService mPrivateService;
    private DFUPackets mPackets;
    /**
     * Consecutive watchdog resends for the current packet; handleDFU resets it on every
     * acknowledgement, so MAX_DATA_RETRIES limits resends per packet, not per upload.
     */
    private int mRetries = 0;
    /**
     * Reconnection attempts made after a disconnect while still CONNECTING; cleared once a
     * connection succeeds.
     */
    private int mConnectionRetries = 0;
    /**
     * Total watchdog resends over this object's life; never reset and only used for logging.
     */
    private int mWatchdogTimeouts = 0;

    /**
     * Built during field initialisation, so the Watchdog's Handler binds to the looper of the
     * thread running the constructor.
     */
    private Watchdog mWatchdog = new Watchdog();

    private final String TAG = "DFUUpload";
    /**
     * Timeouts and delays in milliseconds; InterBlockDelay is the pause between an acknowledgement
     * and sending the next packet.
     */
    private static final int UploadPacketTimeout = 500;
    private static final int ErasePacketTimeout = 500;
    private static final int GattCommandGap = 500;
    private static final int ConnectionTimeout = 15 * 1000;
    private static final int InterBlockDelay = 10;

    /**
     * Ten resends per packet; two connection retries allow up to three connectGatt attempts in
     * total.
     */
    private static final int MAX_DATA_RETRIES = 10;
    private static final int MAX_CONNECTION_RETRIES = 2;


    // alternate constructor, used to get the device firmware version
	DFUUpload(Context context, BluetoothDevice device, DFU.DFUCallbacks callbacks, Handler mainHandler){
		// Both handlers are one Handler on the caller's looper, so posted BLE steps and listener
		// callbacks run in order on that thread, not on the thread that delivers GATT callbacks.
		mBLEHandler = new Handler(mainHandler.getLooper());
        mUIHandler = mBLEHandler;
		mDevice = device;
		mContext = context;
        mCallbacks = callbacks;
        mProgress = new DFUProgress();
        // false selects gattGetInfoCallback, which only reads and reports the version.
        connectToDevice(false);
	}


	/**
	 * Full update; the parser supplies the image used by packet generation and by the reboot
	 * command.
	 */
	DFUUpload(Context context, BluetoothDevice device, DFUParser parser, DFU.DFUCallbacks callbacks, Handler mainHandler){
        mBLEHandler = new Handler(mainHandler.getLooper());
        mUIHandler = mBLEHandler;
		mDevice = device;
		mParser = parser;
        mCallbacks = callbacks;
        mProgress = new DFUProgress();

        mContext = context;
        connectToDevice(true);
	}


	/**
	 * A connect starts service discovery. Any other state while still CONNECTING reconnects after
	 * 200 ms, at most twice; after that nothing reconnects and the Connect watchdog ends the run.
	 * Disconnects in any other state are only logged.
	 */
	private void connectionStateChanged(BluetoothGatt gatt, int status, int newState, final boolean loadFlag){
		Log.d(TAG, String.format("Uploading: Connection State Change. status = %d, newState = %s", status, newState));
		if (newState == BluetoothProfile.STATE_CONNECTED){
            mConnectionRetries = 0;
			gatt.discoverServices();
		} else if (mProgress.getState() == DFUState.CONNECTING) {
            if (mConnectionRetries < MAX_CONNECTION_RETRIES) {
                ++mConnectionRetries;
                mUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectToDevice(loadFlag);
                    }
                }, 200);
            }
		}
	}


    /**
     * The INFO reply clears this 20 s watchdog. The state is still CONNECTING here, so a missing
     * reply ends the run with the connect-timeout message.
     */
    private void getInfo() {
        mPackets.sendGetInfo();
        mWatchdog.set("getInfo", 20000);
    }


    /**
     * Clears the old watchdog and closes any previous GATT so a retry does not leave two
     * connections open. Each attempt rearms the Connect watchdog, giving every attempt the full
     * ConnectionTimeout.
     */
    private void connectToDevice(boolean loadFlag){
        mWatchdog.clear();
        if (mDevice != null){
            setState(DFUState.CONNECTING);
            if (mGatt != null){
                mGatt.close();
            }
            mGatt = mDevice.connectGatt(mContext, false, (loadFlag) ? gattCallback : gattGetInfoCallback);
            mWatchdog.set("Connect", ConnectionTimeout);
        }
    }


	/**
	 * Callbacks for the full update; each one posts its follow-up work to mBLEHandler rather than
	 * doing it on the callback thread.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			connectionStateChanged(gatt, status, newState, true);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Enabling notifications takes two steps: the local setCharacteristicNotification
            // call, then writing the command characteristic's first descriptor GattCommandGap
            // later, so the two GATT operations are spaced apart.
            for (BluetoothGattService svc : gatt.getServices()) {
                if (svc.getUuid().toString().equals("45544942-4c55-4554-4845-524db87ad700")) {
                    mPrivateService = svc;
                    mGatt.setCharacteristicNotification(mPrivateService.getCharacteristic(DFUPackets.SERVICE_COMMAND), true);
                    mBLEHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothGattDescriptor descriptor = mPrivateService.getCharacteristic(DFUPackets.SERVICE_COMMAND).getDescriptors().get(0);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mGatt.writeDescriptor(descriptor);
                        }
                    }, GattCommandGap);
                }
            }

            // Reads the model characteristic one second after discovery, after the 500 ms
            // descriptor write; its result continues the chain in onCharacteristicRead.
            mBLEHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = mGatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
                    mGatt.readCharacteristic(service.getCharacteristic(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")));
                }
            }, 1000);
		}


		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// Only command-characteristic notifications drive the protocol, and they are ignored
			// until onCharacteristicRead has created mPackets.
			if (characteristic.getUuid().equals(DFUPackets.SERVICE_COMMAND)) {

				Log.v(TAG, "serviceCommandReceived: " + Arrays.toString(characteristic.getValue()));
                if (mPackets == null) return;

                int packetID = mPackets.getPacketID(characteristic);
                switch (packetID) {
					// Byte 2 of this packet is the final result: 1 reports a CRC failure, 0
					// reports success, and any other value reports nothing. The connection is
					// closed and the state set to COMPLETED in every case.
					case DFUPackets.PACKET_ID_ERROR:
						// completion result: value[2] holds the status
                        if (characteristic.getValue()[2] == 1) { // got error
                            mBLEHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyCompleted(false, "DFU CRC Error");
                                }
                            });
                        } else if (characteristic.getValue()[2] == 0) {
                            mBLEHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyCompleted(true, null);
                                }
                            });
                        }

                        cleanUp();
                        setState(DFUState.COMPLETED);
						break;
					// The previous packet was acknowledged, so the next erase or data packet is
					// sent after InterBlockDelay.
					case DFUPackets.PACKET_ID_DFU:
                        // previous packet acknowledged: continue erasing/uploading
                        mBLEHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleDFU();
                            }
                        }, InterBlockDelay);
						break;
					// Reports the device version, clears the getInfo watchdog, then builds the
					// upload packets on the BLE handler.
					case DFUPackets.PACKET_ID_INFO:
                        mUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallbacks != null) mCallbacks.onDeviceVersionReceived(mPackets.getDeviceVersion());
                            }
                        });

                        mWatchdog.clear();
                        mBLEHandler.post(generatePacketsRunnable);
						break;
					default:
						Log.e(TAG, "INVALID PACKET ID: " + packetID);
						break;
				}
			} else {
                Log.e(TAG, "Non-SERVICE_COMMAND characteristic update: characteristic " + characteristic.getUuid().toString() + ", value " + Arrays.toString(characteristic.getValue()));
            }
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
			// mPackets is created only here, bound to the current GATT and private service, so
			// command notifications before the model read are dropped.
			if (characteristic.getUuid().toString().equals("00002a24-0000-1000-8000-00805f9b34fb")){
                mPackets = new DFUPackets(mGatt, mPrivateService);
                mPackets.setDeviceModel(characteristic.getStringValue(0));
				mBLEHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getInfo();
                    }
                }, GattCommandGap);
			}
		}
	};

    /**
     * Callbacks for the version-only path: connect, discover, read one characteristic, report it,
     * close.
     */
    private final BluetoothGattCallback gattGetInfoCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            connectionStateChanged(gatt, status, newState, false);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = mGatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            mGatt.readCharacteristic(service.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")));
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            // After a one-second delay, reports the value with a "0" prefix as the version, then
            // success. COMPLETED is set only when callbacks exist, but the connection is always
            // closed.
            if (characteristic.getUuid().toString().equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                mUIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallbacks != null) {
                            mCallbacks.onDeviceVersionReceived("0" + characteristic.getStringValue(0));
                            mCallbacks.onUpdateCompleted(true, null);
                            setState(DFUState.COMPLETED);
                        }
                        cleanUp();
                    }
                }, 1000);

            }
        }
    };

    /**
     * Closes the connection and drops the reference, so the next connectToDevice opens a fresh
     * one.
     */
    private void cleanUp(){
        mGatt.close();
        mGatt = null;
    }

    /**
     * Logs only every tenth resend, for example at counts 10 and 20.
     */
    private void incrementWatchdogTimeoutCount() {
        if (++mWatchdogTimeouts % 10 == 0) {
            Log.d(TAG, "WATCHDOG TIMEOUT COUNT: " + mWatchdogTimeouts);
        }
    }

    /**
     * Holds one pending timer: set clears any earlier one first. It records tag, start time and
     * delay so the runnable can detect an early firing and resume the same wait.
     */
    private class Watchdog {
        static final String LOGTAG = "WATCHDOG";

        String wdTag = null;
        long setAtMillis = 0;
        long delayMillis = 0;
        final Handler handler = new Handler(Looper.myLooper());

        void set(String tag, long delay) {
            clear();
            wdTag = tag;
            setAtMillis = System.currentTimeMillis();
            delayMillis = delay;
            wdLogV("Watchdog for tag " + tag + " set at " + setAtMillis + " with delay " + delayMillis);
            handler.postDelayed(runnable, delayMillis);
        }

        /**
         * Removes the pending runnable and zeroes the timing fields; set always calls this first.
         */
        synchronized void clear() {
            handler.removeCallbacks(runnable);
            setAtMillis = delayMillis = 0;
        }

        private final Runnable runnable = new Runnable() {

          @Override
          public void run() {
              DFUState state = mProgress.getState();
              long elapsed = System.currentTimeMillis() - setAtMillis;
              wdLogD("Timer expired in state " + state.name() + ", tag = " + wdTag + " after " + elapsed + " msec");
              // Handler timing can fire early. With a 500 ms delay and 480 ms elapsed, the timer
              // is re-armed for the remaining 20 ms under the same tag.
              if (elapsed < delayMillis) {
                  long remain = delayMillis - elapsed;
                  wdLogD("Timer expired early: rescheduling with delay " + remain);
                  set(wdTag, remain);
                  return;
              } else {

                  switch (mProgress.getState()) {
                      // Connecting, or waiting for the INFO reply, took too long: close the
                      // connection, report failure and finish.
                      case CONNECTING:
                          wdLogE("Timer with tag " + wdTag + " expired while connecting");
                          cleanUp();
                          handler.post(new Runnable() {
                              @Override
                              public void run() {
                                  notifyCompleted(false, "Device took too long to connect");
                              }
                          });
                          setState(DFUState.COMPLETED);
                          break;

                      // The packet went unacknowledged: resend it and wait the same delay again.
                      // With a 500 ms delay and 10 retries, a silent device fails 5.5 s after the
                      // last acknowledgement (500 plus 10 × 500).
                      case UPLOADING:
                      case ERASING:
                          if (mRetries < MAX_DATA_RETRIES) {
                              wdLogD(": Retrying in state " + state.name() + ", tag = " + wdTag);
                              mPackets.retry();
                              ++mRetries;
                              incrementWatchdogTimeoutCount();
                              set(wdTag, delayMillis);
                          } else {
                              wdLogE("No retries left for tag: " + wdTag + " : cleaning up");
                              cleanUp();
                              notifyCompleted(false, "Device took too long to communicate");
                              setState(DFUState.COMPLETED);
                          }
                          break;

                      // Other states, such as REBOOTING or COMPLETED, are only logged and the
                      // timer is not re-armed.
                      default:
                          wdLogE("Timeout with tag " + wdTag + " expired in unexpected state: " + mProgress.getState().name());
                  }
              }
          }
        };

        /**
         * Each log line is prefixed with the device name, so runs on several devices can be told
         * apart.
         */
        void wdLogE(String message) {
            Log.e(LOGTAG, "[" + mDevice.getName() + "] " + message);
        }

        void wdLogD(String message) {
            Log.d(LOGTAG, "[" + mDevice.getName() + "] " + message);
        }

        void wdLogV(String message) {
            Log.v(LOGTAG, "[" + mDevice.getName() + "] " + message);
        }
    } // Watchdog


  /**
   * generate builds the packets from the parser. True starts erasing; false closes the connection
   * and finishes without a completion callback from here.
   */
  private Runnable generatePacketsRunnable = new Runnable() {
    @Override
    public void run() {
        if (mPackets.generate(mParser, mCallbacks, mUIHandler)) {
            startErasing();
        } else {
            cleanUp();
            setState(DFUState.COMPLETED);
        }
    }
  };

	/**
	 * Sends only the first erase packet; handleDFU sends each later one when the previous one is
	 * acknowledged.
	 */
	private void startErasing(){
		setState(DFUState.ERASING);
		mPackets.sendErase();
		mWatchdog.set("ErasePacketTimeout", ErasePacketTimeout);
	}


	private void handleDFU(){
        // This function is called upon getting the acknowledgement for a sent packet.
        // A failure to receive acknowledgement will cause a timeout, which is handled by the watchdog.

		if (mProgress.getState() == DFUState.ERASING){
            // sendErase returns true once erasing is finished. The state then becomes UPLOADING,
            // and because the next check reads the new state, the first data packet goes out in
            // the same call.
            if (mPackets.sendErase()) {
                setState(DFUState.UPLOADING);
            } else {
                setStateProgress(mPackets.getEraseProgress());
                mRetries = 0;
                mWatchdog.set("ErasePacketTimeout", ErasePacketTimeout);
            }
        }

		if (mProgress.getState() == DFUState.UPLOADING){
            // sendData returns true after the last data packet. The reboot command is then sent
            // with no watchdog; the end of the run comes as the result packet in
            // onCharacteristicChanged.
            if (mPackets.sendData()) {
                setState(DFUState.REBOOTING);
                mPackets.rebootDevice(mParser);
            } else {
                setStateProgress(mPackets.getUploadProgress());
                // An acknowledgement arrived, so the retry budget starts again for the next
                // packet.
                mRetries = 0;
                mWatchdog.set("UploadPacketTimeout", UploadPacketTimeout);
            }
		}
	}


	private void setState(final DFUState state){
		// The state is always recorded; the listener is told only when callbacks are set.
		mProgress.setState(state);
		if (mCallbacks != null){
			if (mProgress != null){
				// The posted runnable passes the shared mProgress, so the listener sees its value
				// at run time.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallbacks != null) mCallbacks.onUpdateStateChange(mProgress);
                    }
                });
			}
		}
	}


	/**
	 * Maps the state's percentage onto the overall bar: erasing covers 0–50 and uploading 50–100.
	 * Uploading at 40% gives 50 + 40×50/100 = 70. Nothing is updated when no callbacks are set.
	 */
	private void setStateProgress(final int percent){
		if (mCallbacks != null){
			if (mProgress != null){
				if (mProgress.getState() == DFUState.ERASING){
                    mProgress.setPercentOverallComplete((int) map(percent, 0, 100, 0, 50));
				} else if (mProgress.getState() == DFUState.UPLOADING){
					mProgress.setPercentOverallComplete(50 + (int) map(percent, 0, 100, 0, 50));
				}

                mProgress.setPercentStateComplete(percent);
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallbacks != null) mCallbacks.onUpdateStateChange(mProgress);
                    }
                });
			}
		}
	}


	/**
	 * Integer linear rescale that truncates: map(33, 0, 100, 0, 50) = 1650/100 = 16.
	 */
	private long map(long x, long in_min, long in_max, long out_min, long out_max){
	      return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
	}


    /**
     * Posts to the UI handler and checks mCallbacks when it runs, so a listener removed in the
     * meantime is not called.
     */
    private void notifyCompleted(final boolean success, final String message) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallbacks != null) mCallbacks.onUpdateCompleted(success, message);
            }
        });
    }
}
