/*
 * Stand-in for the maker's device finder, which is not to be had. It hands on to SNMP4J: values
 * are asked with SNMP GET (v2c, community "public", UDP port 161), and discovery asks the
 * addresses in the system property devicefinder.address (comma separated, 127.0.0.1 when unset).
 */
package jp.co.brother.adev.devicefinder.lib;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AssignableFromLong;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.net.InetAddress;
import java.util.Vector;

public class DeviceFinder {
    /** The MAC address of a device's first interface, which discovery asks. */
    private static final String MAC_ADDRESS_OID = "1.3.6.1.2.1.2.2.1.6.1";

    /**
     * The value of oid at ip: printable text as it is, other octets as colon hex, numbers in
     * decimal; "" when nothing answers or the OID is empty or wrong.
     */
    public String getMibValue(String ip, String oid) {
        if (ip == null || ip.isEmpty() || oid == null || oid.isEmpty()) {
            return "";
        }
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            snmp.listen();
            CommunityTarget<UdpAddress> target = new CommunityTarget<>();
            target.setCommunity(new OctetString("public"));
            target.setAddress(new UdpAddress(InetAddress.getByName(ip), 161));
            target.setVersion(SnmpConstants.version2c);
            target.setTimeout(500);
            target.setRetries(1);
            PDU pdu = new PDU();
            pdu.setType(PDU.GET);
            pdu.add(new VariableBinding(new OID(oid)));
            ResponseEvent<UdpAddress> event = snmp.send(pdu, target);
            PDU response = event.getResponse();
            if (response == null || response.getErrorStatus() != PDU.noError || response.size() == 0) {
                return "";
            }
            VariableBinding binding = response.get(0);
            Variable value = binding.getVariable();
            if (binding.isException()) {
                return "";
            }
            return value instanceof AssignableFromLong ? String.valueOf(value.toLong()) : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** A DevSet for each device that answers at the discovery addresses. */
    public Vector<DevSet> discoverDevice() {
        Vector<DevSet> devices = new Vector<DevSet>();
        for (String ip : System.getProperty("devicefinder.address", "127.0.0.1").split(",")) {
            String mac = getMibValue(ip.trim(), MAC_ADDRESS_OID);
            if (!mac.isEmpty()) {
                devices.add(new DevSet(ip.trim(), mac));
            }
        }
        return devices;
    }

    /** The devices whose MAC address equals macAddress, case aside. */
    public Vector<DevSet> discoverDeviceMacAddress(String macAddress) {
        Vector<DevSet> devices = new Vector<DevSet>();
        for (DevSet device : discoverDevice()) {
            if (device.getMacAddress().equalsIgnoreCase(macAddress)) {
                devices.add(device);
            }
        }
        return devices;
    }
}
