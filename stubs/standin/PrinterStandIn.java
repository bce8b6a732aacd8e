/*
 * Stand-in for a printer, which can't be had here: made for one model and its loaded media, with
 * an error state that can be set. It converses over any pair of streams: a status request gets
 * the 32-byte status, the battery requests of the MW and PJ models get one byte, the template
 * list request gets the keys it holds, and every other byte is print data that it keeps; when the
 * data stops it answers "printing done" and then "phase 0". On the network it listens on
 * 127.0.0.1, TCP 9100 for that conversation and UDP 161 for SNMP GETs of its status.
 *
 * Run: PrinterStandIn MODEL FILE [MEDIA_WIDTH MEDIA_LENGTH] writes what it receives into FILE.
 */
package standin;

import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PrinterStandIn implements Closeable {
    public enum State {
        NONE, COVER_OPEN, PAPER_EMPTY
    }

    /** After this long without data, the print data has ended (the library pauses up to 1 s). */
    static final int QUIET_MS = 1500;
    static final byte[] STATUS_REQUEST = {0x1B, 0x69, 0x53};
    static final byte[] TEMPLATE_LIST_REQUEST = {0x1B, 0x69, 0x46, 0x4C, 0x00};
    static final byte[] MW145_BATTERY = request(0x1B, 0x69, 0x61, 0x01, 0x55, 0x0E, 0x04, 0x01);
    static final byte[] MW260_BATTERY = request(0x1B, 0x69, 0x61, 0x01, 0x55, 0x0E, 0x05, 0x00);
    static final byte[] PJ_POWER = request(0x1B, 0x69, 0x61, 0x00, 0x1B, 0x7E, 0x65, 0x50, 0x05, 0x00);
    static final byte[] PJ_BATTERY = request(0x1B, 0x7E, 0x65, 0x50, 0x04, 0x04);
    private static final byte[][] REQUESTS = {STATUS_REQUEST, TEMPLATE_LIST_REQUEST, MW145_BATTERY,
            MW260_BATTERY, PJ_POWER, PJ_BATTERY};

    static final String STATUS_OID = "1.3.6.1.4.1.2435.3.3.9.1.6.1.0";
    static final String READY_OID = "1.3.6.1.4.1.11.2.3.9.1.1.2.15.0";
    static final String COVER_OPEN_OID = "1.3.6.1.4.1.11.2.3.9.1.1.2.17.0";
    static final String PAPER_EMPTY_OID = "1.3.6.1.4.1.11.2.3.9.1.1.2.11.0";
    static final String OTHER_PAPER_OID = "1.3.6.1.4.1.11.2.3.9.1.1.2.9.0";
    static final String MAC_ADDRESS_OID = "1.3.6.1.2.1.2.2.1.6.1";

    private final Model model;
    private final int mediaWidth;
    private final int mediaLength;
    private volatile State state = State.NONE;
    /**
     * Every instance reports this same MAC address, in its SNMP answers and so to discovery, where
     * each real printer reports its own.
     */
    private final String macAddress = "00:80:77:31:01:07";
    private final int battery = 0x50;
    private final List<Integer> templateKeys = new ArrayList<Integer>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int jobs;
    private int statusRequests;
    private int connections;
    private String saveFile;
    private ServerSocket server;
    private Snmp snmp;

    /** For a QL the media are the label's width and length in mm (0 for a continuous label). */
    public PrinterStandIn(Model model, int mediaWidth, int mediaLength) {
        this.model = model;
        this.mediaWidth = mediaWidth;
        this.mediaLength = mediaLength;
    }

    private static byte[] request(int... bytes) {
        byte[] request = new byte[32];
        for (int i = 0; i < bytes.length; i++) {
            request[i] = (byte) bytes[i];
        }
        return request;
    }

    public void setState(State state) {
        this.state = state;
    }

    public synchronized void addTemplateKey(int key) {
        templateKeys.add(key);
    }

    /** All print data received so far. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** How many jobs ended with "printing done". */
    public synchronized int jobs() {
        return jobs;
    }

    public synchronized int statusRequests() {
        return statusRequests;
    }

    public synchronized int connections() {
        return connections;
    }

    /** The two model digits of the status, or null for the models that are never asked. */
    private String modelCode() {
        switch (model) {
        case QL_580N: return "43";
        case QL_710W: return "46";
        case QL_720NW: return "47";
        case RJ_4030: return "71";
        case RJ_4040: return "72";
        case TD_2020: return "53";
        case TD_2120N: return "55";
        case TD_2130N: return "56";
        case MW_140BT: return "23";
        case MW_145BT: return "25";
        case MW_260: return "24";
        case PJ_622: return "61";
        case PJ_623: return "62";
        case PJ_662: return "63";
        case PJ_663: return "64";
        default: return "00";
        }
    }

    private boolean isMw() {
        return model == Model.MW_140BT || model == Model.MW_145BT || model == Model.MW_260;
    }

    /** The status; a plain reply (kind 0) shows an error state as an error reply (kind 2). */
    public byte[] status(int kind, int phase) {
        byte[] status = new byte[32];
        status[0] = (byte) 0x80;
        status[1] = 0x20;
        status[2] = 0x42;
        status[3] = (byte) modelCode().charAt(0);
        status[4] = (byte) modelCode().charAt(1);
        status[6] = (byte) battery;
        status[10] = (byte) mediaWidth;
        status[11] = (byte) (state == State.PAPER_EMPTY ? 0 : 1);
        status[17] = (byte) mediaLength;
        if (kind == 0 && state != State.NONE) {
            kind = 2;
            if (state == State.COVER_OPEN) {
                status[9] = 0x10;
            } else if (isMw()) {
                status[9] = 0x40;
            } else {
                status[8] = 0x02;
            }
        }
        status[18] = (byte) kind;
        status[19] = (byte) phase;
        return status;
    }

    private synchronized byte[] answer(byte[] request) {
        if (request == STATUS_REQUEST) {
            statusRequests++;
            return status(0, 0);
        }
        if (request == PJ_POWER) {
            return new byte[] {0x02};
        }
        if (request != TEMPLATE_LIST_REQUEST) {
            return new byte[] {(byte) battery};
        }
        byte[] list = new byte[2 + 64 * templateKeys.size()];
        list[0] = (byte) templateKeys.size();
        for (int i = 0; i < templateKeys.size(); i++) {
            list[2 + 64 * i + 7] = 1;
            list[2 + 64 * i + 12] = templateKeys.get(i).byteValue();
        }
        return list;
    }

    private static boolean startsWith(byte[] data, int length, byte[] prefix) {
        int n = Math.min(length, prefix.length);
        return Arrays.equals(Arrays.copyOf(data, n), Arrays.copyOf(prefix, n));
    }

    /** Converses until the input ends or fails. */
    public void converse(InputStream in, OutputStream out) throws IOException {
        synchronized (this) {
            connections++;
        }
        BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<byte[]>();
        Thread reader = new Thread(() -> {
            byte[] chunk = new byte[65536];
            try {
                for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                    chunks.add(Arrays.copyOf(chunk, n));
                }
            } catch (IOException e) {
                // the input failed: the conversation ends
            }
            chunks.add(new byte[0]);
        });
        reader.setDaemon(true);
        reader.start();
        byte[] pending = new byte[0];
        boolean inData = false;
        long last = System.currentTimeMillis();
        while (true) {
            byte[] chunk;
            try {
                chunk = chunks.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            int n = chunk == null ? 0 : chunk.length;
            if (chunk != null && n == 0) {
                return;
            }
            if (n > 0) {
                last = System.currentTimeMillis();
                pending = Arrays.copyOf(pending, pending.length + n);
                System.arraycopy(chunk, 0, pending, pending.length - n, n);
            }
            while (!inData && pending.length > 0) {
                byte[] match = null;
                boolean prefix = false;
                for (byte[] request : REQUESTS) {
                    if (startsWith(pending, pending.length, request)) {
                        if (pending.length >= request.length) {
                            match = request;
                        }
                        prefix = true;
                    }
                }
                if (match != null) {
                    out.write(answer(match));
                    out.flush();
                    pending = Arrays.copyOfRange(pending, match.length, pending.length);
                } else if (prefix) {
                    break;
                } else {
                    inData = true;
                }
            }
            if (inData && pending.length > 0) {
                synchronized (this) {
                    received.write(pending, 0, pending.length);
                }
                pending = new byte[0];
            }
            if (inData && System.currentTimeMillis() - last > QUIET_MS) {
                inData = false;
                printed();
                out.write(status(1, 0));
                out.write(status(6, 0));
                out.flush();
            }
        }
    }

    private synchronized void printed() throws IOException {
        jobs++;
        if (saveFile != null) {
            try (FileOutputStream file = new FileOutputStream(saveFile)) {
                received.writeTo(file);
            }
        }
    }

    /** The SNMP value of oid, or null for an OID that it doesn't hold. */
    Variable mibValue(String oid) {
        switch (oid) {
        case STATUS_OID:
            StringBuilder hex = new StringBuilder("0x");
            for (byte b : status(0, 0)) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return new OctetString(hex.toString());
        case READY_OID:
            return new OctetString(state == State.NONE ? "1" : "0");
        case COVER_OPEN_OID:
            return new OctetString(state == State.COVER_OPEN ? "1" : "0");
        case PAPER_EMPTY_OID:
            return new OctetString(state == State.PAPER_EMPTY ? "1" : "0");
        case OTHER_PAPER_OID:
            return new OctetString("0");
        case MAC_ADDRESS_OID:
            return OctetString.fromHexString(macAddress, ':');
        default:
            return null;
        }
    }

    /** Listens on 127.0.0.1: TCP 9100, one connection after another, and UDP 161 for SNMP. */
    public void listen() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9100));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    converse(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    // the connection or the server closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();

        snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/161")));
        snmp.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                PDU request = event.getPDU();
                // Only GET requests are answered here: a GETNEXT, GETBULK or SET gets no reply at
                // all, where a standard SNMP agent answers each of them, if only with an error
                // status.
                if (request == null || request.getType() != PDU.GET) {
                    return;
                }
                PDU response = new PDU(request);
                response.setType(PDU.RESPONSE);
                for (VariableBinding binding : response.getVariableBindings()) {
                    Variable value = mibValue(binding.getOid().toDottedString());
                    binding.setVariable(value == null ? Null.noSuchObject : value);
                }
                try {
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                            event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(),
                            response, event.getMaxSizeResponsePDU(), event.getStateReference(),
                            new StatusInformation());
                } catch (Exception e) {
                    // the asker is gone
                }
                event.setProcessed(true);
            }
        });
        snmp.listen();
    }

    @Override
    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
        if (snmp != null) {
            snmp.close();
        }
    }

    public static void main(String[] args) throws Exception {
        PrinterStandIn printer = new PrinterStandIn(Model.valueOf(args[0]),
                args.length > 2 ? Integer.parseInt(args[2]) : 62, args.length > 3 ? Integer.parseInt(args[3]) : 0);
        printer.saveFile = args[1];
        printer.listen();
        System.out.println(args[0] + " listening on 127.0.0.1 (TCP 9100, UDP 161); writing to " + args[1]);
        Thread.currentThread().join();
    }
}
