package uk.co.galnorio.thermalib;

/**
 * Handler for devices that report protocol version "1.0". It uses the Device Information and
 * Battery services through BaseProtocol and the common behaviour of CommonProtocol.
 */
class ProtocolV10 extends CommonProtocol {

    ProtocolV10(final BleDevice device) {
        super(device);
        initialise();
    }
}
