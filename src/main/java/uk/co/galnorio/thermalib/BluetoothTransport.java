/*
 * Declares a TransportAdapter subclass whose static factory runs while holding the class lock and
 * whose constructor passes empty arguments to its superclass.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;

class BluetoothTransport extends TransportAdapter {

    static BluetoothTransport create(final Context context, final TransportAdapter.Delegate delegate) {
        synchronized (BluetoothTransport.class) {
            return null;
        }
    }

    protected BluetoothTransport() {
        super(null, 0, null, null);
    }
}
