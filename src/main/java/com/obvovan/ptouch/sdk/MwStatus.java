/*
 * Reads the battery level of MW series printers and decodes the status reply held in the inherited
 * mStatus array, using the mModelName, mStatus and mError fields of Status. getBatteryLevel picks
 * a helper by mModelName. Each helper has a stream form and a USB bulk-transfer form, which send
 * the same 32-byte request and read a single reply byte. Models other than MW_145BT and MW_260 get
 * -1. checkStatus switches on byte 18 of mStatus, calls checkPrinter, checkPaper or checkError as
 * the case needs, stores the resulting error in mError and returns a ProcessStatus.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Printer specific class for MW series.
 *
 */
public class MwStatus extends Status{

    /**
     *
     * Get battery level.
     * @param in input stream to check to getting status.
     * @param out output stream to use getting status.
     * @return returning battery level.
     *
     */
    @Override
    public int getBatteryLevel(InputStream in, OutputStream out){
        // Stays -1 for any model not matched below, including MW_140BT, even though checkPrinter
        // accepts that model.
        int battery = -1;
        switch(mModelName){
            case MW_145BT:
                battery = getBatteryMw145(in, out);
                break;
            case MW_260:
                battery = getBatteryMw260(in, out);
                break;
            default:
                break;
        }
        return battery;
    }

    /**
     * USB form of the same dispatch; the caller supplies an open connection and the bulk IN and
     * OUT endpoints.
     */
    @Override
    public int getBatteryLevel(UsbDeviceConnection usbCon, UsbEndpoint in, UsbEndpoint out){
        int battery = -1;
        switch(mModelName){
            case MW_145BT:
                battery = getBatteryMw145(usbCon, in, out);
                break;
            case MW_260:
                battery = getBatteryMw260(usbCon, in, out);
                break;
            default:
                break;
        }
        return battery;
    }

    /**
     * Returns 1 to 3 from a single reply byte, or -1 if the write, flush or read fails.
     */
    private int getBatteryMw145(InputStream in, OutputStream out){
        int battery = -1;
        int pos;
        byte[] byte_request = new byte[32];

        pos = 0;
        // Only the first eight bytes are filled; bytes 8 to 31 stay zero and are still written, so
        // the printer receives all 32 bytes.
        byte_request[pos++] = 0x1B;
        byte_request[pos++] = 0x69;
        byte_request[pos++] = 0x61;
        byte_request[pos++] = 0x01;
        byte_request[pos++] = 0x55;
        byte_request[pos++] = 0x0E;
        byte_request[pos++] = 0x04;
        byte_request[pos++] = 0x01;

        try{
            out.write(byte_request);
        }catch(IOException e){
            Log.e("BrotherAndroidSdk", "InterruptedException is catched in write method.");
            return battery;
        }
        try{
            out.flush();
        }catch(IOException e){
            Log.e("BrotherAndroidSdk", "InterruptedException is catched in flush method.");
            return battery;
        }
        byte[] result = new byte[1];
        try{
            // read returns -1 at end of stream and 0 if nothing was read, and both give -1 here.
            if (in.read(result) < 1) {
                return battery;
            }
        }catch(IOException e){
            Log.e("BrotherAndroidSdk", "IOException is catched in read method.");
            return battery;
        }
        // Java bytes are signed, so the thresholds are -62 and -73. A reply of 0xC5 (-59) gives 3,
        // 0xBA (-70) gives 2 and 0x80 (-128) gives 1. Any reply from 0x00 to 0x7F is non-negative
        // and so also gives 3.
        if(result[0] >= (byte)0xC2){
            battery = 3;
        }else if(result[0] >= (byte)0xB7){
            battery = 2;
        }else{
            battery = 1;
        }
        return battery;
    }
    /**
     * Same request and level mapping as the stream form, sent over USB bulk transfers that each
     * wait up to 1000 ms.
     */
    private int getBatteryMw145(UsbDeviceConnection usbCon, UsbEndpoint in, UsbEndpoint out){
        int battery = -1;
        int pos;
        int writtenLen;
        byte[] sendbytes = new byte[32];

        pos = 0;
        sendbytes[pos++] = 0x1B;
        sendbytes[pos++] = 0x69;
        sendbytes[pos++] = 0x61;
        sendbytes[pos++] = 0x01;
        sendbytes[pos++] = 0x55;
        sendbytes[pos++] = 0x0E;
        sendbytes[pos++] = 0x04;
        sendbytes[pos++] = 0x01;

        //Write to printer
        int tryCnt = 0;
        writtenLen = 0;
        // bulkTransfer returns a negative value on failure, which keeps the loop going. tryCnt is
        // checked after each attempt, so the method returns -1 once a sixth attempt has been made.
        while(writtenLen < sendbytes.length) {
            writtenLen = usbCon.bulkTransfer(out, sendbytes, sendbytes.length, 1000); // timeout 1[sec]
            //Write failed
            if(++tryCnt > 5) {
                return battery;
            }
        }

        // This MW_145BT path sleeps 100 ms before reading, while the MW_260 USB path reads
        // immediately.
        wait(100);
        //Read result
        byte[] readbytes = new byte[1];
        int readLen = 0;
        tryCnt=0;
        // Loops until at least one byte arrives, under the same limit of six attempts as the
        // write.
        while(readLen < 1) {
            readLen = usbCon.bulkTransfer(in, readbytes, readbytes.length, 1000); // timeout 1[sec]
            if(++tryCnt > 5) {
                return battery;
            }
        }

        // Same signed thresholds as the stream form, so each reply byte maps to the same level.
        if(readbytes[0] >= (byte)0xC2){
            battery = 3;
        }else if(readbytes[0] >= (byte)0xB7){
            battery = 2;
        }else{
            battery = 1;
        }
        return battery;
    }

    /**
     * Sends a request that differs from MW_145BT only in bytes 6 and 7, and returns the reply byte
     * itself instead of a 1 to 3 level.
     */
    private int getBatteryMw260(InputStream in, OutputStream out){
        int battery = -1;
        int pos;
        byte[] byte_request = new byte[32];

        pos = 0;
        byte_request[pos++] = 0x1B;
        byte_request[pos++] = 0x69;
        byte_request[pos++] = 0x61;
        byte_request[pos++] = 0x01;
        byte_request[pos++] = 0x55;
        byte_request[pos++] = 0x0E;
        byte_request[pos++] = 0x05;
        byte_request[pos++] = 0x00;

        try{
            out.write(byte_request);
        }catch(IOException e){
            Log.e("BrotherAndroidSdk", "InterruptedException is catched in write method.");
            return battery;
        }
        try{
            out.flush();
        }catch(IOException e){
            Log.e("BrotherAndroidSdk", "InterruptedException is catched in flush method.");
            return battery;
        }
        byte[] result = new byte[1];
        try{
            // battery is set only when exactly one byte was read. A read exception is logged and
            // the method falls through to return -1.
            if (in.read(result) == 1) {
                // Sign-extended, so a reply above 0x7F comes out negative; for example, 0x85
                // becomes -123.
                battery = result[0];
            }
        }catch(IOException e){
            Log.e("BrotherAndroidSdk", "IOException is catched in read method.");
        }
        return battery;
    }
    /**
     * USB form of the MW_260 query, with the same retry limits as the MW_145BT USB form but no
     * pause before the read.
     */
    private int getBatteryMw260(UsbDeviceConnection usbCon, UsbEndpoint in, UsbEndpoint out){
        int battery = -1;
        int pos;
        int writtenLen;
        byte[] sendbytes = new byte[32];

        pos = 0;
        sendbytes[pos++] = 0x1B;
        sendbytes[pos++] = 0x69;
        sendbytes[pos++] = 0x61;
        sendbytes[pos++] = 0x01;
        sendbytes[pos++] = 0x55;
        sendbytes[pos++] = 0x0E;
        sendbytes[pos++] = 0x05;
        sendbytes[pos++] = 0x00;

        //Write to printer
        int tryCnt = 0;
        writtenLen = 0;
        while(writtenLen < sendbytes.length) {
            writtenLen = usbCon.bulkTransfer(out, sendbytes, sendbytes.length, 1000); // timeout 1[sec]
           //Write failed
            if(++tryCnt > 5) {
                return battery;
            }
        }

        //Read result
        byte[] readbytes = new byte[1];
        int readLen = 0;
        tryCnt=0;
        while(readLen < 1) {
            readLen = usbCon.bulkTransfer(in, readbytes, readbytes.length, 1000); // timeout 1[sec]
            if(++tryCnt > 5) {
                return battery;
            }
        }

        // Sign-extended like the stream form, so callers can see negative values.
        battery = readbytes[0];
        return battery;
    }

    /**
     * Used when byte 18 reports an error. Byte 8 is tested first, and byte 9 is tested only when
     * byte 8 is none of its four values.
     */
    private PrinterInfo.ErrorCode checkError(){
        PrinterInfo.ErrorCode error;
        // Matches are exact values, not bit tests, so a byte 8 of 0x05 falls through to the byte 9
        // checks.
        switch(mStatus[8]){
            case 0x01:
                error = PrinterInfo.ErrorCode.ERROR_NO_CASSETTE;
                break;
            case 0x04:
                error = PrinterInfo.ErrorCode.ERROR_PAPER_JAM;
                break;
            case 0x08:
                error = PrinterInfo.ErrorCode.ERROR_BATTERY_EMPTY;
                break;
            case 0x40:
                error = PrinterInfo.ErrorCode.ERROR_HIGH_VOLTAGE_ADAPTER;
                break;
            default:
                switch(mStatus[9]){
                    case 0x01:
                        error = PrinterInfo.ErrorCode.ERROR_CHANGE_CASSETTE;
                        break;
                    case 0x20:
                        error = PrinterInfo.ErrorCode.ERROR_OVERHEAT;
                        break;
                    case 0x40:
                        error = PrinterInfo.ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
                        break;
                    case (byte)0x80:
                        error = PrinterInfo.ErrorCode.ERROR_SYSTEM_ERROR;
                        break;
                    default:
                        // Reached when neither byte matches; for example, both bytes zero give
                        // ERROR_COMMUNICATION_ERROR.
                        error = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                        break;
                }
                break;
        }
        return error;
    }

    /**
     * Returns ERROR_NONE only when bytes 0 to 2 match the expected header and, for the three
     * listed models, bytes 3 and 4 match that model. Any other model passes once the header
     * matches.
     */
    private PrinterInfo.ErrorCode checkPrinter(){
        PrinterInfo.ErrorCode error = PrinterInfo.ErrorCode.ERROR_NONE;
        if((mStatus[0] == (byte)0x80) && (mStatus[1] == 0x20) && (mStatus[2] == 0x42)){
            switch(mModelName){
                case MW_145BT:
                    if((mStatus[3] != 0x32) || (mStatus[4] != 0x35)){
                        error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
                    }
                    break;
                case MW_140BT:
                    if((mStatus[3] != 0x32) || (mStatus[4] != 0x33)){
                        error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
                    }
                    break;
                case MW_260:
                    if((mStatus[3] != 0x32) || (mStatus[4] != 0x34)){
                        error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
                    }
                    break;
            }
        }else{
            // A header mismatch reports ERROR_BROTHER_PRINTER_NOT_FOUND whatever the model is.
            error = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
        }
        return error;
    }

    private PrinterInfo.ErrorCode checkPaper(){
        PrinterInfo.ErrorCode error = PrinterInfo.ErrorCode.ERROR_NONE;
        // Byte 11 is checked in order. 0x0F means a wrong cassette. 0x00, 0x09 to 0x0D, or any
        // unsigned value of 0x17 or more means no cassette. For example, 0x90 masks to 144, which
        // is at least 23, so it gives ERROR_NO_CASSETTE, while 0x05 passes on to the byte 10 and
        // 17 test.
        if(mStatus[11] == 0x0F){
            error = PrinterInfo.ErrorCode.ERROR_WRONG_CASSETTE_DIRECT;
        } else if ( (mStatus[11] == 0x00) ||
                    ((mStatus[11] >= 0x09) && (mStatus[11] <= 0x0D)) ||
                    (((mStatus[11] & 0xFF) >= 0x17) && ((mStatus[11] & 0xFF) <= 0xFF)) ){
            error = PrinterInfo.ErrorCode.ERROR_NO_CASSETTE;
        } else {
            // The empty check needs both byte 10 and byte 17 to be zero; if either is non-zero,
            // the paper is reported as fine.
            if((mStatus[10] == 0x00) && (mStatus[17] == 0x00)){
                error = PrinterInfo.ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
            }
        }

        return error;
    }

    /**
     *
     * Checking printer status.
     *
     */
    @Override
    public ProcessStatus checkStatus(){
        // Reads mStatus as currently stored, indexing up to byte 22, and overwrites mError in
        // every branch except PRINT_COMPLETE and the two mode replies.
        ProcessStatus status;
        //check status
        switch(mStatus[18]){
            case 0x00:
                // The printer identity is checked before the paper, so checkPaper runs only on a
                // reply from the expected model. The first error found is the one kept in mError.
                mError = checkPrinter();
                if(mError != PrinterInfo.ErrorCode.ERROR_NONE){
                    status = ProcessStatus.PROCESS_ERROR_OCCURED;
                    break;
                }
                mError = checkPaper();
                if(mError != PrinterInfo.ErrorCode.ERROR_NONE){
                    status = ProcessStatus.PROCESS_ERROR_OCCURED;
                    break;
                }
                status = ProcessStatus.PROCESS_REPLY_OK;
                break;
            case 0x01:
                // mError is left as it was, so a value from an earlier call remains.
                status = ProcessStatus.PROCESS_PRINT_COMPLETE;
                break;
            case 0x02:
                mError = checkError();
                status = ProcessStatus.PROCESS_ERROR_OCCURED;
                break;
            case 0x05:
                // Byte 22 separates the start of cooling from its end. Any other value is treated
                // as a communication error.
                if(mStatus[22] == 0x03){
                    mError = PrinterInfo.ErrorCode.ERROR_OVERHEAT;
                    status = ProcessStatus.PROCESS_COOLING_START;
                }else if(mStatus[22] == 0x04){
                    mError = PrinterInfo.ErrorCode.ERROR_NONE;
                    status = ProcessStatus.PROCESS_COOLING_END;
                }else{
                    mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                    status = ProcessStatus.PROCESS_ERROR_OCCURED;
                }
                break;
            case 0x06:
                // status byte 19 tells edit / normal mode
                if(mStatus[19] == 0x00) {
                    status = ProcessStatus.PROCESS_REPLY_EDIT;
                }else if(mStatus[19] == 0x01) {
                    status = ProcessStatus.PROCESS_REPLY_NORMAL;
                }else {
                    // Only byte 19 values 0x00 and 0x01 are accepted; for example, 0x02 gives
                    // ERROR_COMMUNICATION_ERROR.
                    mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                    status = ProcessStatus.PROCESS_ERROR_OCCURED;
                }
                break;
            default:
                // Byte 18 values 0x03, 0x04 and any value above 0x06 end here.
                mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                status = ProcessStatus.PROCESS_ERROR_OCCURED;
                break;
        }
        return status;
    }

    /**
     * Sleeps the calling thread. If interrupted, it logs and returns early without restoring the
     * interrupt flag.
     */
    private void wait(int msec) {
        try {
            Thread.sleep(msec);
        }
        catch (java.lang.InterruptedException e) {
            Log.e("Brother Print SDK", "InterruptedException is catched in wait method.");
        }
    }

}
