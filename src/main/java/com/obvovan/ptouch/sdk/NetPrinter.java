/*
 * Plain record of one network printer: its model, IP and MAC addresses, serial, node name and
 * location.
 */
package com.obvovan.ptouch.sdk;

/**
 * A printer found on the network by Printer.getNetPrinters.
 */
public class NetPrinter {
    public String modelName;
    public String ipAddress;
    public String macAddress;
    public String serNo;
    public String nodeName;
    public String location;
}
