package uk.co.galnorio.thermalib;

/**
 * Handler for devices that report protocol version "1.1". It uses the Device Information and
 * Battery services through BaseProtocol and the common behaviour of CommonProtocol.
 */
class ProtocolV11 extends CommonProtocol {

    ProtocolV11(final BleDevice device) {
        super(device);
        initialise();
    }
}
