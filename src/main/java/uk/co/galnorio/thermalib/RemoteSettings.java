package uk.co.galnorio.thermalib;

/**
 * Settings a device keeps remotely; see Device.getRemoteSettings().
 */
public interface RemoteSettings
{
}
