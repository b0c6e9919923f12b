/*
 * Carries out DFU requests by posting work to one background HandlerThread and delivering results
 * through a handler on the thread that built the object. updateFirmware and both parse methods
 * wrap a stream in a DFUParser on the worker thread. They report outcomes through the callbacks on
 * that handler, and failures to open or parse go through sendError as a failed onUpdateCompleted.
 * requestDeviceFirmwareVersion instead builds a DFUUpload directly on the caller's thread.
 */
package uk.co.galnorio.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

/**
 * Implementation behind DFU.INSTANCE.
 */
class DFUImpl extends DFU {
    /**
     * Runs all posted requests one at a time in order, on the worker thread.
     */
    private Handler mHandler;
    private Handler mUIHandler;

    DFUImpl() {
	// start worker thread which will do all the requests
	HandlerThread handlerThread = new HandlerThread("DFUHandlerThread");
	handlerThread.start();
	mHandler = new Handler(handlerThread.getLooper());
	// Takes the looper of the constructing thread; for INSTANCE this is whichever thread first
	// loads the DFU class.
	mUIHandler = new Handler(Looper.myLooper());
    }

    @Override
    public void updateFirmware(Context context,
			       BluetoothDevice device,
			       URL dfuFile,
			       DFUCallbacks callback) {
	mHandler.post(new Runnable() {
	    @Override
	    public void run() {
		try {
		    InputStream inputStream = dfuFile.openStream();
		    // The parser is given the result handler so it can post its own callbacks there.
		    DFUParser parser = new DFUParser(inputStream, mUIHandler);
		    parser.setCallback(callback);
		    // No reference is kept; the upload is driven by the parser, callback and handler it is
		    // given.
		    new DFUUpload(context, device, parser, callback, mUIHandler);
		} catch (Exception exception) {
		    exception.printStackTrace();
		    // Reports failure through onUpdateCompleted, not onFileParseComplete.
		    sendError("Error with opening file", callback);
		}
	    }
	});
    }

    @Override
    public void requestDeviceFirmwareVersion(Context context, BluetoothDevice device, DFUCallbacks callback) {
	// Unlike the other methods, this is not posted to the worker thread.
	new DFUUpload(context, device, callback, mUIHandler);
    }

    /**
     * Parse the input file to ensure it is a valid upload file and get version.
     * @param dfuFile   URL to the DFU file
     * @param callback  Callback for update status and completion
     */
    @Override
    public void parseAndValidateFile(final URL dfuFile, final DFUCallbacks callback) {
	mHandler.post(new Runnable() {
	    @Override
	    public void run() {
		try {
		    InputStream inputStream = dfuFile.openStream();
		    DFUParser parser = new DFUParser(inputStream, mUIHandler);
		    // Parses synchronously on the worker; a null version afterwards counts as a parse
		    // failure.
		    parser.parseXML();
		    mUIHandler.post(new Runnable() {
			@Override
			public void run() {
			    if(parser.getVersion() != null){
				callback.onFileParseComplete(true, parser.getVersion(), null);
			    }
			    else{
				callback.onFileParseComplete(false, null, "Error with parsing file.");
			    }
			}
		    });

		} catch (Exception exception) {
		    // An exception from opening or parsing is reported as onUpdateCompleted(false), so
		    // onFileParseComplete is not called in this case.
		    exception.printStackTrace();
		    sendError("Error with opening file", callback);
		}
	    }
	});
    }

    /**
     * Works like parseAndValidateFile() except we are given an InputStream directly rather
     * than being given a download URL. So can be used for local firmware files.
     */
    @Override
    public void parseAndValidateStream(final InputStream inputStream, final DFUCallbacks callback) {
	mHandler.post(new Runnable() {
	    @Override
	    public void run() {
		try {
		    DFUParser parser = new DFUParser(inputStream, mUIHandler);
		    parser.parseXML();
		    mUIHandler.post(new Runnable() {
			@Override
			public void run() {
			    if(parser.getVersion() != null){
				callback.onFileParseComplete(true, parser.getVersion(), null);
			    }
			    else{
				// Unlike parseAndValidateFile, a parse failure here fires both onUpdateCompleted
				// and onFileParseComplete.
				callback.onUpdateCompleted(false, "Error with parsing file.");
				callback.onFileParseComplete(false, null, "Error with parsing file.");
			    }
			}
		    });

		} catch (Exception exception) {
		    exception.printStackTrace();
		    sendError("Error with opening file", callback);
		} finally {
		    // The caller hands over the stream; it is closed here after parsing, whether or not
		    // parsing succeeded.
		    closeQuietly(inputStream);
		}
	    }
	});
    }

    private void closeQuietly(InputStream inputStream) {
	try {
	    // A null stream throws here and is swallowed by the catch, like any close error.
	    inputStream.close();
	} catch (Exception e) {}
    }
    
    private void sendError(final String msg, final DFUCallbacks callbacks) {
	// With no callbacks, the error is dropped and nothing is posted.
	if (callbacks != null) {
	    mUIHandler.post(new Runnable() {
		@Override
		public void run() {
		    callbacks.onUpdateCompleted(false, msg);
		}
	    });
	}
    }
}
