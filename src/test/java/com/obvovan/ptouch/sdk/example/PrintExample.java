/*
 * Builds a Printer from system properties and prints one file with it, as a JUnit test under
 * Robolectric so that an application Context, the Bluetooth adapter and the USB manager can be
 * had. The printer info, the optional label, Bluetooth, USB and the save path are all set before
 * the single print call, whose error code is only written out and never asserted.
 */
package com.obvovan.ptouch.sdk.example;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.obvovan.ptouch.sdk.LabelInfo;
import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app writes to print a file: an image, a PDF page or a print-data file. Run under
 * Robolectric, with its arguments as system properties (see the README):
 * model, port, file, page (of a PDF), label (a QL label such as W62), address (IP or MAC address),
 * folder (where the FILE port saves).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    @Test
    public void print() {
        Printer printer = new Printer();
        PrinterInfo info = new PrinterInfo();
        info.printerModel = PrinterInfo.Model.valueOf(System.getProperty("model", "QL_720NW"));
        info.port = PrinterInfo.Port.valueOf(System.getProperty("port", "FILE"));
        String address = System.getProperty("address", "");
        // An address with a colon is taken as a MAC address, and anything else, the empty default
        // included, as an IP address.
        if (address.contains(":")) {
            info.macAddress = address;
        } else {
            info.ipAddress = address;
        }
        printer.setPrinterInfo(info);
        if (System.getProperty("label") != null) {
            LabelInfo label = new LabelInfo();
            // valueOf throws IllegalArgumentException for a name that isn't a QL700 constant; the
            // stored index is that constant's position in QL700.
            label.labelNameIndex = LabelInfo.QL700.valueOf(System.getProperty("label")).ordinal();
            printer.setLabelInfo(label);
        }
        Context context = RuntimeEnvironment.getApplication();
        printer.setBluetooth(BluetoothAdapter.getDefaultAdapter());
        printer.getUsbDevice((UsbManager) context.getSystemService(Context.USB_SERVICE));
        printer.setSavePath(System.getProperty("folder", "."), "print.prn");

        String file = System.getProperty("file");
        // The file property has no default, so it must be set. The extension test ignores case, so
        // report.PDF also goes to printPDF, with page 1 unless page is given.
        PrinterStatus status = file.toLowerCase().endsWith(".pdf")
                ? printer.printPDF(file, Integer.parseInt(System.getProperty("page", "1")))
                : printer.printFile(file);
        System.out.println("errorCode=" + status.errorCode);
    }
}
