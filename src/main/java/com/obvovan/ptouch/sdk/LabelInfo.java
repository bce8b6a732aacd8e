/*
 * Describes the loaded roll for Printer.setLabelInfo. labelNameIndex is an ordinal of the QL700
 * list, as the tests set it with W62.ordinal(), and the two flags control cutting.
 */
package com.obvovan.ptouch.sdk;

/**
 * The label (roll paper) handed to Printer.setLabelInfo.
 */
public class LabelInfo {
    /** Labels of the QL models, in the order of LabelQL700.setLabel. */
    public enum QL700 {
        W17H54, W17H87, W23H23, W29H42, W29H90, W38H90, W39H48, W52H29, W62H29, W62H100,
        W12, W29, W38, W50, W54, W62
    }

    public int labelNameIndex;
    public boolean isAutoCut;
    public boolean isEndCut;
}
