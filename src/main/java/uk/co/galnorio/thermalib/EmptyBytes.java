/*
 * Holds one shared zero-length byte array for code needing an empty value.
 */
package uk.co.galnorio.thermalib;

class EmptyBytes {

    static final byte[] EMPTY = new byte[0];
}
