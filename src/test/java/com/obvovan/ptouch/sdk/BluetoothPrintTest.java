package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.PaperSize;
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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPrintTest.StandInDevice.class)
public class BluetoothPrintTest {
    private static final String QL = "00:11:22:33:44:01";
    private static final String RJ = "00:11:22:33:44:02";

    /** A paired device whose RFCOMM socket is joined to the printer stand-in of its address. */
    @Implements(BluetoothDevice.class)
    public static class StandInDevice extends ShadowBluetoothDevice {
        static final Map<String, PrinterStandIn> PRINTERS = new HashMap<String, PrinterStandIn>();
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket pipes = Shadows.shadowOf(socket);
            PrinterStandIn printer = PRINTERS.get(device.getAddress());
            Thread conversation = new Thread(() -> {
                try {
                    printer.converse(new Pipes.In(pipes.getOutputStreamSink()), new Pipes.Out(pipes.getInputStreamFeeder()));
                } catch (IOException e) {
                    // the library closed the socket
                }
            });
            // The thread is a daemon so that a conversation still blocked on its pipes when a test
            // finishes does not keep the JVM running.
            conversation.setDaemon(true);
            conversation.start();
            return socket;
        }
    }

    private final Printer printer = new Printer();

    @Before
    public void setUp() {
        // Recent Android versions require these runtime permissions before connect or scan calls,
        // so they are granted before any test touches the adapter.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        StandInDevice.PRINTERS.clear();
        Parameter.mMacAddressBySDK = "";
        // Printer gets the Robolectric default adapter, whose bonded devices pair rewrites.
        printer.setBluetooth(BluetoothAdapter.getDefaultAdapter());
    }

    /** Pairs a stand-in for each model, at the addresses given, in that order. */
    private PrinterStandIn pair(Model model, String address) {
        PrinterStandIn standIn = new PrinterStandIn(model, 62, 0);
        StandInDevice.PRINTERS.put(address, standIn);
        Set<BluetoothDevice> devices = new LinkedHashSet<BluetoothDevice>();
        for (String paired : StandInDevice.PRINTERS.keySet()) {
            devices.add(ShadowBluetoothDevice.newInstance(paired));
        }
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        return standIn;
    }

    /**
     * Every call installs a fresh default PrinterInfo, which drops earlier settings. A test that
     * changes something such as the copy count must edit the returned object and pass it to
     * setPrinterInfo again.
     */
    private PrinterInfo use(Model model, String address) {
        PrinterInfo info = new PrinterInfo();
        info.printerModel = model;
        info.port = Port.BLUETOOTH;
        info.macAddress = address;
        printer.setPrinterInfo(info);
        LabelInfo label = new LabelInfo();
        label.labelNameIndex = LabelInfo.QL700.W62.ordinal();
        printer.setLabelInfo(label);
        return info;
    }

    @Test
    public void getsStatusAndBattery() throws Exception {
        PrinterStandIn ql = pair(Model.QL_720NW, QL);
        use(Model.QL_720NW, QL);
        PrinterStatus status = printer.getPrinterStatus();
        assertEquals(ErrorCode.ERROR_NONE, status.errorCode);
        assertArrayEquals(ql.status(0, 0), status.statusBytes);

        pair(Model.RJ_4030, QL);
        use(Model.RJ_4030, QL);
        assertEquals(0x50, printer.getPrinterStatus().batteryLevel);
        pair(Model.MW_145BT, QL);
        use(Model.MW_145BT, QL);
        assertEquals(3, printer.getPrinterStatus().batteryLevel);
        pair(Model.PJ_623, QL);
        use(Model.PJ_623, QL);
        assertEquals(1, printer.getPrinterStatus().batteryLevel);

        use(Model.PJ_663, QL);
        assertEquals(ErrorCode.ERROR_NOT_SAME_MODEL, printer.getPrinterStatus().errorCode);
    }

    @Test
    public void printsImageAsFilePortWrites() throws Exception {
        PrinterStandIn ql = pair(Model.QL_720NW, QL);
        use(Model.QL_720NW, QL);
        // Same image, same settings: the bytes over Bluetooth must equal what the file port writes
        // for the same call, sent as exactly one job.
        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(100, 50, 30, 10, 20, 20)).errorCode);
        assertEquals(1, ql.jobs());
        assertArrayEquals(Raster.filePort(printer, p -> p.printImage(Raster.image(100, 50, 30, 10, 20, 20))), ql.received());
    }

    @Test
    public void printsCopiesWithStatusRequestBetween() throws Exception {
        PrinterStandIn rj = pair(Model.RJ_4030, RJ);
        File paper = new File(Environment.getExternalStorageDirectory(), "paper.bin");
        // The same paper file as FilePrintTest's RJ test, with 576 dots wide at bytes 29-30.
        // setCustomPaper has to accept it before an RJ prints at all.
        byte[] info = new byte[40];
        info[5] = 0x37;
        info[6] = 0x31;
        info[29] = 0x40;
        info[30] = 0x02;
        java.nio.file.Files.write(paper.toPath(), info);
        assertTrue(printer.setCustomPaper(Model.RJ_4030, paper.getPath()));
        PrinterInfo copies = use(Model.RJ_4030, RJ);
        // The copy count only takes effect once the edited object goes through setPrinterInfo
        // again.
        copies.numberOfCopies = 2;
        printer.setPrinterInfo(copies);

        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(100, 40, 0, 0, 8, 40)).errorCode);

        byte[] page = Raster.filePort(printer, p -> p.printImage(Raster.image(100, 40, 0, 0, 8, 40)));
        byte[] twice = Arrays.copyOf(page, page.length * 2);
        System.arraycopy(page, 0, twice, page.length, page.length);
        assertArrayEquals(twice, rj.received());
        assertEquals(2, rj.jobs());
        assertEquals(2, rj.statusRequests());
    }

    @Test
    public void sendsToPrinterWithoutStatusUnasked() throws Exception {
        PrinterStandIn pj = pair(Model.PJ_522, QL);
        PrinterInfo info = use(Model.PJ_522, QL);
        // The custom width and length match the 64 x 40 image printed below.
        info.paperSize = PaperSize.CUSTOM;
        info.customPaperWidth = 64;
        info.customPaperLength = 40;
        printer.setPrinterInfo(info);

        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(64, 40, 0, 0, 8, 8)).errorCode);

        // The PJ_522 job is sent without the printer ever being asked for status. The data it
        // receives still equals the file output.
        assertEquals(0, pj.statusRequests());
        assertArrayEquals(Raster.filePort(printer, p -> p.printImage(Raster.image(64, 40, 0, 0, 8, 8))), pj.received());
    }

    @Test
    public void choosesPrinterByAddressRememberedOrInTurn() throws Exception {
        PrinterStandIn rj = pair(Model.RJ_4030, RJ);
        // With both printers bonded and QL's address given, the RJ must see no connection at all.
        PrinterStandIn ql = pair(Model.QL_720NW, QL);
        use(Model.QL_720NW, QL);
        assertEquals(ErrorCode.ERROR_NONE, printer.getPrinterStatus().errorCode);
        assertEquals(0, rj.connections());

        // With an empty address, the library goes through the bonded devices and records the one
        // that took the write in mMacAddressBySDK. The second write then goes straight there and
        // adds no RJ connection.
        use(Model.QL_720NW, "");
        assertEquals(ErrorCode.ERROR_NONE, printer.writeBytes(new byte[] {1}).errorCode);
        assertEquals(QL, new Parameter().getMacAddressBySDK());
        int tried = rj.connections();
        assertEquals(ErrorCode.ERROR_NONE, printer.writeBytes(new byte[] {2}).errorCode);
        assertEquals(tried, rj.connections());
        // Both single-byte writes reach the QL, one per call and in call order.
        assertArrayEquals(new byte[] {1, 2}, ql.received());

        // An address that is not bonded finds no printer. Afterwards, with nothing bonded at all,
        // an empty address fails the same way even though QL's address is still remembered.
        use(Model.QL_720NW, "00:11:22:33:44:99");
        assertEquals(ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND, printer.getPrinterStatus().errorCode);
        StandInDevice.PRINTERS.clear();
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>());
        use(Model.QL_720NW, "");
        assertEquals(ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND, printer.getPrinterStatus().errorCode);
    }

    @Test
    public void templatePrintNeedsKeyInPrinter() throws Exception {
        PrinterStandIn ql = pair(Model.QL_720NW, QL);
        ql.addTemplateKey(5);
        use(Model.QL_720NW, QL);
        // startPTTPrint accepts key 6, but flushPTTPrint must fail with ERROR_WRONG_TEMPLATE_KEY
        // and send nothing.
        assertTrue(printer.startPTTPrint(6, null));
        assertEquals(ErrorCode.ERROR_WRONG_TEMPLATE_KEY, printer.flushPTTPrint().errorCode);
        assertEquals(0, ql.received().length);

        assertTrue(printer.startPTTPrint(5, null));
        assertTrue(printer.replaceText("a"));
        assertEquals(ErrorCode.ERROR_NONE, printer.flushPTTPrint().errorCode);
        assertArrayEquals(new byte[] {0x5E, 0x54, 0x53, 0x30, 0x30, 0x35, 'a', 0x09, 0x1B, 0x69, 0x61, 0x00, 0x1B, 0x40},
                ql.received());
    }

    @Test
    public void readsEndWhenStreamEndsOrTimeIsUp() throws Exception {
        // The readers are tested on a bare ComBluetooth with its input stream swapped in. An empty
        // stream must make both give up with false. Each future bounds the wait at ten seconds, so
        // a hang fails the test instead of blocking it.
        ComBluetooth com = new ComBluetooth();
        com.mInStream = new ByteArrayInputStream(new byte[0]);
        assertFalse(CompletableFuture.supplyAsync(() -> com.readPrinterStatus(5000)).get(10, TimeUnit.SECONDS));
        assertFalse(CompletableFuture.supplyAsync(() -> com.readTemplateHeader(5000)).get(10, TimeUnit.SECONDS));
        // a printer that doesn't answer: the read is given up after its time
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket silent = new Socket(server.getInetAddress(), server.getLocalPort())) {
            // The loopback connection is made but the server side never writes, so only the 2000
            // ms limit can end readTemplateHeader.
            com.mInStream = silent.getInputStream();
            assertFalse(CompletableFuture.supplyAsync(() -> com.readTemplateHeader(2000)).get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void checksLabelInPrinter() throws Exception {
        pair(Model.QL_720NW, QL);
        use(Model.QL_720NW, QL);
        assertEquals(LabelInfo.QL700.W62.ordinal(), printer.checkLabelInPrinter());
        StandInDevice.PRINTERS.put(QL, new PrinterStandIn(Model.QL_720NW, 61, 0));
        assertEquals(-1, printer.checkLabelInPrinter());
    }

    @Test
    public void printsTwoJobsOnOneConnectionWithProgress() throws Exception {
        PrinterStandIn ql = pair(Model.QL_720NW, QL);
        use(Model.QL_720NW, QL);
        List<String> steps = new ArrayList<String>();
        // The Handler on the main looper collects each message's obj text. Messages are queued and
        // only delivered once idle() runs the looper below.
        printer.setMessageHandle(new Handler(Looper.getMainLooper(), msg -> steps.add((String) msg.obj)), 1);
        // Opening the connection once around both calls must give one connection carrying two
        // jobs.
        printer.startCommunication();
        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(100, 50, 30, 10, 20, 20)).errorCode);
        assertEquals(ErrorCode.ERROR_NONE, printer.writeBytes(new byte[] {3}).errorCode);
        printer.endCommunication();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ql.connections());
        assertEquals(2, ql.jobs());
        List<String> expected = Arrays.asList("MESSAGE_START_COMMUNICATION", "MESSAGE_START_CONNECT",
                "MESSAGE_END_CONNECTED", "MESSAGE_START_SEND_STATUS_REQUEST", "MESSAGE_END_READ_PRINTER_STATUS",
                "MESSAGE_START_CREATE_DATA", "MESSAGE_START_SEND_DATA", "MESSAGE_END_SEND_DATA",
                "MESSAGE_PRINT_COMPLETE", "MESSAGE_START_SOCKET_CLOSE", "MESSAGE_END_SOCKET_CLOSE");
        // Checks that the expected steps occur as a subsequence in this order. Other messages may
        // come in between without failing the test.
        int at = 0;
        for (String step : steps) {
            if (at < expected.size() && step.equals(expected.get(at))) {
                at++;
            }
        }
        assertEquals(expected.size(), at);

        // After endCommunication, a lone write starts on another thread and is cancelled after a
        // short pause. That write must end with ERROR_CANCEL.
        CompletableFuture<PrinterStatus> job = CompletableFuture.supplyAsync(() -> printer.writeBytes(new byte[] {4}));
        Thread.sleep(300);
        printer.cancel();
        assertEquals(ErrorCode.ERROR_CANCEL, job.get().errorCode);
    }

    @Test
    public void transferOfPdzIsNotSupported() throws Exception {
        pair(Model.QL_720NW, QL);
        use(Model.QL_720NW, QL);
        File template = new File(Environment.getExternalStorageDirectory(), "t.pdz");
        assertTrue(template.createNewFile());
        // A .pdz file is refused with ERROR_FILE_NOT_SUPPORTED on a model and port that print
        // normally in the other tests.
        assertEquals(ErrorCode.ERROR_FILE_NOT_SUPPORTED, printer.transfer(template.getPath()).errorCode);
    }
}
