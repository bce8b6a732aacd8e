/*
 * Builds Pocket Jet print jobs: createOneBitBitmap turns the image file at Printer.byteFilePath
 * into a one-bit bitmap, and createRasterData checks its margins against the selected paper, then
 * passes a 37-byte setup header with the bitmap to oneBitBitmapToRasterPj. The header comes from
 * initPjCommand or, when Parameter.mMode9 is set, from initPjCommandM9, whose layout sits one byte
 * later. Both read the pj600 flag through getFeedModeCmdValue and finish with setFeedLength, so
 * createRasterData sets pj600 and resets the Mode9 fields before either is built. All settings are
 * read from static Parameter fields.
 */
package com.obvovan.ptouch.sdk;

import android.util.Log;

//-------------------------------------------------------------------------------
//Pocket Jet
//-------------------------------------------------------------------------------
class PrinterPocketJet extends PrinterModel {
	/**
	 * Start position and line size for Mode9 raster; initPjCommandM9 sets them from the paper
	 * type, and otherwise they stay 0 as reset in createRasterData.
	 */
	int printStartPosM9;
	int lineMaxSizeM9;
	/**
	 * True for PJ_622, PJ_623, PJ_662 and PJ_663; it adds the extra block to the plain header and
	 * allows feed mode value 3.
	 */
	boolean pj600;
	@Override
	protected byte[] createOneBitBitmap(int width, int height,
			int dithering_mode, boolean landScape, double zoom,
			int dstWidth, int dstHeight) {
		// Times the native conversion and logs the elapsed milliseconds under the
		// BrotherAndroidSdk tag.
		long nativestart = System.currentTimeMillis();
		byte[] aryBitmap = PrintData.makeOneBitBitmap(Printer.byteFilePath,
				width, height, dithering_mode, 0, landScape, zoom,
				dstWidth, dstHeight, 0);
		long nativetime = (System.currentTimeMillis() - nativestart);
		Log.d("BrotherAndroidSdk", "native=" + nativetime);
		return aryBitmap;
	}

	@Override
	protected byte[] createRasterData(byte[] aryBitmap, int bitmapWidth,
			int bitmapHeight) {
		byte[] ret = null;
		Paper paper = new Paper();
		int paperWidth = paper.getWidth(Parameter.mPaperSize);
		int pjPaperLength = paper.getHeight(Parameter.mPaperSize);
		// The paper width doubles as the pin count for both the margin and the raster.
		int pjPinNumber = paperWidth;
		int pjUnprintWidth = mPrintData.getLeftMargin(pjPinNumber, bitmapWidth);
		int pjOffsetTop = mPrintData.getTopMargin(pjPaperLength, bitmapHeight);
		byte[] prnData;
		byte[] prnInitData;
		// A failed margin check returns null before any header is built.
		if (!mPrintData.marginCheck(bitmapWidth, bitmapHeight, pjUnprintWidth,
				pjOffsetTop, pjPinNumber, pjPaperLength)) {
			return null;
		} else {
			int paperType = paper.getSetPaper(Parameter.mPaperSize);
			// Must be set before the header is built, since initPjCommand and getFeedModeCmdValue
			// read it.
			pj600 = false;
			if (Parameter.mPrinter == PrinterInfo.Model.PJ_622 || Parameter.mPrinter == PrinterInfo.Model.PJ_623
				|| Parameter.mPrinter == PrinterInfo.Model.PJ_662 || Parameter.mPrinter == PrinterInfo.Model.PJ_663)
				pj600 = true;

			// Reset so a non-Mode9 job passes 0 for both instead of values left by an earlier
			// Mode9 job.
			printStartPosM9 = 0;
			lineMaxSizeM9 = 0;
			if (Parameter.mMode9) {
				prnInitData = initPjCommandM9(paperType, bitmapHeight);
			} else {
				prnInitData = initPjCommand(paperType, bitmapHeight);
			}
			prnData = oneBitBitmapToRasterPj(aryBitmap, bitmapWidth,
					bitmapHeight, pjPinNumber, pjPaperLength, pjOffsetTop,
					pjUnprintWidth, pj600, Parameter.mMode9,
					prnInitData, prnInitData.length, lineMaxSizeM9, printStartPosM9);
			ret = prnData;
		}
		return ret;
	}

	/**
	 * Fills a 37-byte header: bytes 5-6 hold a two-byte value chosen by paper type (low byte
	 * first), byte 10 the density, 15 the feed mode and 19 the carbon flag. Bytes 21-30 are filled
	 * only for pj600 and bytes 32-36 only by setFeedLength; anything not written stays 0, and a
	 * paper type outside 0-5 leaves bytes 5-6 at 0.
	 */
	byte[] initPjCommand(int type, int height) {
		byte[] prnData = new byte[37];
		prnData[0] = 0x1B;
		prnData[1] = 0x40;
		prnData[2] = 0x1B;
		prnData[3] = 0x7E;
		prnData[4] = 0x68;
		prnData[5] = 0x00;
		prnData[6] = 0x00;
		switch (type) {
			case 0 : {
				prnData[5] = (byte) 0x98;
				prnData[6] = (byte) 0x08;
			}
			break;
			case 1 : {
				prnData[5] = (byte) 0xE4;
				prnData[6] = (byte) 0x0C;
			}
			break;
			case 2 : {
				prnData[5] = (byte) 0x55;
				prnData[6] = (byte) 0x08;
			}
			break;
			case 3 : {
				prnData[5] = (byte) 0x80;
				prnData[6] = (byte) 0x0C;
			}
			break;
			case 4 : {
				prnData[5] = (byte) 0xAD;
				prnData[6] = (byte) 0x0A;
			}
			break;
			case 5 : {
				prnData[5] = (byte) 0x04;
				prnData[6] = (byte) 0x10;
			}
			break;
		}

		prnData[7] = 0x1B;
		prnData[8] = 0x7E;
		prnData[9] = 0x64;
		prnData[10] = getDensityCmdValue(Parameter.mPjDensity);
		prnData[11] = 0x00;
		prnData[12] = 0x1B;
		prnData[13] = 0x7E;
		prnData[14] = 0x66;
		prnData[15] = getFeedModeCmdValue();
		prnData[16] = 0x1B;
		prnData[17] = 0x7E;
		prnData[18] = 0x70;
		prnData[19] = 0x00;
		if (Parameter.mPjCarbon) {
			prnData[19] = 0x01;
		}
		prnData[20] = 0x00;
		if (pj600) {	// PJ_622/PJ_623/PJ_662/PJ_663
			prnData[21] = 0x1B;
			prnData[22] = 0x7E;
			prnData[23] = 0x65;
			prnData[24] = 0x44;
			prnData[25] = 0x01;
			prnData[26] = 0x1B;
			prnData[27] = 0x7E;
			prnData[28] = 0x65;
			prnData[29] = 0x51;
			prnData[30] = 0x00;
		}
		setFeedLength(prnData, height);
		return prnData;
	}

	/**
	 * Same settings as initPjCommand after a three-byte prefix, so each field sits one byte later
	 * (paper value 6-7, density 11, feed mode 16, carbon 20), and the block at 22-31 is always
	 * written. Each paper type also sets lineMaxSizeM9 and printStartPosM9; an unlisted type
	 * leaves them at 0.
	 */
	byte[] initPjCommandM9(int type, int height) {
		byte[] prnData = new byte[37];
		prnData[0] = 0x1B;
		prnData[1] = 0x5E;
		prnData[2] = 0x40;
		prnData[3] = 0x1B;
		prnData[4] = 0x7E;
		prnData[5] = 0x68;
		prnData[6] = 0x00;
		prnData[7] = 0x00;
		switch (type) {
			case 0 : {
				prnData[6] = (byte) 0x98;
				prnData[7] = (byte) 0x08;
				this.lineMaxSizeM9 = 220;
				this.printStartPosM9 = 8;
			}
			break;
			case 1 : {
				prnData[6] = (byte) 0xE4;
				prnData[7] = (byte) 0x0C;
				this.lineMaxSizeM9 = 328;
				this.printStartPosM9 = 12;
			}
			break;
			case 2 : {
				prnData[6] = (byte) 0x55;
				prnData[7] = (byte) 0x08;
				this.lineMaxSizeM9 = 220;
				this.printStartPosM9 = 6;
			}
			break;
			case 3 : {
				prnData[6] = (byte) 0x80;
				prnData[7] = (byte) 0x0C;
				this.lineMaxSizeM9 = 328;
				this.printStartPosM9 = 8;
			}
			break;
			case 4 : {
				prnData[6] = (byte) 0xAD;
				prnData[7] = (byte) 0x0A;
				this.lineMaxSizeM9 = 220;
				this.printStartPosM9 = 6;
			}
			break;
			case 5 : {
				prnData[6] = (byte) 0x04;
				prnData[7] = (byte) 0x10;
				this.lineMaxSizeM9 = 328;
				this.printStartPosM9 = 8;
			}
			break;
		}

		prnData[8] = 0x1B;
		prnData[9] = 0x7E;
		prnData[10] = 0x64;
		prnData[11] = getDensityCmdValue(Parameter.mPjDensity);
		prnData[12] = 0x00;
		prnData[13] = 0x1B;
		prnData[14] = 0x7E;
		prnData[15] = 0x66;
		prnData[16] = getFeedModeCmdValue();
		prnData[17] = 0x1B;
		prnData[18] = 0x7E;
		prnData[19] = 0x70;
		prnData[20] = 0x00;
		if (Parameter.mPjCarbon) {
			prnData[20] = 0x01;
		}
		prnData[21] = 0x00;
		prnData[22] = 0x1B;
		prnData[23] = 0x7E;
		prnData[24] = 0x65;
		prnData[25] = 0x44;
		prnData[26] = 0x01;
		prnData[27] = 0x1B;
		prnData[28] = 0x7E;
		prnData[29] = 0x65;
		prnData[30] = 0x51;
		prnData[31] = 0x00;
		setFeedLength(prnData, height);
		return prnData;
	}

	/**
	 * Indexes an 11-entry table by density 0-10; out-of-range values fall back to entry 5.
	 * Example: 3 gives 0x48, while -1 or 11 give 0x78.
	 */
	byte getDensityCmdValue(int density) {
		final byte density_cmd[] = { 0x00, 0x18, 0x30, 0x48, 0x60, 0x78,
				(byte) 0x90, (byte) 0xA8, (byte) 0xC0, (byte) 0xD8,
				(byte) 0xFF, };
		byte cmdValue = density_cmd[5];

		if (0 <= density && 10 >= density) {
			cmdValue = density_cmd[density];
		}

		return cmdValue;
	}

	/**
	 * Defaults to 1, which FIXEDPAGE also uses; ENDOFPAGERETRACT yields 3 only when pj600 is set
	 * and otherwise stays 1, as does any unlisted mode.
	 */
	byte getFeedModeCmdValue() {
		byte ret_val = 1;

		switch (Parameter.mPjFeedMode) {
			case PJ_FEED_MODE_FREE : {
				ret_val = 0;
			}
			break;
			case PJ_FEED_MODE_FIXEDPAGE : {
				ret_val = 1;
			}
			break;
			case PJ_FEED_MODE_ENDOFPAGE : {
				ret_val = 2;
			}
			break;
			case PJ_FEED_MODE_ENDOFPAGERETRACT : {
				if (pj600)
					ret_val = 3;
			}
			break;
		}
		return ret_val;
	}

	/**
	 * Writes the trailing block at bytes 32-36 with a two-byte length, low byte first, only in
	 * FREE and FIXEDPAGE modes; other modes leave it zero. Custom paper uses mCustomPaperLength
	 * plus mCustomFeed in both modes.
	 */
	private void setFeedLength(byte[] prnData, int height) {
		switch (Parameter.mPjFeedMode) {
			case PJ_FEED_MODE_FREE : {
				// In free mode a positive custom feed overwrites the feed mode byte (index 15, or
				// 16 in Mode9) with 1.
				if (Parameter.mCustomFeed > 0) {
					if (Parameter.mMode9)
						prnData[16] = 0x01;
					else
						prnData[15] = 0x01;
				}
				if (Parameter.mPaperSize == PrinterInfo.PaperSize.CUSTOM) {
					prnData[32] = 0x1B;
					prnData[33] = 0x7E;
					prnData[34] = 0x6C;
					prnData[35] = (byte) (Parameter.mCustomPaperLength + Parameter.mCustomFeed);
					prnData[36] = (byte) ((Parameter.mCustomPaperLength + Parameter.mCustomFeed) >> 8);
				} else {
					prnData[32] = 0x1B;
					prnData[33] = 0x7E;
					prnData[34] = 0x6C;
					// Example: height 1000 with no custom feed writes 0xE8 then 0x03; sums above
					// 65535 lose their high bits.
					prnData[35] = (byte) (height + Parameter.mCustomFeed);
					prnData[36] = (byte) ((height + Parameter.mCustomFeed) >> 8);
				}
			}
			break;
			case PJ_FEED_MODE_FIXEDPAGE : {
				if (Parameter.mPaperSize == PrinterInfo.PaperSize.CUSTOM) {
					prnData[32] = 0x1B;
					prnData[33] = 0x7E;
					prnData[34] = 0x6C;
					prnData[35] = (byte) (Parameter.mCustomPaperLength + Parameter.mCustomFeed);
					prnData[36] = (byte) ((Parameter.mCustomPaperLength + Parameter.mCustomFeed) >> 8);
				} else {
					prnData[32] = 0x1B;
					prnData[33] = 0x7E;
					prnData[34] = 0x6C;
					// Reuses the paper-type value already in the header, so the caller's switch
					// must run first. Example: type 0 holds 0x98, 0x08, which is 2200; with
					// mCustomFeed 10 this writes 2210 as 0xA2, 0x08.
					if (Parameter.mMode9) {
						prnData[35] = (byte) ((prnData[7] & 0xFF) * 256 + (prnData[6] & 0xFF)
							+ Parameter.mCustomFeed);
						prnData[36] = (byte) (((prnData[7] & 0xFF) * 256 + (prnData[6] & 0xFF)
							+ Parameter.mCustomFeed) >> 8);
					} else {
						prnData[35] = (byte) ((prnData[6] & 0xFF) * 256 + (prnData[5] & 0xFF)
							+ Parameter.mCustomFeed);
						prnData[36] = (byte) (((prnData[6] & 0xFF) * 256 + (prnData[5] & 0xFF)
							+ Parameter.mCustomFeed) >> 8);
					}
				}
			}
			break;
		}
	}

	@Override
	protected boolean setCustomPaperInfo() {
		boolean ret = false;
		Paper paper = new Paper();
		int paperWidth = Parameter.mCustomPaperWidth;
		int pjPaperLength = Parameter.mCustomPaperLength;
		// Accepts a custom size only if both dimensions are positive and the width does not exceed
		// the LEGAL paper width; otherwise returns false.
		if (paperWidth > 0 && pjPaperLength > 0 && paperWidth <= paper.getWidth(PrinterInfo.PaperSize.LEGAL)) {
			paper = new Paper();
			paper.setWidth(paperWidth);
			paper.setHeight(pjPaperLength);
			ret = true;
		}
		return ret;
	}

	@Override
	protected boolean isCustomModel() {
		// True only when the selected paper size is CUSTOM.
		if (Parameter.mPaperSize == PrinterInfo.PaperSize.CUSTOM) {
			return true;
		} else {
			return false;
		}
	}
}
