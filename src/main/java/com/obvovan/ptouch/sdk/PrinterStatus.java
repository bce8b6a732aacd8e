/*
 * Result of one Printer call. statusBytes starts as 32 zero bytes and batteryLevel stays -1 when
 * nothing sets it.
 */
package com.obvovan.ptouch.sdk;

/**
 * Result of a job: its error, the printer's last 32 status bytes and its battery level.
 */
public class PrinterStatus {
    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
    public byte[] statusBytes = new byte[32];
    public int batteryLevel = -1;
}
