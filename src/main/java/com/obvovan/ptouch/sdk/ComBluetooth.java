/*
 * Sends print jobs and template data to a printer over a Bluetooth RFCOMM socket.
 * startCommunication launches a worker thread that reuses an open connection or picks a bonded
 * device by address and runs printStart or transferStart on it. Both of those drive the same
 * chain: prepareConnection builds the socket, startConnection connects it, setStream takes its
 * streams, and closeConnection tears it down. In multi-print mode mIsConnected stays true after
 * setStream, so later jobs skip every connection step until the connection is closed.
 */
package com.obvovan.ptouch.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

@TargetApi(5)
public class ComBluetooth extends Communication {
    /**
     * Service UUID that prepareConnection passes to createRfcommSocketToServiceRecord.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mPrinterDevice;
    private BluetoothSocket mBluetoothSocket;

    /**
     * Worker thread for one job; mIsThreadEnd is false while it runs and set true on every exit
     * path, so callers can poll it.
     */
    public class CommunicationThread extends Thread {
        public CommunicationThread() {
        }

        /**
         * Resets the battery level, error and 32-byte status buffer so no result from an earlier
         * job leaks into this one.
         */
        public void run() {
            boolean bRet;
            mBattery = -1;
            mError = PrinterInfo.ErrorCode.ERROR_NONE;
            Arrays.fill(mStatusData32, (byte) 0x00);
            mIsThreadEnd = false;
            // An open connection (multi-print) is reused directly, with no device lookup.
            if (mIsConnected) {
                if (mDataType == 2) {
                    transferStart();
                } else {
                    printStart();
                }
                mIsThreadEnd = true;
            } else {
                // Device choice order: the caller's MAC address if set, otherwise the address
                // stored by the SDK, then every bonded device in turn.
                createPrinterModel(mPrinterParam.getModel());
                boolean bFoundPrinter;
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    if (!mPrinterParam.getMacAddress().equalsIgnoreCase("")) {
                        bFoundPrinter = false;
                        for (BluetoothDevice device : pairedDevices) {
                            // The comparison is case-sensitive, so the given address must match
                            // the adapter's letter case exactly.
                            if (device.getAddress().equals(mPrinterParam.getMacAddress())) {
                                bFoundPrinter = true;
                                mPrinterDevice = device;
                                if (mDataType == 2) {
                                    bRet = transferStart();
                                } else {
                                    bRet = printStart();
                                }
                                // Only a true result ends the search; a false one breaks out, and
                                // because bFoundPrinter is already true, mError keeps whatever
                                // printStart or transferStart set.
                                if (bRet) {
                                    mIsThreadEnd = true;
                                    return;
                                }
                                break;
                            }
                        }
                        if (!bFoundPrinter) {
                            mError = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
                        }
                    } else {
                        // If the stored device fails, control falls through to the loop below,
                        // which tries it a second time along with every other bonded device.
                        if (!mPrinterParam.getMacAddressBySDK().equalsIgnoreCase("")) {
                            for (BluetoothDevice device : pairedDevices) {
                                if (device.getAddress().equals(
                                        mPrinterParam.getMacAddressBySDK())) {
                                    mPrinterDevice = device;
                                    if (mDataType == 2) {
                                        bRet = transferStart();
                                    } else {
                                        bRet = printStart();
                                    }
                                    if (bRet) {
                                        mIsThreadEnd = true;
                                        return;
                                    }
                                    break;
                                }
                            }
                        }
                        // Each address is stored before its attempt, so the device that succeeds
                        // is the one left in mPrinterParam; e.g. with bonded A and B, A failing
                        // and B succeeding leaves B stored.
                        for (BluetoothDevice device : pairedDevices) {
                            mPrinterDevice = device;
                            mPrinterParam.setMacAddressBySDK(device.getAddress());
                            if (mDataType == 2) {
                                bRet = transferStart();
                            } else {
                                bRet = printStart();
                            }
                            if (bRet) {
                                mIsThreadEnd = true;
                                return;
                            }
                        }
                    }
                } else {
                    // No bonded devices at all counts as the printer not being found.
                    mError = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
                }
                mIsThreadEnd = true;
            }
        }
    }

    /**
     * Replaces mPrinterParam and returns at once; the job runs on the new thread.
     */
    public void startCommunication() {
        mPrinterParam = new Parameter();
        CommunicationThread communicationThread = new CommunicationThread();
        communicationThread.start();
    }

    /**
     * Must be called before startCommunication, because run and prepareConnection dereference this
     * adapter without a null check.
     */
    public void setBluetooth(BluetoothAdapter bluetoothAdapter) {
        this.mBluetoothAdapter = bluetoothAdapter;
    }

    /**
     * Creates the socket only; the null streams make closeConnection skip them if a later step
     * fails.
     */
    public boolean prepareConnection() {
        if (mIsConnected) {
            return true;
        }
        boolean bRet = true;
        sendMessage(PrinterInfo.Msg.MESSAGE_START_COMMUNICATION);
        mInStream = null;
        mOutStream = null;
        try {
            mBluetoothSocket = mPrinterDevice.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e1) {
            mError = PrinterInfo.ErrorCode.ERROR_CREATE_SOCKET_FAILED;
            Log.e("Brother Print SDK",
                    "IOException is catched in createRfcommSocketToServiceRecord method.");
            bRet = false;
        }
        // Discovery is stopped whether or not the socket was created, because an active discovery
        // scan slows the connect that follows.
        mBluetoothAdapter.cancelDiscovery();
        return bRet;
    }

    /**
     * connect() blocks until the link is up or fails; a failure is recorded as
     * ERROR_CONNECT_SOCKET_FAILED and the socket is left for closeConnection.
     */
    public boolean startConnection() {
        if (mIsConnected) {
            return true;
        }
        sendMessage(PrinterInfo.Msg.MESSAGE_START_CONNECT);
        try {
            mBluetoothSocket.connect();
        } catch (IOException e) {
            mError = PrinterInfo.ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
            Log.e("Brother Print SDK", "IOException is catched in connect method.");
            Log.e("Brother Print SDK", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Calls wait(500) before taking the streams; mIsConnected is set only here and only in
     * multi-print mode.
     */
    public boolean setStream() {
        if (mIsConnected) {
            return true;
        }
        wait(500);

        try {
            mOutStream = mBluetoothSocket.getOutputStream();
        } catch (IOException e) {
            mError = PrinterInfo.ErrorCode.ERROR_GET_OUTPUT_STREAM_FAILED;
            Log.e("Brother Print SDK", "IOException is catched in getOutputStream method method.");
            return false;
        }
        try {
            mInStream = mBluetoothSocket.getInputStream();
        } catch (IOException e) {
            mError = PrinterInfo.ErrorCode.ERROR_GET_INPUT_STREAM_FAILED;
            Log.e("Brother Print SDK", "IOException is catched in getInputStream method method.");
            return false;
        }
        sendMessage(PrinterInfo.Msg.MESSAGE_END_CONNECTED);
        if (mIsMultiPrint) {
            mIsConnected = true;
        }
        return true;

    }

    /**
     * Does nothing in multi-print mode, which is what keeps the connection open between jobs; the
     * first IOException stops the remaining closes and leaves mIsConnected unchanged.
     */
    protected boolean closeConnection() {
        if (mIsMultiPrint) {
            return true;
        }
        sendMessage(PrinterInfo.Msg.MESSAGE_START_SOCKET_CLOSE);
        try {
            if (mInStream != null) {
                mInStream.close();
            }
            if (mOutStream != null) {
                mOutStream.close();
            }
            if (mBluetoothSocket != null) {
                mBluetoothSocket.close();
            }
            mIsConnected = false;
            wait(500);
        } catch (IOException e) {
            mError = PrinterInfo.ErrorCode.ERROR_CLOSE_SOCKET_FAILED;
            Log.e("Brother Print SDK", "IOException is catched in close method.");
            return false;
        }
        sendMessage(PrinterInfo.Msg.MESSAGE_END_SOCKET_CLOSE);
        return true;
    }

    public void cancel() {
        closeConnection();
    }

    /**
     * Returns false only when the printer could not be used (connection failure, or
     * ERROR_NOT_SAME_MODEL), which makes run try the next bonded device; true means the printer
     * was reached, and any printer-side error is left in mError.
     */
    public boolean printStart() {
        if (!prepareConnection()) {
            closeConnection();
            return false;
        }
        if (!startConnection()) {
            closeConnection();
            return false;
        }
        if (!setStream()) {
            closeConnection();
            return false;
        }
        // When statusRequestCheck is false, no status exchange takes place: data is created and
        // sent straight away, and wait(10000) is called only when no error is recorded before the
        // close.
        if (!statusRequestCheck()) {
            if (!mIsGetStatus) {
                if (creatData()) {
                    sendDataToPrinter();
                }
            }
            if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
                wait(10000);
            }
            closeConnection();
            return true;
        }
        if (!statusRequest()) {
            mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            closeConnection();
            return false;
        }
        // The argument passes a 5000 timeout to readPrinterStatus, which fills mStatusData32 for
        // the status check below.
        if (!readPrinterStatus(5000)) {
            mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            closeConnection();
            return false;
        }
        mpStatus.setStatusData(mStatusData32);
        // waitForPaper is skipped when only the status was requested.
        if (!mIsGetStatus) {
            waitForPaper();
        }
        if (mpStatus.checkStatus() != Status.ProcessStatus.PROCESS_REPLY_OK) {
            mError = mpStatus.getError();
            if (mError == PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL) {
                closeConnection();
                return false;
            }
            // The battery level is still read on a printer-reported error so the caller gets it
            // alongside mError.
            mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
            closeConnection();
            return true;
        }
        mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
        if (!mIsGetStatus) {
            // A data type of 3 needs its template key to exist on the printer before any data is
            // created.
            if ((mDataType == 3) && !templateKeyExists()) {
                mError = PrinterInfo.ErrorCode.ERROR_WRONG_TEMPLATE_KEY;
                closeConnection();
                return true;
            }
            if (creatData()) {
                sendDataToPrinter();
            }
        }
        closeConnection();
        return true;


    }

    /**
     * Performs the same connection steps as printStart but never closes the connection, so the
     * caller must; both status reads use a 10000 timeout and feed the template object instead of
     * mpStatus.
     */
    protected boolean transferSendCheck() {
        if (!prepareConnection()) {
            return false;
        }
        if (!startConnection()) {
            return false;
        }
        if (!setStream()) {
            return false;
        }
        if (!statusRequestCheck()) {
            return false;
        }
        if (!statusRequest()) {
            return false;
        }
        if (!readPrinterStatus(10000)) {
            return false;
        }
        template.setStatusData(mStatusData32);
        mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);

        // no firm version request for this printer, nothing more to check, unless sending it failed
        if (!firmVersionCmd()) {
            return mError == PrinterInfo.ErrorCode.ERROR_NONE;
        }
        // Check the firm version
        if (!readPrinterStatus(10000)) {
            // A missing version reply counts as failure.
            return false;
        }
        template.setStatusData(mStatusData32);
        if (!template.versionCheck()) {
            return false;
        }
        return true;
    }

    /**
     * Sends the fixed init command; an IOException returns false without setting mError.
     */
    protected boolean templateInitCmd() {
        boolean bRet = true;
        try {
            mOutStream.write(Template.INIT_COMMAND, 0, Template.INIT_COMMAND.length);
            mOutStream.flush();
        } catch (IOException e) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Same pattern as templateInitCmd, for the file status command.
     */
    protected boolean templateFileStatusCmd() {
        boolean bRet = true;
        try {
            mOutStream.write(Template.FILE_STATUS_COMMAND, 0, Template.FILE_STATUS_COMMAND.length);
            mOutStream.flush();
        } catch (IOException e) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Used only by sendTemplateHeader, which ignores its result.
     */
    private boolean templateDownloadCmd() {
        boolean bRet = true;
        try {
            mOutStream.write(Template.DOWNLOAD_COMMAND, 0, Template.DOWNLOAD_COMMAND.length);
            mOutStream.flush();
        } catch (IOException e) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * The command is sent only when status bytes 3 and 4 hold these values; false means either not
     * sent or a failed write, and only the failed write sets mError.
     */
    private boolean firmVersionCmd() {
        boolean bRet = false;
        try {
            if (mStatusData32[3] == 0x32 && mStatusData32[4] == 0x34) {
                mOutStream.write(Template.FIRM_VERSION_COMMAND, 0,
                        Template.FIRM_VERSION_COMMAND.length);
                mOutStream.flush();
                bRet = true;
            }
        } catch (IOException e) {
            mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            bRet = false;
        }
        return bRet;

    }

    /**
     * A failure of the download command is not reported; only a failed header write returns false.
     */
    protected boolean sendTemplateHeader() {
        boolean bRet = true;
        try {
            templateDownloadCmd();
            byte buffer[] = template.getTemplateHeader();
            mOutStream.write(buffer, 0, buffer.length);
            mOutStream.flush();
        } catch (IOException e) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * templateSendSize is a field that totals bytes over calls, so each call sends at most what
     * remains of templateDataSize; e.g. size 500, 0 sent, 450 announced by byteArrayToInt: 200,
     * 200 and 50 are written, leaving 450 sent and a cap of 50 on the next call.
     */
    protected boolean sendTemplate(int templateDataSize) {
        boolean bRet = true;
        int writePos = 0;
        int iSendNativeSize = 0;
        int iWriteByteMax = Template.WRITE_BLOCK_SIZE;
        int iWriteByte = 0;
        byte[] byteWriteByte = new byte[4];
        byte[] buff = template.getTemplateData();

        try {
            iSendNativeSize = template.byteArrayToInt();
            // Caps this call so the running total never passes templateDataSize.
            if (iSendNativeSize > (templateDataSize - templateSendSize)) {
                iSendNativeSize = templateDataSize - templateSendSize;
            }

            // send in chunks of at most 200 bytes, each preceded by its 4-byte length
            while (iSendNativeSize > 0) {
                iWriteByteMax = iSendNativeSize;
                if (iSendNativeSize > Template.WRITE_BLOCK_SIZE) {
                    iWriteByteMax = Template.WRITE_BLOCK_SIZE;
                }
                iWriteByte = iWriteByteMax;
                byteWriteByte = template.intToByteArray(iWriteByte);
                // The 4-byte length from intToByteArray goes out just before its data block.
                mOutStream.write(byteWriteByte, 0, 4);
                mOutStream.write(buff, writePos, iWriteByte);
                iSendNativeSize -= iWriteByte;
                writePos += iWriteByte;
                templateSendSize += iWriteByte;
            }

        } catch (IOException e) {
            bRet = false;
        } catch (Exception e) {
            bRet = false;
        }
        System.gc();
        return bRet;
    }
}
