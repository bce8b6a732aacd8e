/*
 * Runs Printer over the USB port by making every UsbDeviceConnection a StandInConnection, whose
 * bulk transfers are piped to a PrinterStandIn conversing on its own thread. Each test calls
 * attach, which registers one USB device with permission in Robolectric's UsbManager and gives the
 * printer a USB PrinterInfo. A connection talks to whatever StandInConnection.printer holds at its
 * first transfer. Tests cover device matching, status and battery, printing compared with FILE
 * port output, copies, closing a connection during a job and refused transfers.
 */
package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.Port;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrintTest.StandInConnection.class)
public class UsbPrintTest {
    /** A connection whose bulk OUT transfers go to the printer stand-in and IN transfers come from it. */
    @Implements(UsbDeviceConnection.class)
    public static class StandInConnection extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates the shadow instances; tests set it before a
         * connection's first transfer.
         */
        static PrinterStandIn printer;
        private PipedOutputStream toPrinter;
        private PipedInputStream fromPrinter;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                // The pipes and the conversation thread are made on a connection's first transfer
                // and reused by every later transfer on it. Both pipe buffers hold 1 << 16 = 65536
                // bytes.
                if (toPrinter == null) {
                    toPrinter = new PipedOutputStream();
                    PipedInputStream in = new PipedInputStream(toPrinter, 1 << 16);
                    fromPrinter = new PipedInputStream(1 << 16);
                    Pipes.Out out = new Pipes.Out(new PipedOutputStream(fromPrinter));
                    Thread conversation = new Thread(() -> {
                        try {
                            printer.converse(new Pipes.In(in), out);
                        } catch (IOException e) {
                            // the connection is gone
                        }
                    });
                    // A daemon thread, so a conversation that never returns doesn't keep the test
                    // JVM running.
                    conversation.setDaemon(true);
                    conversation.start();
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    toPrinter.write(buffer, 0, length);
                    toPrinter.flush();
                    return length;
                }
                long end = System.currentTimeMillis() + timeout;
                // An IN transfer waits in 5 ms steps until length bytes are ready or timeout ms
                // pass, then returns what is there; -1 means nothing arrived, as it does for any
                // pipe error.
                while (fromPrinter.available() < length && System.currentTimeMillis() < end) {
                    Thread.sleep(5);
                }
                int n = Math.min(fromPrinter.available(), length);
                return n == 0 ? -1 : fromPrinter.read(buffer, 0, n);
            } catch (IOException | InterruptedException e) {
                return -1;
            }
        }
    }

    private final Printer printer = new Printer();
    private UsbManager manager;
    private UsbDevice attached;

    @Before
    public void setUp() {
        manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** A device with one interface of a bulk IN and a bulk OUT endpoint. */
    private static UsbDevice device(int vendorId, int productId) {
        // Endpoint 0x81 has its high bit set and so is read as IN, and 0x02 as OUT; bulkTransfer
        // tells them apart by direction.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        // The device name ends in productId & 0xF, so 0x2057 gives /dev/bus/usb/001/007. The
        // parameter types and order must match a UsbDevice constructor exactly, or callConstructor
        // fails.
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/00" + (productId & 0xF)),
                ClassParameter.from(int.class, vendorId), ClassParameter.from(int.class, productId),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "maker"),
                ClassParameter.from(String.class, "printer"), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class,
                        ReflectionHelpers.createNullProxy(android.hardware.usb.IUsbSerialReader.class)),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    /** Attaches the stand-in as the printer of its model's product id. */
    private PrinterStandIn attach(Model model, int productId) {
        StandInConnection.printer = new PrinterStandIn(model, 62, 0);
        // Removing the previous device keeps only one attached, so getUsbDevice can find just the
        // new one.
        if (attached != null) {
            Shadows.shadowOf(manager).removeUsbDevice(attached);
        }
        attached = device(0x4F9, productId);
        // The true grants permission, without which the printer couldn't open the device.
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(attached, true);
        assertEquals(attached, printer.getUsbDevice(manager));
        PrinterInfo info = new PrinterInfo();
        info.printerModel = model;
        info.port = Port.USB;
        printer.setPrinterInfo(info);
        LabelInfo label = new LabelInfo();
        label.labelNameIndex = LabelInfo.QL700.W62.ordinal();
        printer.setLabelInfo(label);
        return StandInConnection.printer;
    }

    @Test
    public void findsOnlyListedPrinter() {
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device(0x1234, 0x2044), true);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device(0x4F9, 0x2099), true);
        // Neither a foreign vendor id with a listed product id, nor the listed vendor with an
        // unlisted product id, counts as a printer.
        assertNull(printer.getUsbDevice(manager));

        PrinterInfo info = new PrinterInfo();
        info.port = Port.USB;
        printer.setPrinterInfo(info);
        assertEquals(ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND, printer.writeBytes(new byte[] {1}).errorCode);
    }

    @Test
    public void getsStatusAndBattery() throws Exception {
        PrinterStandIn ql = attach(Model.QL_720NW, 0x2044);
        PrinterStatus status = printer.getPrinterStatus();
        assertEquals(ErrorCode.ERROR_NONE, status.errorCode);
        assertArrayEquals(ql.status(0, 0), status.statusBytes);

        attach(Model.TD_2120N, 0x2057);
        assertEquals(0x50, printer.getPrinterStatus().batteryLevel);
        attach(Model.MW_260, 0x2024);
        assertEquals(0x50, printer.getPrinterStatus().batteryLevel);

        // a printer that doesn't answer: the read is given up after its 5 seconds and a pass
        attach(Model.QL_720NW, 0x2044);
        // Swapped in after attach, this converse returns at once, so reads find no answer; the
        // 30-second get fails the test rather than let it hang.
        StandInConnection.printer = new PrinterStandIn(Model.QL_720NW, 62, 0) {
            @Override
            public void converse(InputStream in, OutputStream out) {
            }
        };
        assertEquals(ErrorCode.ERROR_COMMUNICATION_ERROR, CompletableFuture.supplyAsync(
                () -> printer.getPrinterStatus()).get(30, TimeUnit.SECONDS).errorCode);
    }

    @Test
    public void printsImageAsFilePortWrites() throws Exception {
        PrinterStandIn ql = attach(Model.QL_720NW, 0x2044);
        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(100, 50, 30, 10, 20, 20)).errorCode);
        assertEquals(1, ql.jobs());

        // jobs() being 1 shows the USB print formed one job; the bytes must equal the FILE port
        // output.
        assertArrayEquals(Raster.filePort(printer, p -> p.printImage(Raster.image(100, 50, 30, 10, 20, 20))), ql.received());
    }

    @Test
    public void sendsQlCopiesOnce() throws Exception {
        PrinterStandIn ql = attach(Model.QL_720NW, 0x2044);
        PrinterInfo info = printer.getPrinterInfo();
        info.numberOfCopies = 2;
        printer.setPrinterInfo(info);
        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(200, 80, 30, 10, 20, 20)).errorCode);

        byte[] file = Raster.filePort(printer, p -> p.printImage(Raster.image(200, 80, 30, 10, 20, 20)));
        assertArrayEquals(file, ql.received());
        // two pages: the lines, a form feed, the same lines again and the last page's end
        int first = Raster.end(file, 233);
        assertEquals(0x0C, file[first]);
        assertEquals(file.length - 1, Raster.end(file, first + 1));
        assertEquals(0x1A, file[file.length - 1]);
    }

    @Test
    public void writeBytesReachesPrinter() throws Exception {
        PrinterStandIn ql = attach(Model.QL_720NW, 0x2044);
        assertEquals(ErrorCode.ERROR_NONE, printer.writeBytes(new byte[] {0x1B, 0x40, 9}).errorCode);
        assertArrayEquals(new byte[] {0x1B, 0x40, 9}, ql.received());

        // the connection closed from another thread while a job runs: the job still ends
        printer.startCommunication();
        // The job and endCommunication race on purpose; the test only needs the job to return
        // within 30 seconds, with any error code.
        CompletableFuture<PrinterStatus> job = CompletableFuture.supplyAsync(() -> printer.writeBytes(new byte[] {4}));
        Thread.sleep(300);
        printer.endCommunication();
        job.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void transferOfPdzIsNotSupported() throws Exception {
        attach(Model.QL_720NW, 0x2044);
        File template = new File(Environment.getExternalStorageDirectory(), "t.pdz");
        // An empty t.pdz is enough; transfer over USB must answer ERROR_FILE_NOT_SUPPORTED.
        assertTrue(template.createNewFile());
        assertEquals(ErrorCode.ERROR_FILE_NOT_SUPPORTED, printer.transfer(template.getPath()).errorCode);
    }
}
