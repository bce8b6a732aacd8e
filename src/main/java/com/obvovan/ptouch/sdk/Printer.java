package com.obvovan.ptouch.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.Foxit.AndJFPDFEMB.AndrJFPDFEMB;
import com.obvovan.ptouch.sdk.PrinterInfo.Margin;
import com.obvovan.ptouch.sdk.PrinterInfo.Orientation;
import com.obvovan.ptouch.sdk.PrinterInfo.Port;
import com.obvovan.ptouch.sdk.PrinterInfo.PrintMode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import jp.co.brother.adev.devicefinder.lib.DevSet;
import jp.co.brother.adev.devicefinder.lib.DeviceFinder;

/**
 * This class have methods which communicates with the printer.
 *
 */
public class Printer {
    /** Name of temporarily file for printing. */
    private static final String TEMP_FILE_NAME = "";
    public static final String ACTION = "Brother Print SDK Service";
    /** Save folder of the process file for printing. */
    public static final String TEMP_FILE_PATH = "/com.obvovan.ptouch.sdk";
    public static String byteFilePath;

    private Communication mCom;
    protected Parameter printerParam;
    private UsbManager mUsbManager;
    protected BluetoothAdapter mBluetoothAdapter;

    private ArrayList<Byte> byteCommand;
    private String charEncode;

    protected Handler mHandler;
    protected int mMsgType;

    /**
     * Print the file specified by given file path.
     *
     * @param filepath Path of the file which is printed.
     * @return Result data of the method And status data.
     */
    public PrinterStatus printFile(String filepath) {
        // set default data of return value
        PrinterStatus result = new PrinterStatus();
        mCom = getCom();
        if (mCom == null) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_PORT_NOT_SUPPORTED;
            return result;
        }
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        // check if specified file is available
        File file = new File(filepath);
        if (file.exists() == false) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
            return result;
        }
        mCom.mIsGetStatus = false;
        mCom.mIsThreadEnd = false;
        // get extension from print file
        int extensionLocation = 0;
        String extension;
        extensionLocation = filepath.lastIndexOf(".", filepath.length());
        extension =
                filepath.substring(extensionLocation + 1, filepath.length());
        Bitmap bitmap = null;
        // print
        if (extension.equalsIgnoreCase("jpg")
                || extension.equalsIgnoreCase("jpeg")
                || extension.equalsIgnoreCase("bmp")
                || extension.equalsIgnoreCase("png")) {
            // print bitmap file
            bitmap = decodeFile(filepath);
            if (bitmap != null) {
                if (printBitmap(bitmap) == false) {
                    if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                    result.errorCode = PrinterInfo.ErrorCode.ERROR_OUT_OF_MEMORY;
                    return result;
                }
            } else {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                result.errorCode = PrinterInfo.ErrorCode.ERROR_OUT_OF_MEMORY;
                return result;
            }
        } else if (extension.equals("")){
            //porcess and send without checking extension
            sendFile(filepath);
        } else {
        	result.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
            return result;
        }
        while(!mCom.mIsThreadEnd) {
            try {
                Thread.sleep(1000);
            } catch(InterruptedException e) {
            }
        }
        // Sets result data of the method
        result.errorCode = mCom.mError ;
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        // Recycle bitmap
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        // return PrinterStatus
        return result;
    }

    /**
     * Print image data of specified bitmap object.
     *
     * @param bmp Bitmap object which prints.
     * @return Result data of the method And status data.
     */
    public PrinterStatus printImage(Bitmap bmp) {
        // set default data of return value
        PrinterStatus result = new PrinterStatus();
        mCom = getCom();
        if (mCom == null) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_PORT_NOT_SUPPORTED;
            return result;
        }
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        mCom.mIsGetStatus = false;
        mCom.mIsThreadEnd = false;
        if (bmp != null) {
            if (printBitmap(bmp) == false) {
                result.errorCode = PrinterInfo.ErrorCode.ERROR_OUT_OF_MEMORY;
                return result;
            }
        } else {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_OUT_OF_MEMORY;
            return result;
        }

        while(!mCom.mIsThreadEnd) {
            try {
                Thread.sleep(1000);
            } catch(InterruptedException e) {
            }
        }
        // Sets result data of the method
        result.errorCode = mCom.mError ;
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        // return PrinterStatus
        return result;
    }

    /**
     * Get status information of printer.
     *
     * @return Result data of the method And status data.
     */
    public PrinterStatus getPrinterStatus() {
        // set default data of return value
        PrinterStatus result = new PrinterStatus();
        mCom = getCom();
        if (mCom == null) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_PORT_NOT_SUPPORTED;
            return result;
        }
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        mCom.mIsGetStatus = true;
        mCom.mIsThreadEnd = false;
        mCom.startCommunication();

        while(!mCom.mIsThreadEnd) {
            try {
                Thread.sleep(1000);
            } catch(InterruptedException e) {
            }
        }
        // Sets result data of the method
        result.errorCode = mCom.mError ;
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        // return PrinterStatus
        return result;
    }

    /**
     * Transfer the template data file to the printer.
     *
     * @param filepath Path of the file which is transferred.
     * @return Result data of the method And status data.
     */
    public PrinterStatus transfer(String filepath) {
        // set default data of return value
        PrinterStatus result = new PrinterStatus();
        mCom = getCom();
        if (mCom == null) {
        	result.errorCode = PrinterInfo.ErrorCode.ERROR_PORT_NOT_SUPPORTED;
            return result;
        }
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        getByteFilePath();
        // create temporary file of process of template file.
        Template template = new Template();
        File newdir = new File(Template.WORK_PATH);
        if (!newdir.exists()) {
            newdir.mkdir();
        } else {
            // Delete the processed file left on the back when abnormal end.
            template.tempFileDelete();
        }

        // check if specified file is available
        File file = new File(filepath);
        if (file.exists() == false) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
            return result;
        }
        // check if specified file is available for transfer
        if (transferFileCheck(filepath) == false) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
            return result;
        }
        // check if the model supports template transfer
        if (isModelForTemplate() == false) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_TRANS_MODEL;
            return result;
        }
        mCom.mIsGetStatus = false;
        mCom.mIsThreadEnd = false;
        mCom.mFilePath = filepath;
        mCom.mDataType = 2;
        mCom.startCommunication();

        while(!mCom.mIsThreadEnd) {
            try {
                Thread.sleep(1000);
            } catch(InterruptedException e) {
            }
        }
        // Sets result data of the method
        result.errorCode = mCom.mError ;
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        // Delete temporary file of process of template file.
        template.tempFileDelete();
        // return PrinterStatus
        return result;
    }

    /**
     * Check the validation of template data file for the current port.
     *
     * @param filepath Path of the file which is transferred.
     * @return Result data of validation.
     */
    private boolean transferFileCheck(String filepath) {
        boolean result;
        // extenstion check
        PrinterInfo.Port mPort = printerParam.getPort();
        if (mPort == Port.BLUETOOTH || mPort == Port.USB) {
            if (filepath.substring(filepath.length() - 3).equalsIgnoreCase("")) {
                result = true;
            } else {
                result = false;
            }
        } else if (mPort == Port.NET){
            if (filepath.substring(filepath.length() - 3).equalsIgnoreCase("")) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Get directories for temporary files of bytes of process file.
     * @return true:Success, false:Failed
     */
    private boolean getByteFilePath() {
        boolean bRet = true;
        String path = Environment.getExternalStorageDirectory().toString()
                + Printer.TEMP_FILE_PATH;
        File newdir = new File(path);
        if (!newdir.exists()) {
            bRet = newdir.mkdir();
        }
        byteFilePath = path + Printer.TEMP_FILE_NAME;
        return bRet;
    }

    /**
     * Print bitmap file method.
     *
     * @param bitmap Bitmap file which prints.
     * @return true:Success, false:Failed
     */
    private boolean printBitmap(Bitmap bitmap) {
        // set default data of return value
        boolean success = false;
        // correspond a problem of margin
        marginRevise();
        if (getByteFilePath()) {
            mCom.mBitmap = bitmap;
            // set process data
            mCom.mDataType = 0;
            // thread start
            mCom.startCommunication();
            success = true;
        }

        return success;
    }

    /**
     * Send file method.
     *
     * @param filePath File path which prints.
     * @return true:Success, false:Failed
     */
    private boolean sendFile(String filePath) {
        boolean success = true;
        mCom.mFilePath = filePath;
        // set process data
        mCom.mDataType = 1;
        // thread start
        mCom.startCommunication();
        return success;
    }

    /**
     * Print PDF file method.
     *
     * @param filePath PDF file which prints.
     * @return true:Success, false:Failed
     */
    private boolean printPdf(String filePath) {
        // set default data of return value
        boolean success = false;
        printerParam.setPrintMode(PrintMode.FIT_TO_PAGE);
        printerParam.setOrientation(Orientation.PORTRAIT);
        // correspond a problem of margin
        marginRevise();
        if(getByteFilePath()){
            mCom.mFilePath = filePath;
            mCom.mDataType = 4;
            mCom.startCommunication();
            success = true;
        }
        return success;
    }

    /**
     * Get parameter of printing.
     *
     * @return Parameter.
     */
    public PrinterInfo getPrinterInfo() {
        PrinterInfo printerInfo = new PrinterInfo();
        printerParam = new Parameter();
        printerInfo.printerModel = printerParam.getModel();
        printerInfo.port = printerParam.getPort();
        printerInfo.ipAddress = printerParam.getIpAddress();
        printerInfo.macAddress = printerParam.getMacAddress();
        printerInfo.paperSize = printerParam.getPaperSize();
        printerInfo.orientation = printerParam.getOrientation();
        printerInfo.numberOfCopies = printerParam.getNumberOfCopies();
        printerInfo.halftone = printerParam.getHalftone();
        printerInfo.printMode = printerParam.getPrintMode();
        printerInfo.align = printerParam.getAlign();
        printerInfo.valign = printerParam.getVAlign();
        printerInfo.margin = printerParam.getMargin();
        // not shared parameter
        printerInfo.pjCarbon = printerParam.getPjCarbon();
        printerInfo.pjDensity = printerParam.getPjDensity();
        printerInfo.pjFeedMode = printerParam.getPjFeedMode();
        printerInfo.customPaperWidth = printerParam.getCustomPaperWidth();
        printerInfo.customPaperLength = printerParam.getCustomPaperLength();
        printerInfo.customFeed = printerParam.getCustomFeed();
        printerInfo.rjDensity = printerParam.getRjDensity();
        printerInfo.rotate180 = printerParam.isRotate180();
        printerInfo.peelMode = printerParam.isPeelMode();
        return printerInfo;
    }

    /**
     * Set parameter of printing.
     *
     * @param printerInfo Parameter of printing.
     * @return True:Success, False:Faield
     */
    public boolean setPrinterInfo(PrinterInfo printerInfo) {
        printerParam = new Parameter();
        if (printerInfo.printerModel != null) {
            printerParam.setModel(printerInfo.printerModel);
        }
        if (printerInfo.port != null) {
            printerParam.setPort(printerInfo.port);
        }
        printerParam.setIpAddress(printerInfo.ipAddress);
        printerParam.setMacAddress(printerInfo.macAddress);
        if (printerInfo.paperSize != null) {
            printerParam.setPaperSize(printerInfo.paperSize);
        }
        if (printerInfo.orientation != null) {
            printerParam.setOrientation(printerInfo.orientation);
        }
        if (printerInfo.numberOfCopies > 0) {
            printerParam.setNumberOfCopies(printerInfo.numberOfCopies);
        }
        if (printerInfo.halftone != null) {
            printerParam.setHalftone(printerInfo.halftone);
        }
        if (printerInfo.printMode != null) {
            printerParam.setPrintMode(printerInfo.printMode);
        }
        if (printerInfo.align != null) {
            printerParam.setAlign(printerInfo.align);
        }
        if (printerInfo.valign != null) {
            printerParam.setVAlign(printerInfo.valign);
        }
        if (printerInfo.margin != null) {
            printerParam.setMargin(printerInfo.margin);
        }
        // not shared items
        printerParam.setPjCarbon(printerInfo.pjCarbon);
        if(0 <= printerInfo.pjDensity && printerInfo.pjDensity <= 10) {
            printerParam.setPjDensity(printerInfo.pjDensity);
        }
        if(printerInfo.pjFeedMode != null) {
            printerParam.setPjFeedMode(printerInfo.pjFeedMode);
        }
        printerParam.setCustomPaperWidth(printerInfo.customPaperWidth);
        printerParam.setCustomPaperLength(printerInfo.customPaperLength);
        if (printerInfo.customFeed >= 0) {
            printerParam.setCustomFeed(printerInfo.customFeed);
        }
        if(-5 <= printerInfo.rjDensity && printerInfo.rjDensity <= 5) {
            printerParam.setRjDensity(printerInfo.rjDensity);
        }
        printerParam.setRotate180(printerInfo.rotate180);
        printerParam.setPeelMode(printerInfo.peelMode);
        // mode9 always false
        printerParam.setMode9(false);
        return true;
    }

    /**
     * Set custom label info method.
     *
     * @param printerModel Label printer which customize labels.
     * @param filePath Custom label file path.
     * @return true:Success, false:Failed
     */
    public boolean setCustomPaper(PrinterInfo.Model printerModel, String filePath) {
        boolean success = false;
        int filesize = 0;
        File file = new File(filePath);
        // check if specified file is available
        if (file.exists() == false) {
            return false;
        }
        // Default setting
        Parameter.mLabelWidth = 0x00;
        Parameter.mLabelLength = 0x00;
        Parameter.mImageAreaWidth = 0x00;
        Parameter.mImageAreaLength = 0x00;

        Parameter.mPinOffsetLeft = 0x00;
        Parameter.mPinOffsetRight = 0x00;
        Parameter.mPhysicalOffsetX = 0x00;
        Parameter.mPhysicalOffsetY = 0x00;
        Parameter.mLabelType = 0x00;
        // read the custom label file
        byte[] customInfo;
        try (FileInputStream inStream = new FileInputStream(filePath)) {
            filesize = inStream.available();
            customInfo = new byte[filesize];
            int count = 0;
            do {
                customInfo[count] = (byte) inStream.read();
            } while (++count < filesize);
        } catch (Exception e) {
            return success;
        }
        // get path of file.
        String path = Environment.getExternalStorageDirectory().toString()
                + Printer.TEMP_FILE_PATH;
        File newdir = new File(path);
        if (!newdir.exists()) {
            newdir.mkdir();
        }
        String dstFilePath;
        switch (printerModel) {
            case RJ_4030:
            case RJ_4040:
                dstFilePath = path + "/CustomizePaper_RJ.bin";
                // Head info
                // Head check
                if (customInfo.length < 33 || customInfo[5] != 0x37
                        || (customInfo[6] != 0x31 && customInfo[6] != 0x32)) {
                    return false;
                }
                Parameter.mLabelWidth = customInfo[23] & 0x000000FF;
                Parameter.mLabelLength = ((customInfo[25] & 0x000000FF) * 256)
                        + (customInfo[24] & 0x000000FF);
                Parameter.mImageAreaWidth = ((customInfo[30] & 0x000000FF) * 256)
                        + (customInfo[29] & 0x000000FF);
                Parameter.mImageAreaLength = ((customInfo[32] & 0x000000FF) * 256)
                        + (customInfo[31] & 0x000000FF);
                success = copyFile(filePath, dstFilePath);
                break;
            case TD_2020:
            case TD_2120N:
            case TD_2130N:
                dstFilePath = path + "/CustomizePaper_TD.bin";
                // Head info
                // Head check
                if (customInfo.length < 37 || customInfo[9] != 0x35
                        || (customInfo[10] != 0x33 && customInfo[10] != 0x35 && customInfo[10] != 0x36)) {
                    return false;
                }
                Parameter.mLabelWidth = customInfo[27] & 0x000000FF;
                Parameter.mLabelLength = ((customInfo[29] & 0x000000FF) * 256)
                        + (customInfo[28] & 0x000000FF);
                Parameter.mImageAreaWidth = ((customInfo[34] & 0x000000FF) * 256)
                        + (customInfo[33] & 0x000000FF);
                Parameter.mImageAreaLength = ((customInfo[36] & 0x000000FF) * 256)
                        + (customInfo[35] & 0x000000FF);
                success = copyFile(filePath, dstFilePath);
                break;
        }
        return success;
    }

    /**
     * Start PT-T template print.
     * @param key template key
     * @return true:Success, false:Failed
     */
    public boolean startPTTPrint(int key, String encode) {
        boolean success = true;
        byteCommand = new ArrayList<Byte>();
        byteCommand.clear();
        charEncode = encode;
        // Template command value
        addByteCommand(new byte[0]);
        initTemplateCmd();
        if (1 <= key && key <= Template.KEY_MAX) {
            Template template = new Template();
            template.setKey(key);
            byte[] buf = {0x5E, 0x54, 0x53, 0x30, (byte)(key / 10 + 0x30),
                         (byte)(key % 10 + 0x30)};
            addByteCommand(buf);
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Pass a text string for printing.
     * The text is followed by a tab (0x09).
     * @param data text string
     * @return true:Success, false:Failed
     */
    public boolean replaceText(String data) {
        boolean success = true;
        byte[] buf = getBytes(data);
        if (buf != null) {
            addByteCommand(buf);
            byte[] byteObj = {0x09};
            addByteCommand(byteObj);
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Pass a text string for printing to the object at the given index.
     * @param data text string
     * @param index use in text index of the template
     * @return true:Success, false:Failed
     */
    public boolean replaceTextIndex(String data, int index) {
        boolean success = false;
        switch(printerParam.getModel()) {
        case QL_710W:
        case QL_720NW:
        case MW_145BT:
        case MW_260:
            if (index < 1 || 50 < index) {
                return success;
            }
            byte[] buf = {0x5E, 0x4F, 0x53, (byte)(index / 10 + 0x30),
                         (byte)(index % 10 + 0x30)};
            addByteCommand(buf);
            success = replaceText(data);
            break;
        case PJ_663:
            if (index < 1 || 200 < index) {
                return success;
            }
            byte[] buf3 = {0x5E, 0x4F, 0x53, (byte)(index / 100 + 0x30),
                    (byte)(index % 100 / 10 + 0x30), (byte)(index % 100 % 10 + 0x30)};
            addByteCommand(buf3);
            success = replaceText(data);
            break;
        case TD_2020:
        case TD_2120N:
        case TD_2130N:
        case RJ_4030:
        case RJ_4040:
            if (index < 1 || 99 < index) {
                return success;
            }
            byte[] buf2 = {0x5E, 0x4F, 0x53, (byte)(index / 10 + 0x30),
                    (byte)(index % 10 + 0x30)};
            addByteCommand(buf2);
            success = replaceText(data);
            break;
        }
        return success;
    }

    /**
     * Pass a text string for printing.
     * If there is a designation of parting with object name,
     * inserts NULL(0x00) after the object name.
     * @param data
     * @param objectName
     * @return true:Success, false:Failed
     */
    public boolean replaceTextName(String data, String objectName) {
        if (objectName.length() <= 20) {
            byte[] bufObjName = getBytes(objectName);
            if (bufObjName != null) {
                byte[] buf = new byte[0];
                addByteCommand(buf);
                addByteCommand(bufObjName);
                byte[] buf2 = new byte[1];
                addByteCommand(buf2);
            } else {
                return false;
            }

            return replaceText(data);
        }
        return false;
    }

    /**
     * Get bytes of data according to the character code.
     * @param data
     */
    private byte[] getBytes(String data) {
        byte[] ba = null;
        if (charEncode == null) {
            ba = data.getBytes();
        } else {
            // UnsupportedEncoding check
            ByteArrayOutputStream bos = null;
            OutputStreamWriter osw = null;
            PrintWriter pw = null;
            try {
                bos = new ByteArrayOutputStream();
                osw = new OutputStreamWriter(bos,charEncode);
                pw = new PrintWriter(osw);
                pw.write(data);
                pw.flush();
                ba = bos.toByteArray();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } finally {
                if (pw != null) {
                    pw.close();
                }
                if (osw != null) {
                    try {
                        osw.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        return null;
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        return null;
                    }
                }
            }
        }
        return ba;
    }

    /**
     * Flush PT-T template print.
     * @return Result data of the method And status data.
     */
    public PrinterStatus flushPTTPrint() {

        printBeginingCmd();
        escpModeCmd();
        // set default data of return value
        PrinterStatus result = new PrinterStatus();
        mCom = getCom();
        if (mCom == null) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_PORT_NOT_SUPPORTED;
            return result;
        }
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        mCom.mIsGetStatus = false;
        mCom.mIsThreadEnd = false;
        // Template command value
        addByteCommand(new byte[0]);
        mCom.mByteCommand = byteCommand;
        // set process data
        mCom.mDataType = 3;
        // thread start
        mCom.startCommunication();
        while (!mCom.mIsThreadEnd) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        // Sets result data of the method
        result.errorCode = mCom.mError;
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;

        // return PrinterStatus
        return result;
    }

    /**
     * Add object and text no selected command.
     */
    private void initTemplateCmd() {
        byte[] buf = {};
        addByteCommand(buf);
    }

    /**
     * Add process file start command.
     */
    private void printBeginingCmd() {
        byte[] buf = {};
        addByteCommand(buf);
    }

    /**
     * Add text no selected command.
     */
    private void escpModeCmd() {
        byte[] buf = {0x1B, 0x69, 0x61, 0x00, 0x1B, 0x40};
        addByteCommand(buf);
    }

    /**
     * Add byteCommand.
     * @param buf
     */
    private void addByteCommand(byte[] buf) {
        for (byte b: buf) {
            byteCommand.add(b);
        }
    }

    /**
     * Writes a byte array to the printer.
     * @param data Array of bytes to send.
     * @return Result data of the method And status data.
     */
    public PrinterStatus writeBytes(byte[] data) {
        byteCommand = new ArrayList<Byte>();
        byteCommand.clear();
        // Template command value
        addByteCommand(data);
        // set default data of return value
        PrinterStatus result = new PrinterStatus();
        mCom = getCom();
        if (mCom == null) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_PORT_NOT_SUPPORTED;
            return result;
        }
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        mCom.mIsGetStatus = false;
        mCom.mIsThreadEnd = false;
        mCom.mByteCommand = byteCommand;
        // set process data
        mCom.mDataType = 3;
        // thread start
        mCom.startCommunication();

        while(!mCom.mIsThreadEnd) {
            try {
                Thread.sleep(1000);
            } catch(InterruptedException e) {
            }
        }
        // Sets result data of the method
        result.errorCode = mCom.mError ;
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        // return PrinterStatus
        return result;
    }

    /**
     * Get the page count of the PDF file, or 0 if it cannot be printed.
     */
    public int getPDFPages(String filepath) {
        if (AndrJFPDFEMB.CanPrint(filepath) == 0) return 0;
        return AndrJFPDFEMB.GetPageCount(filepath);
    }

    /**
     * Print PDF file by specified filepath and page number.
     *
     * @param filepath Path of the PDF file which is printed.
     * @param pagenum Page number of the PDF file which is printed.
     * @return Result data of the method And status data.
     */
    public PrinterStatus printPDF(String filepath, int pagenum){
        PrinterStatus result = new PrinterStatus();
        mCom = getCom();
        if (mCom == null) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_PORT_NOT_SUPPORTED;
            return result;
        }
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        // check if specified file is available
        File file = new File(filepath);
        if (file.exists() == false) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
            return result;
        }

        // check if this SDK can be used.
        if (timeLimitCheck() == false) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_EVALUATION_TIMEUP;
            return result;
        }
        mCom.mIsGetStatus = false;
        mCom.mIsThreadEnd = false;
        mCom.mPDFPageNum = pagenum;
        // get extension from print file
        int extensionLocation = 0;
        String extension;
        extensionLocation = filepath.lastIndexOf(".", filepath.length());
        extension = filepath.substring(extensionLocation + 1, filepath.length());
        // print
        if(extension.equalsIgnoreCase("pdf")) {
            if (printPdf(filepath) == false) {
                result.errorCode = PrinterInfo.ErrorCode.ERROR_OUT_OF_MEMORY;
                return result;
            }
        } else {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
            return result;
        }
        while (!mCom.mIsThreadEnd) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        // Sets result data of the method
        result.errorCode = mCom.mError ;
        result.statusBytes = mCom.mStatusData32;
        result.batteryLevel = mCom.mBattery;
        // return PrinterStatus
        return result;
    }

    /**
     * Set the Bluetooth adapter used for Bluetooth communication.
     *
     * @param bluetoothAdapter Bluetooth adapter of the SDK user.
     */
    @TargetApi(5)
    public void setBluetooth(BluetoothAdapter bluetoothAdapter){
        mBluetoothAdapter = bluetoothAdapter;
    }

    /**
     * Set handler for result callback from this library.
     *
     * @param handler Handler which use callback from this library.
     * @param MsgType The intent type of obtains new message.
     */
    public void setMessageHandle(Handler handler, int MsgType){
        mHandler = handler;
        mMsgType = MsgType;
    }

    /**
     * File data while reading a contraction is carried out.
     *
     * @param pathName Path of the file which is read.
     * @return Bitmap information after decode.
     */
    private Bitmap decodeFile(String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = null;
        int scale = 1;
        if(Parameter.mPrintMode == PrintMode.FIT_TO_PAGE) {
            while(true) {
                try {
                    options.inSampleSize = scale;
                    bitmap = BitmapFactory.decodeFile(pathName, options);
                    break;
                } catch (OutOfMemoryError e) {
                    // retry with a larger sample size
                    scale++;
                }
            }
        } else {
            try {
                options.inSampleSize = 1;
                bitmap = BitmapFactory.decodeFile(pathName, options);
            } catch (OutOfMemoryError e) {
            }
        }
        return bitmap;
    }

    /**
     * correspond a problem of margin
     */
    private void marginRevise() {
        if (printerParam.getPrintMode() == PrintMode.FIT_TO_PAGE) {
            Margin margin = new Margin();
            printerParam.setMargin(margin);
        }
    }

    @TargetApi(4)
    protected Communication getCom() {
        if (mCom != null && mCom.mIsMultiPrint == true) {
            return mCom;
        }
        Communication com = null;

        switch (printerParam.getPort()) {
        case BLUETOOTH:
            ComBluetooth cBlue = new ComBluetooth();
            com = cBlue;
            cBlue.setBluetooth(mBluetoothAdapter);
            cBlue.mHandler = mHandler;
            cBlue.mMsgType = mMsgType;
            break;

        case NET:
            ComNet cNet = new ComNet();
            cNet.mHandler = mHandler;
            cNet.mMsgType = mMsgType;
            com = cNet;
            break;
        case USB:
            if (Build.VERSION.SDK_INT >= 12) {
                ComUsb cUsb = new ComUsb();
                cUsb.setUsbManager(mUsbManager);
                cUsb.mHandler = mHandler;
                cUsb.mMsgType = mMsgType;
                com = cUsb;
            }
            break;
        case FILE:
            ComFile cFile = new ComFile();
            cFile.mHandler = mHandler;
            cFile.mMsgType = mMsgType;
            com = cFile;
            break;
        }
        return com;
    }

    /**
     * check if this SDK can be used.(Use within 62 days from the first date used as a criterion)
     *
     * @return true:valid, false:invalid
     */
    private boolean timeLimitCheck() {
        boolean bRet = true;
        BufferedReader reader;
        BufferedWriter Writer;
        String filepath = "";
        String path = "";
        SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long mill = 0;
        int elapsedTime = 0;
        path = Environment.getExternalStorageDirectory().toString()
                + Printer.TEMP_FILE_PATH;
        filepath = path + "/timeLimit.txt";
        File newdir = new File(path);
        if (!newdir.exists()) {
            newdir.mkdir();
        }
        if (new File(filepath).exists()) {
            try {
                String time = "";
                reader = new BufferedReader(new FileReader(filepath));
                time = reader.readLine();
                Date installDate = sDate.parse(time);
                reader.close();
                mill = new Date(System.currentTimeMillis()).getTime()
                        - installDate.getTime();
                elapsedTime = (int) (mill / (24 * 60 * 60 * 1000));
                if (elapsedTime > 62) {
                    bRet = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else {
            try {
                Writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(filepath, true), "UTF-8"));
                Date installDate = new Date(System.currentTimeMillis());
                Writer.write(sDate.format(installDate));
                Writer.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    /**
     * Search the network for printers of the specified models.
     * @param modelName device names
     * @return The printers found.
     */
    public NetPrinter[] getNetPrinters(String[] modelName) {
        NetPrinter[] netPrinterWk = new NetPrinter[100];
        int pos = 0;
        int modelCount = 0;
        for (int i = 0; i < modelName.length; i++) {
            NetPrinter[] netPrinter = getNetPrinters(modelName[i]);
            // grows when more than 100 printers are found
            netPrinterWk = Arrays.copyOf(netPrinterWk, Math.max(netPrinterWk.length, pos + netPrinter.length));
            System.arraycopy(netPrinter, 0, netPrinterWk, pos, netPrinter.length);
            pos += netPrinter.length;
            modelCount += netPrinter.length;
        }
        NetPrinter[] netPrinterAll = new NetPrinter[modelCount];
        for (int i = 0; i < modelCount; i++) {
            netPrinterAll[i] = netPrinterWk[i];
        }
        return netPrinterAll;
    }

    public NetPrinter[] getNetPrinters(String modelName) {
        List<NetPrinter> netPrinterList = new ArrayList<NetPrinter>();
        DeviceFinder finder = new DeviceFinder();
        Vector<DevSet> deviceSet = finder.discoverDevice();
        Vector<DevSet> uniqueDevSet = new Vector<DevSet>();
        // remove devices with duplicate IP addresses
        for (int i = 0; i < deviceSet.size(); i++) {
            DevSet devSet = deviceSet.get(i);
            boolean isExist = false;
            for (int j = 0; j < uniqueDevSet.size(); j++) {
                DevSet set = uniqueDevSet.get(j);
                if (set.getIp().equals(devSet.getIp())) {
                    isExist = true;
                    break;
                }
            }
            if (isExist == false) {
                uniqueDevSet.add(devSet);
            }
        }

        for (int i = 0; i < uniqueDevSet.size(); i++) {
            DevSet devSet = uniqueDevSet.get(i);
            String ipAddress = devSet.getIp();
            String model = finder.getMibValue(ipAddress, "");
            if (model.indexOf(modelName) < 0) {
                continue;
            }
            NetPrinter netPrinter = new NetPrinter();
            // set parameter
            netPrinter.modelName = model;
            netPrinter.ipAddress = ipAddress;
            netPrinter.serNo = finder.getMibValue(ipAddress, "");
            netPrinter.nodeName = finder.getMibValue(ipAddress, "");
            netPrinter.macAddress = finder.getMibValue(ipAddress, "");
            netPrinter.location = finder.getMibValue(ipAddress, "");
            // add to gobal list
            netPrinterList.add(netPrinter);
        }
        // list convert to array
        NetPrinter[] netPrinters = netPrinterList.toArray(new NetPrinter[0]);
        return netPrinters;
    }

    /**
     * Copies a file to the specified location.
     *
     * @param srcFilePath Path of the source file.
     * @param dstFilePath Path of the destination of the file.
     * @return True: Success, False: Failed
     */
    private boolean copyFile(String srcFilePath, String dstFilePath) {
        boolean copied = false;
        File srcFile = new File(srcFilePath);
        File dstFile = new File(dstFilePath);

        try (InputStream input = new FileInputStream(srcFile);
                OutputStream output = new FileOutputStream(dstFile)) {
            int DEFAULT_BUFFER_SIZE = 1024 * 4;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            while(true) {
                int n = input.read(buffer);
                if (-1 == n) break;
                output.write(buffer, 0, n);
            }
            copied = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return copied;
    }

    /**
     * Check the model name of printer.
     * @return Result data of The model name.
     */
    private boolean isModelForTemplate() {
        boolean success = true;
        switch(printerParam.getModel()) {
        default:
            success = false;
            break;
        case TD_2020:
        case TD_2120N:
        case TD_2130N:
        case RJ_4030:
        case RJ_4040:
        case QL_720NW:
        case MW_145BT:
        case MW_260:
        case PJ_623:
        case PJ_663:
            success = true;
            break;
        }
        return success;
    }

    /**
     * Label(roll paper) setting.
     * @param label
     * @return
     */
    public boolean setLabelInfo(LabelInfo label) {
        boolean bRet = false;
        switch(Parameter.mPrinter) {
        case QL_720NW:
        case QL_710W:
        case QL_580N:
            LabelQL700 labelQL700 = new LabelQL700();
            labelQL700.setLabel(label.labelNameIndex);
            labelQL700.setCutOption(label.isAutoCut, label.isEndCut);
            bRet = true;
            break;
        }
        return bRet;
    }

    public LabelParam getLabelParam() {
        LabelParam label = new LabelParam();
        label.headPinNum = Parameter.mHeadPinNum;
        label.labelWidth = Parameter.mLabelWidth;
        label.labelLength = Parameter.mLabelLength;
        label.imageAreaWidth = Parameter.mImageAreaWidth;
        label.imageAreaLength = Parameter.mImageAreaLength;
        label.pinOffsetLeft = Parameter.mPinOffsetLeft;
        label.pinOffsetRight = Parameter.mPinOffsetRight;
        label.physicalOffsetX = Parameter.mPhysicalOffsetX;
        label.physicalOffsetY = Parameter.mPhysicalOffsetY;
        label.labelType = Parameter.mLabelType;
        label.isAutoCut = Parameter.mIsAutoCut;
        label.isEndCut = Parameter.mIsEndCut;

        return label;
    }

    public int checkLabelInPrinter() {
        int labelNameIndex = -1;
        PrinterStatus status = getPrinterStatus();
        switch(Parameter.mPrinter) {
        case QL_720NW:
        case QL_710W:
        case QL_580N:
            LabelQL700 labelQL700 = new LabelQL700();
            labelNameIndex = labelQL700.getLabelNameIndex(status.statusBytes);
            break;
        }
        return labelNameIndex;
    }

    @TargetApi(12)
    public UsbDevice getUsbDevice(UsbManager usbManager) {
        mUsbManager = usbManager;
        ComUsb cUsb = new ComUsb();
        cUsb.setUsbManager(mUsbManager);
        return cUsb.getUsbDevice();
    }

    public void setSavePath(String folderPath, String fileName) {
        ComFile cFile = new ComFile();
        cFile.setSavePath(folderPath, fileName);
    }

    public boolean startCommunication() {
        mCom = getCom();
        mCom.mIsMultiPrint = true;
        return true;
    }

    public boolean endCommunication() {
        mCom.mIsMultiPrint = false;
        mCom.cancel();
        return true;
    }

    public boolean cancel() {
        mCom.mIsCancel = true;
        return true;
    }

}
