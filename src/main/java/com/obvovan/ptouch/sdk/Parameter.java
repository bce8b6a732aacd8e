/*
 * Holds the whole print configuration as package-visible static fields. The printer classes read
 * these fields directly, and the instance getters and setters are only a view onto that one shared
 * state. The defaults match those of PrinterInfo's fields: a network QL_720NW with CUSTOM paper,
 * threshold halftone and one copy. The label block mirrors LabelParam's fields one for one.
 * Because the state is static it outlives any single Printer, which is why the tests reset parts
 * of it by hand.
 */
package com.obvovan.ptouch.sdk;

import com.obvovan.ptouch.sdk.PrinterInfo.Align;
import com.obvovan.ptouch.sdk.PrinterInfo.Halftone;
import com.obvovan.ptouch.sdk.PrinterInfo.Margin;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.Orientation;
import com.obvovan.ptouch.sdk.PrinterInfo.PaperSize;
import com.obvovan.ptouch.sdk.PrinterInfo.PjFeedMode;
import com.obvovan.ptouch.sdk.PrinterInfo.Port;
import com.obvovan.ptouch.sdk.PrinterInfo.PrintMode;
import com.obvovan.ptouch.sdk.PrinterInfo.VAlign;

/**
 * Settings of printing. They are static, so every instance sees what any other set.
 */
public class Parameter {
    /**
     * Two Printer objects in one process share this one model, port and address, so a setting
     * changed for one job applies to every later job, whichever instance runs it.
     */
    static Model mPrinter = Model.QL_720NW;
    static Port mPort = Port.NET;
    static String mIpAddress = "";
    static String mMacAddress = "";
    /**
     * This is kept apart from mMacAddress, which is the address the caller gave. The Bluetooth
     * test shows this field receiving the address of the paired device the library chose when the
     * caller's address was empty.
     */
    static String mMacAddressBySDK = "";
    static PaperSize mPaperSize = PaperSize.CUSTOM;
    static Orientation mOrientation = Orientation.PORTRAIT;
    static int mNumberOfCopies = 1;
    static Halftone mHalftone = Halftone.THRESHOLD;
    static PrintMode mPrintMode = PrintMode.ORIGINAL;
    static Align mAlign = Align.LEFT;
    static VAlign mVAlign = VAlign.TOP;
    /**
     * One Margin object is shared by everyone. setMargin stores the caller's reference without
     * copying it, so later edits to that object show through here.
     */
    static Margin mMargin = new Margin();
    static boolean mPjCarbon = false;
    static int mPjDensity = 5;
    static PjFeedMode mPjFeedMode = PjFeedMode.PJ_FEED_MODE_FIXEDPAGE;
    /**
     * These are the CUSTOM sizes taken from PrinterInfo. They start at zero, like mCustomFeed and
     * mRjDensity.
     */
    static int mCustomPaperWidth = 0;
    static int mCustomPaperLength = 0;
    static int mCustomFeed = 0;
    static int mRjDensity = 0;
    static boolean mRotate180 = false;
    static boolean mPeelMode = false;
    static boolean mMode9 = false;
    /** Block size of the send thread of PrintData. */
    static int mWriteSizeMax = 10000;

    // label
    static int mHeadPinNum;
    /**
     * Together with mHeadPinNum, these mirror LabelParam. FilePrintTest zeroes mHeadPinNum and the
     * image-area sizes directly to stand for a QL with no label, and printImage then reports
     * ERROR_SET_OVER_MARGIN.
     */
    static int mLabelWidth;
    static int mLabelLength;
    static int mImageAreaWidth;
    static int mImageAreaLength;
    static int mPinOffsetLeft;
    static int mPinOffsetRight;
    static int mPhysicalOffsetX;
    static int mPhysicalOffsetY;
    static byte mLabelType;
    static boolean mIsAutoCut;
    static boolean mIsEndCut;

    /**
     * Every accessor touches only the statics, so a fresh new Parameter() reads whatever an
     * earlier instance or Printer set. The Bluetooth test relies on this when it calls
     * getMacAddressBySDK.
     */
    public Model getModel() { return mPrinter; }
    public void setModel(Model model) { mPrinter = model; }
    public Port getPort() { return mPort; }
    public void setPort(Port port) { mPort = port; }
    public String getIpAddress() { return mIpAddress; }
    public void setIpAddress(String ipAddress) { mIpAddress = ipAddress; }
    public String getMacAddress() { return mMacAddress; }
    public void setMacAddress(String macAddress) { mMacAddress = macAddress; }
    public String getMacAddressBySDK() { return mMacAddressBySDK; }
    public void setMacAddressBySDK(String macAddress) { mMacAddressBySDK = macAddress; }
    public PaperSize getPaperSize() { return mPaperSize; }
    public void setPaperSize(PaperSize paperSize) { mPaperSize = paperSize; }
    public Orientation getOrientation() { return mOrientation; }
    public void setOrientation(Orientation orientation) { mOrientation = orientation; }
    public int getNumberOfCopies() { return mNumberOfCopies; }
    public void setNumberOfCopies(int numberOfCopies) { mNumberOfCopies = numberOfCopies; }
    public Halftone getHalftone() { return mHalftone; }
    public void setHalftone(Halftone halftone) { mHalftone = halftone; }
    public PrintMode getPrintMode() { return mPrintMode; }
    public void setPrintMode(PrintMode printMode) { mPrintMode = printMode; }
    public Align getAlign() { return mAlign; }
    public void setAlign(Align align) { mAlign = align; }
    public VAlign getVAlign() { return mVAlign; }
    public void setVAlign(VAlign valign) { mVAlign = valign; }
    public Margin getMargin() { return mMargin; }
    public void setMargin(Margin margin) { mMargin = margin; }
    public boolean getPjCarbon() { return mPjCarbon; }
    public void setPjCarbon(boolean pjCarbon) { mPjCarbon = pjCarbon; }
    public int getPjDensity() { return mPjDensity; }
    public void setPjDensity(int pjDensity) { mPjDensity = pjDensity; }
    public PjFeedMode getPjFeedMode() { return mPjFeedMode; }
    public void setPjFeedMode(PjFeedMode pjFeedMode) { mPjFeedMode = pjFeedMode; }
    public int getCustomPaperWidth() { return mCustomPaperWidth; }
    public void setCustomPaperWidth(int width) { mCustomPaperWidth = width; }
    public int getCustomPaperLength() { return mCustomPaperLength; }
    public void setCustomPaperLength(int length) { mCustomPaperLength = length; }
    public int getCustomFeed() { return mCustomFeed; }
    public void setCustomFeed(int customFeed) { mCustomFeed = customFeed; }
    public int getRjDensity() { return mRjDensity; }
    public void setRjDensity(int rjDensity) { mRjDensity = rjDensity; }
    public boolean isRotate180() { return mRotate180; }
    public void setRotate180(boolean rotate180) { mRotate180 = rotate180; }
    public boolean isPeelMode() { return mPeelMode; }
    public void setPeelMode(boolean peelMode) { mPeelMode = peelMode; }
    public void setMode9(boolean mode9) { mMode9 = mode9; }
}
