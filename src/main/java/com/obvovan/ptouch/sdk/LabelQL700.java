/*
 * Holds the label geometry for a 720-pin print head and copies it into the shared Parameter fields
 * that other code reads. The constructor stores the pin count, setCutOption stores the two cut
 * flags, and setLabel fills in every size field for one LabelInfo.QL700 entry, chosen by its
 * ordinal. getLabelNameIndex goes the other way: it turns a width and length, or the two status
 * bytes, back into that ordinal, so its result can be passed straight to setLabel. Each setter
 * writes its own Parameter fields, so the most recent call wins no matter which instance made it.
 */
package com.obvovan.ptouch.sdk;

/**
 * Fields named here but not declared in this class come from LabelParam; each setter writes them
 * first and then copies them into Parameter.
 */
public class LabelQL700 extends LabelParam {

    public LabelQL700() {
        // Every case in setLabel keeps pinOffsetLeft + imageAreaWidth + pinOffsetRight equal to
        // this value, so the printable width plus both margins always covers the whole head.
        headPinNum = 720;
        Parameter.mHeadPinNum = headPinNum;
    }

    /**
     * The two flags are independent, so any of the four combinations can be stored; nothing here
     * checks how they interact.
     */
    public void setCutOption(boolean cut, boolean endCut) {
        isAutoCut = cut;
        isEndCut = endCut;
        Parameter.mIsAutoCut = isAutoCut;
        Parameter.mIsEndCut = isEndCut;
    }

    public void setLabel(int index) {
        // values()[index] throws ArrayIndexOutOfBoundsException for an index outside the enum,
        // including the -1 that getLabelNameIndex returns when no size matches.
        LabelInfo.QL700 labelsize = LabelInfo.QL700.values()[index];

        // There is no default branch, so a constant with no case leaves every field at its earlier
        // value, and that value is still copied into Parameter below.
        switch (labelsize) {
            // Pin check: 555 left + 165 printable + 0 right = 720, which matches headPinNum.
            case W17H54:
                labelWidth = 17;
                labelLength = 54;
                imageAreaWidth = 165;
                imageAreaLength = 566;
                pinOffsetLeft = 555;
                pinOffsetRight = 0;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                // Every entry with a nonzero labelLength uses type 11, while the zero-length
                // entries further down use 10.
                labelType = 11;
                break;
            case W17H87:
                labelWidth = 17;
                labelLength = 87;
                imageAreaWidth = 165;
                imageAreaLength = 956;
                pinOffsetLeft = 555;
                pinOffsetRight = 0;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 11;
                break;
            case W23H23:
                labelWidth = 23;
                labelLength = 23;
                imageAreaWidth = 236;
                imageAreaLength = 202;
                pinOffsetLeft = 442;
                pinOffsetRight = 42;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 11;
                break;
            case W29H42:
                labelWidth = 29;
                labelLength = 42;
                imageAreaWidth = 306;
                imageAreaLength = 425;
                pinOffsetLeft = 408;
                pinOffsetRight = 6;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 11;
                break;
            case W29H90:
                labelWidth = 29;
                labelLength = 90;
                imageAreaWidth = 306;
                imageAreaLength = 991;
                pinOffsetLeft = 408;
                pinOffsetRight = 6;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 11;
                break;
            case W38H90:
                labelWidth = 38;
                labelLength = 90;
                imageAreaWidth = 413;
                imageAreaLength = 991;
                pinOffsetLeft = 295;
                pinOffsetRight = 12;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 11;
                break;
            case W39H48:
                labelWidth = 39;
                labelLength = 48;
                imageAreaWidth = 425;
                imageAreaLength = 495;
                pinOffsetLeft = 289;
                pinOffsetRight = 6;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 11;
                break;
            case W52H29:
                labelWidth = 52;
                labelLength = 29;
                imageAreaWidth = 578;
                imageAreaLength = 271;
                pinOffsetLeft = 142;
                pinOffsetRight = 0;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 11;
                break;
            case W62H29:
                labelWidth = 62;
                labelLength = 29;
                imageAreaWidth = 696;
                imageAreaLength = 271;
                pinOffsetLeft = 12;
                pinOffsetRight = 12;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 11;
                break;
            case W62H100:
                labelWidth = 62;
                labelLength = 100;
                imageAreaWidth = 696;
                imageAreaLength = 1109;
                pinOffsetLeft = 12;
                pinOffsetRight = 12;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 11;
                break;
            // Zero-length entries have labelLength and imageAreaLength set to 0, which is the form
            // getLabelNameIndex expects for them; pins: 585 + 106 + 29 = 720.
            case W12:
                labelWidth = 12;
                labelLength = 0;
                imageAreaWidth = 106;
                imageAreaLength = 0;
                pinOffsetLeft = 585;
                pinOffsetRight = 29;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 10;
                break;
            case W29:
                labelWidth = 29;
                labelLength = 0;
                imageAreaWidth = 306;
                imageAreaLength = 0;
                pinOffsetLeft = 408;
                pinOffsetRight = 6;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 10;
                break;
            case W38:
                labelWidth = 38;
                labelLength = 0;
                imageAreaWidth = 413;
                imageAreaLength = 0;
                pinOffsetLeft = 295;
                pinOffsetRight = 12;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 10;
                break;
            case W50:
                labelWidth = 50;
                labelLength = 0;
                imageAreaWidth = 554;
                imageAreaLength = 0;
                pinOffsetLeft = 154;
                pinOffsetRight = 12;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 10;
                break;
            case W54:
                labelWidth = 54;
                labelLength = 0;
                imageAreaWidth = 590;
                imageAreaLength = 0;
                pinOffsetLeft = 130;
                pinOffsetRight = 0;
                // This is the only entry whose physicalOffsetX is not 18; physicalOffsetY is 35
                // for every entry.
                physicalOffsetX = 23;
                physicalOffsetY = 35;
                labelType = 10;
                break;
            case W62:
                labelWidth = 62;
                labelLength = 0;
                imageAreaWidth = 696;
                imageAreaLength = 0;
                pinOffsetLeft = 12;
                pinOffsetRight = 12;
                physicalOffsetX = 18;
                physicalOffsetY = 35;
                labelType = 10;
                break;

        }
        // The Parameter copy runs once, after the switch, so it always reflects whatever values
        // the instance fields hold at this point.
        Parameter.mLabelWidth = labelWidth;
        Parameter.mLabelLength = labelLength;
        Parameter.mImageAreaWidth = imageAreaWidth;
        Parameter.mImageAreaLength = imageAreaLength;
        Parameter.mPinOffsetLeft = pinOffsetLeft;
        Parameter.mPinOffsetRight = pinOffsetRight;
        Parameter.mPhysicalOffsetX = physicalOffsetX;
        Parameter.mPhysicalOffsetY = physicalOffsetY;
        Parameter.mLabelType = labelType;

    }

    /**
     * Compares the pair against each supported size in turn and returns the first exact match's
     * ordinal, or -1 if none matches. Each pair is the same labelWidth and labelLength that
     * setLabel assigns for that entry, so for example (29, 90) gives the W29H90 ordinal, and
     * setLabel with that ordinal restores width 29 and length 90.
     */
    public int getLabelNameIndex(int width, int length){
        int index = -1;

        if(width == 17 && length == 54){
            index = LabelInfo.QL700.W17H54.ordinal();
        }else if(width == 17 && length == 87){
            index = LabelInfo.QL700.W17H87.ordinal();
        }else if(width == 23 && length == 23){
            index = LabelInfo.QL700.W23H23.ordinal();
        }else if(width == 29 && length == 42){
            index = LabelInfo.QL700.W29H42.ordinal();
        }else if(width == 29 && length == 90){
            index = LabelInfo.QL700.W29H90.ordinal();
        }else if(width == 38 && length == 90){
            index = LabelInfo.QL700.W38H90.ordinal();
        }else if(width == 39 && length == 48){
            index = LabelInfo.QL700.W39H48.ordinal();
        }else if(width == 52 && length == 29){
            index = LabelInfo.QL700.W52H29.ordinal();
        }else if(width == 62 && length == 29){
            index = LabelInfo.QL700.W62H29.ordinal();
        }else if(width == 62 && length == 100){
            index = LabelInfo.QL700.W62H100.ordinal();
        }else if(width == 12 && length == 0){
            index = LabelInfo.QL700.W12.ordinal();
        }else if(width == 29 && length == 0){
            index = LabelInfo.QL700.W29.ordinal();
        }else if(width == 38 && length == 0){
            index = LabelInfo.QL700.W38.ordinal();
        }else if(width == 50 && length == 0){
            index = LabelInfo.QL700.W50.ordinal();
        }else if(width == 54 && length == 0){
            index = LabelInfo.QL700.W54.ordinal();
        }else if(width == 62 && length == 0){
            index = LabelInfo.QL700.W62.ordinal();
        }

        // The result can be -1, so callers should check it before passing it to setLabel, which
        // would otherwise throw.
        return index;
    }

    // Status bytes: media width at offset 10, media length at offset 17
    public int getLabelNameIndex(byte[] stateByte) {
        // Java bytes are signed and widen to int keeping their sign, so a status byte above 127
        // arrives as a negative number and yields -1. An array shorter than 18 bytes throws
        // ArrayIndexOutOfBoundsException.
        return getLabelNameIndex(stateByte[10], stateByte[17]);
    }
}
