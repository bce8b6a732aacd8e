/*
 * Bundles the settings a caller fills in and passes to Printer.setPrinterInfo, together with the
 * enums that these settings and the job results use. The public fields carry the same meaning and
 * the same defaults as Parameter's static fields, so a fresh PrinterInfo describes the setup
 * Parameter starts with. ErrorCode values come back in PrinterStatus.errorCode. Msg values reach a
 * caller's Handler as the message's obj text, and the tests compare them by the enum's name.
 */
package com.obvovan.ptouch.sdk;

/**
 * Settings of printing, handed to Printer.setPrinterInfo and returned by getPrinterInfo.
 */
public class PrinterInfo {
    public enum Model {
        QL_580N, QL_710W, QL_720NW, RJ_4030, RJ_4040, TD_2020, TD_2120N, TD_2130N,
        MW_140BT, MW_145BT, MW_260, PJ_520, PJ_522, PJ_523, PJ_560, PJ_562, PJ_563,
        PJ_622, PJ_623, PJ_662, PJ_663
    }

    /**
     * With FILE, the generated bytes go to the folder and name given by Printer.setSavePath
     * instead of to a device. FilePrintTest reads that file back to check every byte.
     */
    public enum Port {
        NET, BLUETOOTH, USB, FILE
    }

    /**
     * CUSTOM is the default. For it, Paper returns its shared custom width and height, while A6
     * and A7 have fixed dot sizes whatever the model.
     */
    public enum PaperSize {
        A4, LETTER, LEGAL, A6, A7, CUSTOM
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    public enum PrintMode {
        ORIGINAL, FIT_TO_PAGE
    }

    public enum Halftone {
        THRESHOLD, PATTERNDITHER, ERRORDIFFUSION
    }

    public enum Align {
        LEFT, CENTER, RIGHT
    }

    public enum VAlign {
        TOP, MIDDLE, BOTTOM
    }

    public enum PjFeedMode {
        PJ_FEED_MODE_FREE, PJ_FEED_MODE_FIXEDPAGE, PJ_FEED_MODE_ENDOFPAGE, PJ_FEED_MODE_ENDOFPAGERETRACT
    }

    public enum ErrorCode {
        ERROR_NONE, ERROR_BROTHER_PRINTER_NOT_FOUND, ERROR_PAPER_EMPTY,
        ERROR_BATTERY_EMPTY, ERROR_COMMUNICATION_ERROR, ERROR_OVERHEAT, ERROR_PAPER_JAM,
        ERROR_HIGH_VOLTAGE_ADAPTER, ERROR_CHANGE_CASSETTE, ERROR_FEED_OR_CASSETTE_EMPTY,
        ERROR_SYSTEM_ERROR, ERROR_NO_CASSETTE, ERROR_WRONG_CASSETTE_DIRECT,
        ERROR_CREATE_SOCKET_FAILED, ERROR_CONNECT_SOCKET_FAILED, ERROR_GET_OUTPUT_STREAM_FAILED,
        ERROR_GET_INPUT_STREAM_FAILED, ERROR_CLOSE_SOCKET_FAILED, ERROR_OUT_OF_MEMORY,
        ERROR_SET_OVER_MARGIN, ERROR_NO_SD_CARD, ERROR_FILE_NOT_SUPPORTED, ERROR_EVALUATION_TIMEUP,
        ERROR_WRONG_CUSTOM_INFO, ERROR_NO_ADDRESS, ERROR_NOT_MATCH_ADDRESS, ERROR_FILE_NOT_FOUND,
        ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL, ERROR_TEMPLATE_NOT_TRANS_MODEL, ERROR_COVER_OPEN,
        ERROR_WRONG_LABEL, ERROR_PORT_NOT_SUPPORTED, ERROR_WRONG_TEMPLATE_KEY, ERROR_NOT_SAME_MODEL,
        ERROR_CANCEL
    }

    /** Steps of a job, handed to the message handler as the message's obj text. */
    public enum Msg {
        MESSAGE_START_COMMUNICATION, MESSAGE_START_CONNECT, MESSAGE_END_CONNECTED,
        MESSAGE_START_SEND_STATUS_REQUEST, MESSAGE_END_SEND_STATUS_REQUEST,
        MESSAGE_START_READ_PRINTER_STATUS, MESSAGE_END_READ_PRINTER_STATUS,
        MESSAGE_START_CREATE_DATA, MESSAGE_END_CREATE_DATA, MESSAGE_START_SEND_DATA,
        MESSAGE_END_SEND_DATA, MESSAGE_START_SEND_TEMPLATE, MESSAGE_END_SEND_TEMPLATE,
        MESSAGE_START_SOCKET_CLOSE, MESSAGE_END_SOCKET_CLOSE, MESSAGE_PRINT_COMPLETE,
        MESSAGE_PRINT_ERROR, MESSAGE_PAPER_EMPTY, MESSAGE_START_COOLING, MESSAGE_END_COOLING,
        MESSAGE_WAIT_PEEL
    }

    /**
     * Both offsets default to zero. The object is handed over by reference when passed on through
     * Parameter.setMargin.
     */
    public static class Margin {
        public int top = 0;
        public int left = 0;
    }

    /**
     * Same defaults as Parameter's statics: a QL_720NW on the network port.
     */
    public Model printerModel = Model.QL_720NW;
    public Port port = Port.NET;
    public String ipAddress = "";
    public String macAddress = "";
    public PaperSize paperSize = PaperSize.CUSTOM;
    public Orientation orientation = Orientation.PORTRAIT;
    /**
     * FilePrintTest shows that a count of 2 on a QL writes one header and then the page's raster
     * twice. Each copy but the last ends in 0x0C, and the last ends in 0x1A.
     */
    public int numberOfCopies = 1;
    public Halftone halftone = Halftone.THRESHOLD;
    public PrintMode printMode = PrintMode.ORIGINAL;
    public Align align = Align.LEFT;
    public VAlign valign = VAlign.TOP;
    public Margin margin = new Margin();
    public boolean pjCarbon = false;
    public int pjDensity = 5;
    public PjFeedMode pjFeedMode = PjFeedMode.PJ_FEED_MODE_FIXEDPAGE;
    public int customPaperWidth = 0;
    public int customPaperLength = 0;
    public int customFeed = 0;
    public int rjDensity = 0;
    public boolean rotate180 = false;
    public boolean peelMode = false;
}
