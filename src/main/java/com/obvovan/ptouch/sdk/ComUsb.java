/*
 * Drives a printer over Android USB host mode: it picks the first attached device whose vendor and
 * product ids are on a fixed list, opens interface 0 with its bulk endpoints, and runs one job on
 * a background thread. startCommunication starts CommunicationThread, which resets the job state
 * and connects through setDevice. It then either prints (status request, status read, data
 * transfer) or transfers a template, and finally closes the connection. Every write goes through
 * WriteToEndPiont, which splits data into bulk transfers of up to 1000 bytes, and status replies
 * land in the inherited mStatusData32 buffer. setUsbManager must run first, because setDevice
 * fails while the static device or manager is null.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.Iterator;

public class ComUsb extends Communication {
    /**
     * Static, so all instances share the manager and the chosen device; calling setUsbManager on
     * any instance replaces both for every instance.
     */
    public static UsbManager mUsbManager;
    public static UsbDevice mDevice;
    /**
     * Filled by setDevice; mConnection stays null until openDevice succeeds and is set back to
     * null by closeConnection.
     */
    private UsbEndpoint mEndPointIn = null;
    private UsbEndpoint mEndPointOut = null;
    private UsbDeviceConnection mConnection = null;

    /**
     * isBrotherPrinter accepts a device only when its vendor id equals this value and its product
     * id is one of the constants below; other product ids from the same vendor are rejected.
     */
    static final private int VENDORID_BROTHER = 0x4F9;
    static final private int PRODUCTID_PJ522 = 0x2032;
    static final private int PRODUCTID_PJ523 = 0x2033;
    static final private int PRODUCTID_PJ520 = 0x2034;
    static final private int PRODUCTID_PJ560 = 0x2035;
    static final private int PRODUCTID_PJ562 = 0x2036;
    static final private int PRODUCTID_PJ563 = 0x2037;
    static final private int PRODUCTID_PJ622 = 0x203d;
    static final private int PRODUCTID_PJ623 = 0x203e;
    static final private int PRODUCTID_PJ662 = 0x203f;
    static final private int PRODUCTID_PJ663 = 0x2040;
    static final private int PRODUCTID_QL580N = 0x2029;
    static final private int PRODUCTID_QL710W = 0x2043;
    static final private int PRODUCTID_QL720NW = 0x2044;
    static final private int PRODUCTID_RJ4030 = 0x2045;
    static final private int PRODUCTID_RJ4040 = 0x2046;
    static final private int PRODUCTID_MW140BT = 0x2010;
    static final private int PRODUCTID_MW145BT = 0x203B;
    static final private int PRODUCTID_MW260 = 0x2024;
    static final private int PRODUCTID_TD2020 = 0x2055;
    static final private int PRODUCTID_TD2120N = 0x2057;
    static final private int PRODUCTID_TD2130N = 0x2058;

    public ComUsb() {

    }

    /**
     * mDevice is cleared before the scan, so a call that finds nothing leaves it null and the next
     * setDevice fails. The first matching device in the manager's list wins, and a null manager
     * scans nothing and returns false.
     */
    public boolean setUsbManager(UsbManager manager) {
        UsbDevice device;
        mDevice = null;
        boolean ret = false;
        mUsbManager = manager;
        if (mUsbManager != null) {
            Iterator<UsbDevice> it = mUsbManager.getDeviceList().values().iterator();
            while (it.hasNext()) {
                device = it.next();
                if (isBrotherPrinter(device)) {
                    mDevice = device;
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    public UsbDevice getUsbDevice() {
        return mDevice;
    }

    @Override
    protected boolean closeConnection() {
        // In multi-print mode the connection is left open for the next job; the result is true in
        // every case.
        if (mIsMultiPrint == false && mConnection != null) {
            mConnection.close();
            mIsConnected = false;
            mConnection = null;
        }
        return true;
    }

    /**
     * A null device or another vendor id gives false without the product id being looked at.
     */
    private boolean isBrotherPrinter(UsbDevice device) {
        boolean bRet = false;
        if (device != null) {
            if (device.getVendorId() == VENDORID_BROTHER) {
                switch (device.getProductId()) {
                    case PRODUCTID_PJ522:
                    case PRODUCTID_PJ523:
                    case PRODUCTID_PJ520:
                    case PRODUCTID_PJ560:
                    case PRODUCTID_PJ562:
                    case PRODUCTID_PJ563:
                    case PRODUCTID_PJ622:
                    case PRODUCTID_PJ623:
                    case PRODUCTID_PJ662:
                    case PRODUCTID_PJ663:
                    case PRODUCTID_QL580N:
                    case PRODUCTID_QL710W:
                    case PRODUCTID_QL720NW:
                    case PRODUCTID_RJ4030:
                    case PRODUCTID_RJ4040:
                    case PRODUCTID_MW140BT:
                    case PRODUCTID_MW145BT:
                    case PRODUCTID_MW260:
                    case PRODUCTID_TD2020:
                    case PRODUCTID_TD2120N:
                    case PRODUCTID_TD2130N:
                        bRet = true;
                        break;
                    default:
                        bRet = false;
                        break;
                }
            }
        }

        return bRet;
    }

    private boolean setDevice() {
        // When a multi-print job left the connection open, mIsConnected is still true, so the open
        // connection and endpoints are reused without reopening.
        if (mIsConnected == false) {
            sendMessage(PrinterInfo.Msg.MESSAGE_START_CONNECT);
            mConnection = null;
            mEndPointOut = null;
            mEndPointIn = null;
            if (mDevice == null || mUsbManager == null) {
                return false;
            }
            if (mDevice.getInterfaceCount() == 0) {
                return false;
            }
            // Only interface 0 is searched; among its bulk endpoints, the last OUT one and the
            // last non-OUT one found are kept.
            UsbInterface intf = mDevice.getInterface(0);
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint ep = intf.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        mEndPointOut = ep;
                    } else {
                        mEndPointIn = ep;
                    }
                }
            }

            // A missing IN endpoint is tolerated only when statusRequestCheck is false, since no
            // status is then read; a missing OUT endpoint fails in every case.
            if (mEndPointOut == null || mEndPointIn == null) {
                if (statusRequestCheck() == true || mEndPointOut == null) {
                    return false;
                }
            }

            mConnection = mUsbManager.openDevice(mDevice);
            // claimInterface is called with force true, so a kernel driver bound to the interface
            // is detached if needed.
            if (mConnection != null && mConnection.claimInterface(intf, true)) {
                sendMessage(PrinterInfo.Msg.MESSAGE_END_CONNECTED);
                // Only multi-print sets mIsConnected; otherwise every job reconnects, because
                // closeConnection closes after each job.
                if (mIsMultiPrint == true) {
                    mIsConnected = true;
                }
            } else {
                // closeConnection keeps the connection in multi-print mode, so it is closed here.
                if (mIsMultiPrint == true && mConnection != null) {
                    mConnection.close();
                }
                closeConnection();
                return false;
            }
        }
        return true;
    }

    /**
     * Sends iWriteByte bytes in chunks of at most 1000, each with a fixed 2000 ms transfer
     * timeout. iWriteByte must not exceed buff.length. iTimeout in milliseconds becomes loop passes
     * of up to 2000 ms each, raised to at least 1 + buff.length / 1000, e.g. 3 for 2500 bytes.
     */
    public boolean WriteToEndPiont(byte[] buff, int iWriteByte, int iTimeout) {
        boolean bRet = false;
        int iWriteAllByte = iWriteByte;
        int iWriteByteMax = 1000;

        byte[] byteTempBuff = new byte[iWriteByteMax];
        int iWritePos = 0;
        int iTimeOutPlus = 1;
        iTimeOutPlus += (buff.length / iWriteByteMax);
        // Example: iTimeout 5000 gives 5000 / 2000 = 2 passes, which beats the floor of 1 for a
        // 3-byte buffer. The count is tested after each transfer, so N passes allow N + 1 chunk
        // transfers before false is returned.
        iTimeout /= 2000;
        if (iTimeout < iTimeOutPlus) {
            iTimeout = iTimeOutPlus;
        }

        // Runs only while more than 1000 bytes remain, so the last 1 to 1000 bytes always go in
        // the single transfer below. For 2500 bytes, two 1000-byte chunks are sent here and 500
        // bytes below. A short transfer advances by the bytes actually taken, and a failed one by
        // none, yet each still uses up a pass.
        while (iWriteAllByte > iWriteByteMax) {
            // The copy stays within buff because iWritePos plus the remaining count equals the
            // requested size, and more than 1000 bytes remain here.
            System.arraycopy(buff, iWritePos, byteTempBuff, 0, byteTempBuff.length);
            iWriteByte = mConnection.bulkTransfer(mEndPointOut, byteTempBuff, iWriteByteMax, 2000);
            if (iWriteByte > 0) {
                iWriteAllByte -= iWriteByte;
                iWritePos += iWriteByte;
            }

            if (iTimeout <= 0) {
                return bRet;
            }
            iTimeout--;
        }

        System.arraycopy(buff, iWritePos, byteTempBuff, 0, iWriteAllByte);
        iWriteByte = mConnection.bulkTransfer(mEndPointOut, byteTempBuff, iWriteAllByte, 2000);
        // The whole remainder has to go in one transfer; the tail is not retried.
        if (iWriteByte == iWriteAllByte) {
            bRet = true;
        }

        return bRet;
    }

    @Override
    public boolean statusRequest() {
        boolean bRet = true;
        // Fixed three-byte status request; the reply is read separately by readPrinterStatus.
        byte[] buff = {0x1b, 0x69, 0x53};
        sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_STATUS_REQUEST);
        // A 3-byte buffer skips the chunk loop and goes straight to the final single transfer.
        if (WriteToEndPiont(buff, buff.length, 5000) == false) {
            bRet = false;
        } else {
            sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_STATUS_REQUEST);
        }
        return bRet;
    }

    /**
     * Each outer pass tries up to 10 reads of 1000 ms each, then sleeps 100 ms, until iTimeout
     * milliseconds have passed. Success needs one read that fills the whole status buffer.
     */
    @Override
    public boolean readPrinterStatus(int iTimeout) {
        boolean bRet = true;
        sendMessage(PrinterInfo.Msg.MESSAGE_START_READ_PRINTER_STATUS);
        int iReadAllByte = 0;
        long start = System.currentTimeMillis();
        // Each read asks for the full buffer, and the method returns as soon as one read fills it.
        // Partial reads are not combined, because iReadAllByte is overwritten by each read.
        while (iReadAllByte < mStatusData32.length) {
            int count = 10;
            while (count > 0) {
                iReadAllByte = mConnection.bulkTransfer(mEndPointIn, mStatusData32, mStatusData32.length, 1000);
                if (iReadAllByte == mStatusData32.length) {
                    sendMessage(PrinterInfo.Msg.MESSAGE_END_READ_PRINTER_STATUS);
                    return bRet;
                }
                count--;
            }
            // Elapsed time is checked only after a batch of 10 reads, so at least one batch always
            // runs. With iTimeout 5000 and a silent printer, ten 1000 ms reads take about 10 s
            // before false is returned.
            if (System.currentTimeMillis() - start >= iTimeout) {
                return false;
            }
            wait(100);
        }

        if (iReadAllByte != mStatusData32.length) {
            bRet = false;
        } else {
            sendMessage(PrinterInfo.Msg.MESSAGE_END_READ_PRINTER_STATUS);
        }

        return bRet;
    }

    @Override
    public boolean dataTransfer() {
        boolean bRet = false;
        // Types 0 and 4 send the model's prepared buffer, cut to getWriteSize bytes; type 1 builds
        // data from mFilePath and type 3 from mByteCommand, each sent whole. Any other type,
        // including 2, which run sends to transferStart, sends nothing and returns false.
        if (mDataType == 0) {
            sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
            // 60000 ms gives 30 passes, raised for large buffers: a 100000-byte buffer gets 1 +
            // 100 = 101.
            bRet = WriteToEndPiont(mpModel.getPrintData().getBuffer(), mpModel.getWriteSize(), 60000);
            sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
        } else if (mDataType == 1) {
            sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
            PrintData printData = new PrintData();
            printData.createPrnData(mFilePath);
            sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
            sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
            bRet = WriteToEndPiont(printData.getBuffer(), printData.getBuffer().length, 60000);
            sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);

        } else if (mDataType == 3) {
            sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
            PrintData printData = new PrintData(mByteCommand);
            sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
            sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
            bRet = WriteToEndPiont(printData.getBuffer(), printData.getBuffer().length, 60000);
            sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
        } else if (mDataType == 4) {
            sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
            bRet = WriteToEndPiont(mpModel.getPrintData().getBuffer(), mpModel.getWriteSize(), 60000);
            sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
        }
        return bRet;
    }


    /**
     * The result is true on every path except a failed status exchange; other failures are
     * reported only through mError.
     */
    private boolean printStart() {
        if (statusRequestCheck() == true) {
            if (statusRequest() == false || readPrinterStatus(5000) == false) {
                mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                return false;
            }
            // The status is stored before waitForPaper, and checkStatus then judges the stored
            // data; a result other than OK copies the status's error into mError and skips
            // printing.
            mpStatus.setStatusData(mStatusData32);
            if (mIsGetStatus == true) {
                //Status response
            } else {
                waitForPaper();
            }

            if (mpStatus.checkStatus() != Status.ProcessStatus.PROCESS_REPLY_OK) {
                mError = mpStatus.getError();
                return false;
            }

            // Reads the battery level over the open connection and both endpoints, so it has to
            // happen before run calls closeConnection.
            mBattery = mpStatus.getBatteryLevel(mConnection, mEndPointIn, mEndPointOut);
            if (mIsGetStatus == true) {
                //Status response
            } else {
                if (creatData()) {
                    sendDataToPrinter();
                }
            }
        } else {
            // Printers without status support get no status check before data is sent.
            if (mIsGetStatus == true) {
                //Status response
            } else {
                if (creatData()) {
                    sendDataToPrinter();
                }
            }
            // With no error set, the wait of 10000 runs before this method returns, which delays
            // the closeConnection that follows in run.
            if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
                wait(10000);
            }
        }
        return true;
    }

    @Override
    protected boolean transferSendCheck() {
        boolean bRet = true;
        //Printer answers status requests
        if (statusRequestCheck() == true) {
            if (statusRequest() == false || readPrinterStatus(10000) == false) {
                return false;
            }
            // Here the status goes to template, not to mpStatus as when printing.
            template.setStatusData(mStatusData32);

            mBattery = mpStatus.getBatteryLevel(mConnection, mEndPointIn, mEndPointOut);

            //FirmVersion, not asked of this printer unless sending it failed
            if (firmVersionCmd() != true) {
                // firmVersionCmd sends only when status bytes 3 and 4 hold the two values it
                // tests. When it returns false, mError tells the cases apart: ERROR_NONE means the
                // command was not needed and the check passes without a version check. A
                // communication error from a failed send gives false.
                return mError == PrinterInfo.ErrorCode.ERROR_NONE;
            }
            // The reply to the version command overwrites mStatusData32 and is handed to template
            // for versionCheck.
            if (readPrinterStatus(10000) == false) {
                return false;
            }
            template.setStatusData(mStatusData32);
            if (template.versionCheck() == false) {
                bRet = false;
            }
        } else {
            // Template transfer needs a printer that answers status requests; without one the
            // check fails.
            bRet = false;
        }

        return bRet;
    }

    @Override
    protected boolean templateInitCmd() {
        boolean bRet = true;
        // 5000 ms gives at least 2 passes, and more for commands longer than 1000 bytes.
        if (WriteToEndPiont(Template.INIT_COMMAND, Template.INIT_COMMAND.length, 5000) != true) {
            bRet = false;
        }
        return bRet;
    }

    @Override
    protected boolean templateFileStatusCmd() {
        boolean bRet = true;
        if (WriteToEndPiont(Template.FILE_STATUS_COMMAND, Template.FILE_STATUS_COMMAND.length, 5000) != true) {
            bRet = false;
        }
        return bRet;
    }


    private boolean templateDownloadCmd() {
        boolean bRet = true;
        if (WriteToEndPiont(Template.DOWNLOAD_COMMAND, Template.DOWNLOAD_COMMAND.length, 5000) != true) {
            bRet = false;
        }
        return bRet;
    }

    private boolean firmVersionCmd() {
        boolean bRet = false;
        if (mStatusData32[3] == 0x32 && mStatusData32[4] == 0x34) {
            if (WriteToEndPiont(Template.FIRM_VERSION_COMMAND, Template.FIRM_VERSION_COMMAND.length, 5000) == true) {
                bRet = true;
            } else {
                mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
        }

        return bRet;
    }


    @Override
    protected boolean sendTemplateHeader() {
        boolean bRet = false;
        byte[] buff;

        // The download command has to be accepted before the header is sent; if either write
        // fails, the result is false.
        if (templateDownloadCmd() == true) {
            buff = template.getTemplateHeader();
            if (WriteToEndPiont(buff, buff.length, 5000) == true) {
                bRet = true;
            }
        }
        return bRet;
    }

    @Override
    protected boolean sendTemplate(int templateDataSize) {
        boolean bRet = false;
        int iWriteByteMax = Template.WRITE_BLOCK_SIZE;
        int iWritePos = 0;
        byte[] buff;
        byte[] byteTempBuff;
        byte[] byteWriteByte;
        int iSendNativeSize;
        buff = template.getTemplateData();
        // The size to send comes from template.byteArrayToInt and is capped at templateDataSize
        // minus templateSendSize, so the running total never exceeds templateDataSize. If nothing
        // remains, the loop is skipped and true is returned.
        iSendNativeSize = template.byteArrayToInt();
        if (iSendNativeSize > templateDataSize - templateSendSize) {
            iSendNativeSize = templateDataSize - templateSendSize;
        }

        while (iSendNativeSize > 0) {
            // Blocks are at most WRITE_BLOCK_SIZE: two and a half blocks' worth goes as two full
            // blocks and then a half block.
            if (iSendNativeSize > iWriteByteMax) {
                iWriteByteMax = Template.WRITE_BLOCK_SIZE;
            } else {
                iWriteByteMax = iSendNativeSize;
            }
            // Each block is preceded by a separate write of its length, encoded by
            // template.intToByteArray.
            byteWriteByte = template.intToByteArray(iWriteByteMax);
            if (WriteToEndPiont(byteWriteByte, byteWriteByte.length, 5000) != true) {
                return bRet;
            }

            byteTempBuff = new byte[iWriteByteMax];
            System.arraycopy(buff, iWritePos, byteTempBuff, 0, byteTempBuff.length);
            if (WriteToEndPiont(byteTempBuff, byteTempBuff.length, 5000) != true) {
                return bRet;
            }
            iSendNativeSize -= iWriteByteMax;
            iWritePos += iWriteByteMax;
            // templateSendSize grows per block, so after a failed write it still counts the blocks
            // already sent.
            templateSendSize += iWriteByteMax;
        }
        System.gc();
        bRet = true;
        return bRet;
    }

    @Override
    public void cancel() {
        // The connection is closed but kept, so that a running job's next transfer fails instead
        // of finding it null. The job's own closeConnection releases it.
        if (mIsMultiPrint == false && mConnection != null) {
            mConnection.close();
            mIsConnected = false;
        }
    }


    @Override
    public void startCommunication() {
        // A new Parameter is made for each job, and run takes the model from it.
        mPrinterParam = new Parameter();
        // Returns at once; the job runs on the new thread, and callers see its outcome through
        // mError and mIsThreadEnd.
        CommunicationThread communicationThread = new CommunicationThread();
        //Start the Thread
        communicationThread.start();
    }

    public class CommunicationThread extends Thread {
        @Override
        public void run() {
            //Initialization
            mBattery = -1;
            // Reset at the start of each job, so an error, battery level or status data left by an
            // earlier job is not reported again.
            mError = PrinterInfo.ErrorCode.ERROR_NONE;
            Arrays.fill(mStatusData32, (byte) 0x00);
            mIsThreadEnd = false;

            createPrinterModel(mPrinterParam.getModel());

            if (setDevice()) {
                // Type 2 is the template transfer; every other type goes through printStart.
                if (mDataType == 2) {
                    //Transfer the template
                    transferStart();
                } else {
                    //Print
                    printStart();
                }
            } else {
                mError = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
            }
            //Close the connection
            closeConnection();
            // Set last, so a caller polling it sees the end only after closeConnection has run.
            mIsThreadEnd = true;

        }
    }
}
