/*
 * Stand-in for the device record of the maker's device finder, which is not to be had: one
 * device that answered the discovery.
 */
package jp.co.brother.adev.devicefinder.lib;

public class DevSet {
    private final String ip;
    private final String macAddress;

    public DevSet(String ip, String macAddress) {
        this.ip = ip;
        this.macAddress = macAddress;
    }

    public String getIp() {
        return ip;
    }

    String getMacAddress() {
        return macAddress;
    }
}
