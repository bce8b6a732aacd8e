/*
 * Runs Printer over the NET port against a PrinterStandIn that listens on loopback. Every test
 * calls start first, which makes a fresh PrinterStandIn and then points the printer's settings at
 * it; tearDown closes it after each test. The tests check status, battery, printing, paper-out
 * retries, finding a printer by MAC, discovery, shared connections, cancelling, template printing
 * and refused transfers. Several tests compare what the PrinterStandIn received with what the FILE
 * port writes for the same job, so the network path must send exactly the bytes a file would hold.
 */
package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.Port;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import standin.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetPrintTest {
    private static final String MAC = "00:80:77:31:01:07";
    private final Printer printer = new Printer();
    private PrinterStandIn standIn;

    @After
    public void tearDown() throws Exception {
        standIn.close();
    }

    /**
     * The PrinterStandIn listens before the printer gets a NET PrinterInfo with the given address
     * pair and the W62 label; the address tests vary only ip and mac.
     */
    private void start(Model model, String ip, String mac) throws Exception {
        standIn = new PrinterStandIn(model, 62, 0);
        standIn.listen();
        PrinterInfo info = new PrinterInfo();
        info.printerModel = model;
        info.port = Port.NET;
        info.ipAddress = ip;
        info.macAddress = mac;
        printer.setPrinterInfo(info);
        LabelInfo label = new LabelInfo();
        label.labelNameIndex = LabelInfo.QL700.W62.ordinal();
        printer.setLabelInfo(label);
    }

    @Test
    public void getsStatusOverSnmp() throws Exception {
        start(Model.QL_720NW, "127.0.0.1", "");
        PrinterStatus status = printer.getPrinterStatus();
        assertEquals(ErrorCode.ERROR_NONE, status.errorCode);
        assertArrayEquals(standIn.status(0, 0), status.statusBytes);

        standIn.setState(PrinterStandIn.State.COVER_OPEN);
        assertEquals(ErrorCode.ERROR_COVER_OPEN, printer.getPrinterStatus().errorCode);

        // a printer that takes the connection but doesn't answer SNMP
        standIn.close();
        // Port 9100 is bound on loopback with nothing behind it to answer SNMP, so a TCP
        // connection opens but no status comes back. setReuseAddress lets the bind succeed while
        // an earlier connection on that port may still be in a TCP wait state.
        try (ServerSocket tcpOnly = new ServerSocket()) {
            tcpOnly.setReuseAddress(true);
            tcpOnly.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9100));
            assertEquals(ErrorCode.ERROR_COMMUNICATION_ERROR, printer.getPrinterStatus().errorCode);
        }
    }

    @Test
    public void getsMobileBatteryOverTcp() throws Exception {
        start(Model.MW_260, "127.0.0.1", "");
        PrinterStatus status = printer.getPrinterStatus();
        assertEquals(ErrorCode.ERROR_NONE, status.errorCode);
        assertEquals(0x50, status.batteryLevel);
    }

    @Test
    public void printsSameBytesAsFilePort() throws Exception {
        start(Model.QL_720NW, "127.0.0.1", "");
        String png = Raster.png(Raster.image(100, 50, 30, 10, 20, 20));
        assertEquals(ErrorCode.ERROR_NONE, printer.printFile(png).errorCode);

        // filePort switches the printer to the FILE port, so it has to come after the network
        // print.
        assertArrayEquals(Raster.filePort(printer, p -> p.printFile(png)), standIn.received());
    }

    @Test
    public void waitsForPaperWhilePrinting() throws Exception {
        start(Model.QL_720NW, "127.0.0.1", "");
        // more than one block of the send thread, so that the first arrives a second before the rest
        byte[] bytes = new byte[Parameter.mWriteSizeMax + 100];
        Arrays.fill(bytes, (byte) 5);
        CompletableFuture<PrinterStatus> job = CompletableFuture.supplyAsync(() -> printer.writeBytes(bytes));
        // Polls until the first block has arrived, so the paper runs out between the first block
        // and the rest.
        while (standIn.received().length == 0) {
            Thread.sleep(20);
        }
        standIn.setState(PrinterStandIn.State.PAPER_EMPTY);
        // The paper stays empty for 4 seconds; the job must wait this out rather than fail, and
        // finish once the state is back to NONE.
        Thread.sleep(4000);
        standIn.setState(PrinterStandIn.State.NONE);

        assertEquals(ErrorCode.ERROR_NONE, job.get().errorCode);
        // the copy that met the empty paper is sent again
        byte[] twice = new byte[bytes.length * 2];
        Arrays.fill(twice, (byte) 5);
        // Twice the length, all fives, means the whole buffer went out again, not just the unsent
        // tail.
        assertArrayEquals(twice, standIn.received());
    }

    @Test
    public void reachesPrinterByMacAlone() throws Exception {
        // With only a lower-case MAC set, the IP must be found by MAC; the upper-case lookup still
        // yields loopback, so the match is expected to ignore case.
        start(Model.QL_720NW, "", MAC.toLowerCase());
        assertEquals(ErrorCode.ERROR_NONE, printer.getPrinterStatus().errorCode);
        assertEquals("127.0.0.1", new ComNet().getIpAddressSearchMac(MAC));
        assertEquals("", new ComNet().getIpAddressSearchMac(""));

        PrinterInfo info = printer.getPrinterInfo();
        info.macAddress = "00:80:77:00:00:00";
        printer.setPrinterInfo(info);
        // An unknown MAC alone gives ERROR_CONNECT_SOCKET_FAILED, no address at all gives
        // ERROR_NO_ADDRESS, and an IP whose MAC differs gives ERROR_NOT_MATCH_ADDRESS.
        assertEquals(ErrorCode.ERROR_CONNECT_SOCKET_FAILED, printer.getPrinterStatus().errorCode);

        info.macAddress = "";
        printer.setPrinterInfo(info);
        assertEquals(ErrorCode.ERROR_NO_ADDRESS, printer.getPrinterStatus().errorCode);

        info.ipAddress = "127.0.0.1";
        info.macAddress = "00:80:77:00:00:00";
        printer.setPrinterInfo(info);
        assertEquals(ErrorCode.ERROR_NOT_MATCH_ADDRESS, printer.getPrinterStatus().errorCode);
    }

    @Test
    public void findsNetPrinters() throws Exception {
        start(Model.QL_720NW, "127.0.0.1", "");
        // With "" among the names the loopback printer is found, with empty model name and MAC;
        // with "QL" alone nothing is found.
        NetPrinter[] found = printer.getNetPrinters(new String[] {"", "QL"});
        assertEquals(1, found.length);
        assertEquals("127.0.0.1", found[0].ipAddress);
        assertEquals("", found[0].modelName);
        assertEquals("", found[0].macAddress);
        assertEquals(0, printer.getNetPrinters("QL").length);
    }

    @Test
    public void printsTwoJobsOnOneConnectionAndCancels() throws Exception {
        start(Model.QL_720NW, "127.0.0.1", "");
        // Both writes between startCommunication and endCommunication share one connection, so
        // bytes 1, 2, 3 arrive in order on a single connection.
        printer.startCommunication();
        assertEquals(ErrorCode.ERROR_NONE, printer.writeBytes(new byte[] {1, 2}).errorCode);
        assertEquals(ErrorCode.ERROR_NONE, printer.writeBytes(new byte[] {3}).errorCode);
        printer.endCommunication();
        assertArrayEquals(new byte[] {1, 2, 3}, standIn.received());
        assertEquals(1, standIn.connections());

        CompletableFuture<PrinterStatus> job = CompletableFuture.supplyAsync(
                () -> printer.printImage(Raster.image(100, 50, 30, 10, 20, 20)));
        // The 300 ms wait lets the image job get under way before cancel, which must make it
        // return ERROR_CANCEL.
        Thread.sleep(300);
        printer.cancel();
        assertEquals(ErrorCode.ERROR_CANCEL, job.get().errorCode);
    }

    @Test
    public void templatePrintReachesPrinter() throws Exception {
        start(Model.QL_720NW, "127.0.0.1", "");
        assertTrue(printer.startPTTPrint(7, null));
        assertTrue(printer.replaceText("a"));
        assertEquals(ErrorCode.ERROR_NONE, printer.flushPTTPrint().errorCode);
        // The received bytes must be exactly this sequence with the text a inside it; any extra or
        // missing byte fails the test.
        assertArrayEquals(new byte[] {0x5E, 0x54, 0x53, 0x30, 0x30, 0x37, 'a', 0x09, 0x1B, 0x69, 0x61, 0x00, 0x1B, 0x40},
                standIn.received());
    }

    @Test
    public void transferOfBlfIsNotSupported() throws Exception {
        start(Model.QL_720NW, "127.0.0.1", "");
        File template = new File(Environment.getExternalStorageDirectory(), "t.blf");
        assertTrue(template.createNewFile());
        assertEquals(ErrorCode.ERROR_FILE_NOT_SUPPORTED, printer.transfer(template.getPath()).errorCode);
    }
}
