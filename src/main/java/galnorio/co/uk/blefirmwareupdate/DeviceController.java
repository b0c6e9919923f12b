package galnorio.co.uk.blefirmwareupdate;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import uk.co.galnorio.thermalib.BluetoothLEDevice;
import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * Singleton that keeps one DeviceInfo per discovered device and passes ThermaLib events to the
 * current UIController. Every UI call is skipped while no controller is set.
 */
class DeviceController {
	
	private static final DeviceController INSTANCE = new DeviceController();

	private Object mThermaLibCallbackHandle;

	private final List<DeviceInfo> mDeviceInfoList = new ArrayList<>();

	private UIController mUiController;

	private static final String TAG = "DeviceController";

	private String[] nameScanTerms;

	private FirebaseAnalytics mFirebaseAnalytics = null;

	private
	DeviceController() {}

	static
	DeviceController instance() {
		return INSTANCE;
	}

	/**
	 * Matches by object identity, not equals. Returns null when the device has no entry.
	 */
	DeviceInfo deviceInfoForDevice(
			Device d) {
		for (DeviceInfo s : mDeviceInfoList) {
			if (s.device == d) {
				return s;
			}
		}
		return null;
	}

	boolean isAnyChecking() {
		return anyDeviceInState(CheckState.Checking);
	}

	boolean isAnyUpdating() {
		return anyDeviceInState(CheckState.Updating);
	}

	boolean isBusy() {
		return isAnyChecking() || isAnyUpdating();
	}

	private
	boolean anyDeviceInState(
			CheckState state) {
		boolean anyInState = false;
		for (DeviceInfo s : mDeviceInfoList) {
			if (s.getCheckState() == state) {
				anyInState = true;
				break;
			}
		}
		// Logged at verbose level on every call, including each isBusy check.
		Log.v(TAG, String.format("anyDeviceInState(%s) returns %s", state.name(), anyInState ? "true" : "false"));
		return anyInState;
	}

	void logOurDevices() {
		Log.d(TAG, "DEVICE INFO");
		for (DeviceInfo info : mDeviceInfoList) {
			Log.d(TAG, String.format("Device Info: name=%s - %s - state=%s", info.device.getDeviceName(), info.getCheckState().name(), info.device.getConnectionState()));
		}
	}

	void remove(
			DeviceInfo di) {
		mDeviceInfoList.remove(di);
	}

	/**
	 * Capture the information we want from the device
	 * @param d the device to capture the information from 
	 */
	void captureInfo(
			Device d) {
		// An existing entry is reused so its check state is kept. Only an unknown device gets a
		// new entry.
		DeviceInfo entry = deviceInfoForDevice(d);
		if (entry == null) {
			entry = new DeviceInfo(d, mFirebaseAnalytics);
			mDeviceInfoList.add(entry);
		}
		entry.captureInfo();
	}

	void setAnalytics(
		FirebaseAnalytics analytics) {
		mFirebaseAnalytics = analytics;
	}

	/**
	 * @return the main list of device information
	 */
	List<DeviceInfo> getDeviceInfoList() {
		// Returns the list itself, not a copy, so changes made by callers alter the controller's
		// state.
		return mDeviceInfoList;
	}

	/**
	* @param d the device to test the name of
	* @return true if this should be the name of one of our devices
	*/
	boolean nameCheck(
			Device d) {
		// Only Bluetooth LE devices can match, using a case-insensitive substring test.
		// nameScanTerms is set in setThermaLibCallbacks, which must run before this.
		if (d instanceof BluetoothLEDevice) {
			String name = d.getDeviceName().toLowerCase();
			for (String s : nameScanTerms) {
				if (name.contains(s.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

	void setThermaLibCallbacks(
			Context context) {
		// Name fragments that identify our devices, taken from the app's resources
		nameScanTerms = context.getResources().getStringArray(R.array.name_scan_terms);

		ThermaLib thermaLib = ThermaLib.instance(context);

		mThermaLibCallbackHandle = thermaLib.registerCallbacks(new ThermaLib.ClientCallbacksBase() {
			
			/**
			 * Called when a device is discovered. Devices whose names match the scan terms get a fresh entry in the list.
			 * @param device The device discovered.
			 * @param collectionId The ID of the list of devices.
			 */
			@Override
			public
			void onNewDevice(Device device, long collectionId) {
				Log.d(TAG, "Device discovered: " + device.getDeviceName() + ":" + device.getIdentifier());
				// A rediscovered device replaces its old entry, so any earlier check state is
				// discarded.
				if (nameCheck(device)) {
					DeviceInfo info = deviceInfoForDevice(device);
					if (info != null) {
						remove(info);
					}
					info = new DeviceInfo(device, mFirebaseAnalytics);
					mDeviceInfoList.add(info);

					// Disallowed devices stay in the list as Barred rather than being left out.
					if (!Util.isAllowedDevice(device)) {
						info.setCheckState(CheckState.Barred);
					} else {
						info.setCheckState(CheckState.Unchecked);
					}
					updateUI();
				}
			}
			/**
			 * Called when a scan completes
			 * @param numDevices number of devices found by the scan
			 */
			@Override
			public
			void onScanComplete(int scanCode, ThermaLib.ScanResult scanResult, int numDevices, String message) {
				reportScanComplete();
				updateUI();
				Log.d(TAG, String.format("Scan complete: %d ETI Bluetooth LE devices found", numDevices));
			}

			/**
			 * Called when a device has become ready. Its information is captured and it is then disconnected.
			 * @param device The device newly ready.
			 * @param collectionId The ID of the list of devices.
			 */
			@Override
			public
			void onDeviceReady(Device device, long collectionId) {
				Log.d(TAG, String.format("Device became ready: %s", device.getDeviceName()));

				DeviceInfo info = deviceInfoForDevice(device);
				if (info != null) {
					captureInfo(device);
				} else {
					Log.d(TAG, "Not targeted device type: " + device.getDeviceName());
				}

				// The device is disconnected after every ready event, and the stay-awake request
				// is then released.
				Util.disconnectDevice(device);

				updateUI();

				setStayAwake(false);
			}
			
			/**
			 * Called when a device changes its connection state.
			 * 
			 * @param device the device
			 * @param state the device's new connection state
			 * @param collectionId The ID of the list of devices.
			 */
			@Override
			public
			void onDeviceConnectionStateChanged(Device device, Device.ConnectionState state, long collectionId) {
				Log.d(TAG, String.format("Device %s: state -> %s", device.getDeviceName(), state.toString()));

				// Any state other than CONNECTING means the attempt has settled, so the pending
				// timeout is cancelled.
				if (state != Device.ConnectionState.CONNECTING) {
					DeviceInfo info = deviceInfoForDevice(device);
					if (info != null) {
						info.cancelTimeout();
					}
				}
			}

			/**
			 * Called when a device disconnects unexpectedly.
			 * @param device The device that disconnected.
			 * @param reason The reason description.
			 * @param disconnectionReason The reason the device was disconnected (may be null).
			 * @param collectionId The ID of the list of devices.
			 */
			@Override
			public
			void onUnexpectedDeviceDisconnection(Device device, String reason, ThermaLib.ClientCallbacks.DeviceDisconnectionReason disconnectionReason, long collectionId) {
				Log.e(TAG, "Unexpected disconnection: " + device.getDeviceName() + ": " + (disconnectionReason == null ? "unknown reason" : disconnectionReason.getDefaultMessage()));
				DeviceInfo info = deviceInfoForDevice(device);
				// Only a disconnection during a check is reported to the UI. In any other state it
				// is just logged.
				if (info != null && info.getCheckState() == CheckState.Checking) {
					reportCommunicationIssue(device, "Unexpected device disconnection");
				}
			}
		}, TAG);
	}

	void setUiController(
			UIController uiController) {
		mUiController = uiController;

		// Callbacks are registered once, on the first non-null controller, and later controllers
		// only replace the UI target. The controller must be a Context because ThermaLib and the
		// name terms are obtained from it.
		if (mThermaLibCallbackHandle == null && mUiController != null) {
			if (mUiController instanceof Context) {
				setThermaLibCallbacks((Context) mUiController);
			} else {
				throw new InternalError("DeviceController setUIController called with a parameter that is not a Context: class is " + mUiController.getClass().getCanonicalName());
			}
		}
	}

	private
	void updateUI() {
		if (mUiController != null) {
			mUiController.updateUI();
		}
	}

	private
	void reportCommunicationIssue(
		Device device,
		String s) {
		if (mUiController != null) {
			mUiController.reportCommunicationIssue(device, s);
		}
	}

	private
	void reportScanComplete() {
		if (mUiController != null) {
			mUiController.reportScanComplete();
		}
	}

	private
	void setStayAwake(
		boolean stayAwake) {
		if (mUiController != null) {
			mUiController.setStayAwake(stayAwake);
		}
	}
}
