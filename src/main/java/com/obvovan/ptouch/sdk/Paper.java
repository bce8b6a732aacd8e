/*
 * Maps a PaperSize to a width and height in dots, and to the paper-type code of the PocketJet
 * commands, for whatever model Parameter.mPrinter holds at the time of the call. A4, LETTER and
 * LEGAL change with that model's resolution, while A6 and A7 are fixed. CUSTOM, the only other
 * size, reads back the shared width and height last given to setWidth and setHeight.
 */
package com.obvovan.ptouch.sdk;

import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.PaperSize;

/**
 * Paper sizes in dots for the model in Parameter.mPrinter. The CUSTOM size is static, as the
 * models set it on one instance and read it on another.
 */
public class Paper {
    /**
     * Both start at zero, so a CUSTOM size read before any setWidth or setHeight comes back as 0
     * dots.
     */
    private static int mCustomWidth = 0;
    private static int mCustomHeight = 0;

    /** PJ_62x/66x print at 300 dpi, the PJ_52x/56x at 200 dpi. */
    private boolean is300dpi() {
        return Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_623
                || Parameter.mPrinter == Model.PJ_662 || Parameter.mPrinter == Model.PJ_663;
    }

    public int getWidth(PaperSize size) {
        switch (size) {
        case A4:
            return is300dpi() ? 2480 : 1654;
        case LETTER:
        case LEGAL:
            return is300dpi() ? 2550 : 1700;
        case A6:
            return 1240;
        case A7:
            return 874;
        default:
            return mCustomWidth;
        }
    }

    /** The PocketJet heights are the page lengths that PrinterPocketJet.initPjCommand writes. */
    public int getHeight(PaperSize size) {
        switch (size) {
        case A4:
            return is300dpi() ? 0x0CE4 : 0x0898;
        case LETTER:
            return is300dpi() ? 0x0C80 : 0x0855;
        case LEGAL:
            return is300dpi() ? 0x1004 : 0x0AAD;
        case A6:
            return 1748;
        case A7:
            return 1240;
        default:
            return mCustomHeight;
        }
    }

    public void setWidth(int width) {
        mCustomWidth = width;
    }

    public void setHeight(int height) {
        mCustomHeight = height;
    }

    /** Paper type of PrinterPocketJet's commands: 0-5, or -1 for other sizes. */
    public int getSetPaper(PaperSize size) {
        int type;
        switch (size) {
        case A4:
            type = 0;
            break;
        case LETTER:
            type = 2;
            break;
        case LEGAL:
            type = 4;
            break;
        default:
            return -1;
        }
        // The resolution picks the odd code of each pair. LETTER on a PJ_623 gives 2 + 1 = 3,
        // which is the type the PocketJet file test expects, and on a PJ_522 it stays 2.
        return is300dpi() ? type + 1 : type;
    }
}
