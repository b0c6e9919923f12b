/*
 * Simulates a firmware update through the DFU interface. updateFirmware starts a background thread
 * that moves one shared Progress object through the update states and posts each change, then
 * completion, to the main thread. Stream validation is handed to DFU.INSTANCE. File validation
 * reports success at once with the version given to the constructor.
 */
package galnorio.co.uk.blefirmwareupdate;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import uk.co.galnorio.dfu.DFU;
import uk.co.galnorio.dfu.DFUProgress;

class TestDFU extends DFU {
    private static final String TAG = "TestDFU";

    /**
     * One Progress instance is reused by every updateFirmware call, and reset at the start of each
     * run.
     */
    private final Progress mProgress = new Progress();
    /**
     * Bound to the main looper, so every callback runs on the UI thread whatever thread made this
     * object.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private final String version;

    TestDFU(String version) {
        this.version = version;
    }

    static class Progress extends DFUProgress {
        private DFUState mDFUState;
        private int mPercentOverallComplete;
        private int mPercentStateComplete;

        @Override
        public DFUState getState() {
            return mDFUState;
        }

        @Override
        public int getPercentStateComplete() {
            return mPercentStateComplete;
        }

        @Override
        public int getPercentOverallComplete() {
            return mPercentOverallComplete;
        }

        /**
         * Returns the progress to its start state so a second update begins from CONNECTING at
         * zero percent.
         */
        private void reset() {
            mDFUState = DFUState.CONNECTING;
            mPercentOverallComplete = 0;
            mPercentStateComplete = 0;
        }
    }

    @Override
    public void updateFirmware(Context context, BluetoothDevice device, URL url, DFUCallbacks callback) {
        try {
            // Only checks that the URL can be opened; a failure is logged and the simulation still
            // runs.
            url.openStream().close();
        } catch (Exception e) {
            Log.e(TAG, "FAILED TO OPEN URL", e);
        }

        // Simulates an update by stepping through the DFU states on a background thread.
        new Thread( () -> {
            try {
                // Resets on the worker thread itself, just before the first post.
                mProgress.reset();
                for (;;) {
                    // The post passes the shared Progress object, not a copy, so the callback
                    // reads the fields as they are when the main thread runs it.
                    mUIHandler.post(() -> callback.onUpdateStateChange(mProgress));
                    // The check comes after posting, so the COMPLETED state is reported once
                    // before the loop ends.
                    if (mProgress.mDFUState == DFUProgress.DFUState.COMPLETED) {
                        break;
                    }
                    Thread.sleep(100L);
                    // Each state lasts 11 ticks (0 to 100 in steps of 10, then a tick to switch).
                    // Overall rises by 2 per tick to 86, and COMPLETED, after about 4.4 seconds,
                    // reports 100.
                    if (mProgress.mPercentStateComplete < 100) {
                        mProgress.mPercentStateComplete += 10;
                    } else {
                        mProgress.mPercentStateComplete = 0;
                        // COMPLETED needs no case because the loop breaks before reaching here in
                        // that state.
                        switch (mProgress.mDFUState) {
                            case CONNECTING: {
                                mProgress.mDFUState = DFUProgress.DFUState.ERASING;
                                break;
                            }
                            case ERASING: {
                                mProgress.mDFUState = DFUProgress.DFUState.UPLOADING;
                                break;
                            }
                            case UPLOADING: {
                                mProgress.mDFUState = DFUProgress.DFUState.REBOOTING;
                                break;
                            }
                            case REBOOTING: {
                                mProgress.mDFUState = DFUProgress.DFUState.COMPLETED;
                                break;
                            }
                        }
                    }
                    mProgress.mPercentOverallComplete = mProgress.mDFUState == DFUProgress.DFUState.COMPLETED ? 100 : mProgress.mPercentOverallComplete + 2;
                }
                // Posted after the final state change on the same handler, so it reaches the UI
                // after the COMPLETED progress report.
                mUIHandler.post(() -> callback.onUpdateCompleted(true, null));
            } catch (Exception e) {
                // An exception here, such as an interrupt during sleep, is only logged and
                // onUpdateCompleted is never posted.
                Log.e(TAG, "Exception", e);
            }
        }).start();
    }

    @Override
    public void parseAndValidateStream(InputStream inputStream, DFUCallbacks callback) {
        // Uses the real implementation, so stream validation really parses the input.
        DFU.INSTANCE.parseAndValidateStream(inputStream, callback);
    }

    @Override
    public void parseAndValidateFile(URL url, DFUCallbacks callback) {
        // Reads nothing from the URL and always reports success with the version passed to the
        // constructor.
        mUIHandler.post(() -> callback.onFileParseComplete(true, version, null));
    }

    @Override
    public void requestDeviceFirmwareVersion(Context context, BluetoothDevice device, DFUCallbacks callback) {
    }
}
