/*
 * Holds one label's geometry as plain public fields: head pins, label size, printable area size,
 * pin offsets and physical offsets, together with its type byte and its two cut flags.
 */
package com.obvovan.ptouch.sdk;

/**
 * Sizes of a label in head pins, dots and mm.
 */
public class LabelParam {
    public int headPinNum;
    public int labelWidth;
    public int labelLength;
    public int imageAreaWidth;
    public int imageAreaLength;
    public int pinOffsetLeft;
    public int pinOffsetRight;
    public int physicalOffsetX;
    public int physicalOffsetY;
    public byte labelType;
    public boolean isAutoCut;
    public boolean isEndCut;
}
