/*
 * Wraps one Intent reference, set when constructed and reassignable later.
 */
package uk.co.galnorio.thermalib;

import android.content.Intent;

class IntentHolder {

    Intent intent;

    IntentHolder(final Intent action) {
        intent = action;
    }
}
