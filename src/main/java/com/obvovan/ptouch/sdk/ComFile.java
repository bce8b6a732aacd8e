/*
 * Writes the print data that the shared Communication code generates into a file instead of
 * sending it to a printer. startCommunication runs a worker thread that sets up the printer model
 * and calls printStart, which creates the data and hands it to sendDataToFile. That method picks
 * the buffer by data type, writes it through writeToFile to the folder and file set by
 * setSavePath, and reports the outcome with messages. Template transfer is not supported here:
 * transferStart always returns false, and cancel does nothing.
 */
package com.obvovan.ptouch.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ComFile extends Communication {
    /**
     * Static, so the save path set on one instance applies to every instance.
     */
    private static String mSaveFolder;
    private static String mSaveFile;

    public class CommunicationThread extends Thread {
        public CommunicationThread() {
        }

        /**
         * Resets the battery level, error and status buffer before the job, and sets mIsThreadEnd
         * once printStart or transferStart returns.
         */
        public void run() {
            mBattery = -1;
            mError = PrinterInfo.ErrorCode.ERROR_NONE;
            Arrays.fill(mStatusData32, (byte) 0x00);
            mIsThreadEnd = false;
            createPrinterModel(mPrinterParam.getModel());
            if (mDataType == 2) {
                transferStart();
            } else {
                printStart();
            }
            mIsThreadEnd = true;
        }
    }

    public void startCommunication() {
        mPrinterParam = new Parameter();
        CommunicationThread communicationThread = new CommunicationThread();
        communicationThread.start();
    }

    public void setSavePath(String pathName, String fileName) {
        mSaveFolder = pathName;
        mSaveFile = fileName;
    }

    /**
     * Fails with false when the folder or file name is null or empty; otherwise a file that
     * already exists is deleted and rewritten from the first len bytes of data.
     */
    public boolean writeToFile(byte[] data, int len) {
        int iWriteAllByte = len;
        boolean bRet = true;
        if (mSaveFolder == null || mSaveFile == null || mSaveFolder.equals("") || mSaveFile.equals("")) {
            return false;
        }

        File newdir = new File(mSaveFolder);
        if (!newdir.exists()) {
            // mkdir makes only the last folder, so a missing parent folder makes the stream
            // creation below fail, which returns false.
            newdir.mkdir();
        }
        File dstFile = new File(mSaveFolder + "/" + mSaveFile);
        if(dstFile.exists()) dstFile.delete();

        try (OutputStream output = new FileOutputStream(dstFile)) {
            final int DEFAULT_BUFFER_SIZE = 1024 * 4;
            int index = 0;
            // Writes in 4096-byte pieces plus a remainder; e.g. len 10000 gives 4096, 4096, then
            // 1808, and len 0 gives an empty file.
            while(iWriteAllByte > DEFAULT_BUFFER_SIZE){
                output.write(data, index, DEFAULT_BUFFER_SIZE);
                iWriteAllByte -= DEFAULT_BUFFER_SIZE;
                index += DEFAULT_BUFFER_SIZE;
            }
            output.write(data, index, iWriteAllByte);
        } catch(IOException e) {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Type 0 and type 4 write the model's buffer up to its write size, type 1 builds data from
     * mFilePath, and type 3 wraps mByteCommand; any other type writes nothing.
     */
    private void sendDataToFile() {
        boolean bSend = true;

        if (mDataType == 0) {
            sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
            bSend = writeToFile(mpModel.getPrintData().getBuffer(), mpModel.getWriteSize());
            sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
        } else if (mDataType == 1) {
            sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
            PrintData printData = new PrintData();
            printData.createPrnData(mFilePath);
            sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
            sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
            bSend = writeToFile(printData.getBuffer(), printData.getBuffer().length);
            sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
        } else if (mDataType == 3) {
            sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
            PrintData printData = new PrintData(mByteCommand);
            sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
            sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
            bSend = writeToFile(printData.getBuffer(), printData.getBuffer().length);
            sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
        } else if (mDataType == 4) {
            sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
            bSend = writeToFile(mpModel.getPrintData().getBuffer(), mpModel.getWriteSize());
            sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
        }

        // A failed write is reported as a communication error, and the final message follows
        // mError, so an error set earlier also gives MESSAGE_PRINT_ERROR.
        if (!bSend) {
            mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
        }

        if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
            sendMessage(PrinterInfo.Msg.MESSAGE_PRINT_COMPLETE);
        } else {
            sendMessage(PrinterInfo.Msg.MESSAGE_PRINT_ERROR);
        }
        System.gc();
    }

    /**
     * Returns false with no message when only status was requested or creatData fails.
     */
    private boolean printStart() {
        if (!mIsGetStatus && creatData()) {
            sendDataToFile();
        } else {
            return false;
        }
        return true;
    }

    public void cancel() {

    }

    protected boolean transferStart() {
        return false;
    }


}
