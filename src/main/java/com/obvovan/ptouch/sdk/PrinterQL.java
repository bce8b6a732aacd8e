/*
 * Builds QL print jobs from a one-bit bitmap, sized by the image-area fields in Parameter rather
 * than by a Paper lookup. createRasterData derives and checks margins, builds the initCommand
 * header, converts the bitmap with oneBitBitmapToRaster over mHeadPinNum pins, then joins header
 * and raster through makeCopyData and passes the total length to setWriteSize.
 */
package com.obvovan.ptouch.sdk;

import java.util.Arrays;

//-------------------------------------------------------------------
//QL
//-------------------------------------------------------------------
class PrinterQL extends PrinterModel {

	@Override
	protected byte[] createRasterData(byte[] aryBitmap, int bitmapWidth, int bitmapHeight) {
		byte[] ret = null;
		byte[] prnData;
		byte[] prnInitData;
		int labelPinNumber = Parameter.mImageAreaWidth;
		int labelFeedLength = Parameter.mImageAreaLength;
		int bitmapLength = bitmapHeight;
		int bitmapOffsetLeft = mPrintData.getLeftMargin(labelPinNumber, bitmapWidth);
		int bitmapOffsetTop;
		// An image length of 0 means continuous length: the top margin is taken against the bitmap
		// itself and the feed length becomes bitmap height plus that margin.
		if (labelFeedLength == 0) {
			bitmapOffsetTop = mPrintData.getTopMargin(bitmapLength, bitmapLength);
			labelFeedLength = bitmapLength + bitmapOffsetTop;
		} else {
			bitmapOffsetTop = mPrintData.getTopMargin(labelFeedLength, bitmapLength);
		}

		if (!mPrintData.marginCheck(bitmapWidth, bitmapHeight, bitmapOffsetLeft,
			bitmapOffsetTop, labelPinNumber, labelFeedLength)) {
			ret = null;
		} else {
			prnInitData = initCommand(bitmapLength + bitmapOffsetTop);
			// The pin offset is added only after the margin check, so the check uses the
			// paper-relative offset.
			bitmapOffsetLeft += Parameter.mPinOffsetLeft;
			prnData = oneBitBitmapToRaster(aryBitmap, bitmapWidth, bitmapHeight,
				Parameter.mHeadPinNum, labelFeedLength, bitmapOffsetTop,
				bitmapOffsetLeft, prnInitData, prnInitData.length, 1);
			byte[] prnFullData = makeCopyData(prnInitData, prnData);
			setWriteSize(prnFullData.length);
			ret = prnFullData;
		}
		return ret;
	}

	/**
	 * Returns 233 bytes: 200 zero bytes ahead of a 33-byte header. The length goes into bytes
	 * 13-16, low byte first; for example 300 gives 0x2C, 0x01, 0, 0. Byte 22 becomes 0x40 with
	 * auto cut and byte 30 becomes 0x08 with end cut.
	 */
	byte[] initCommand(int length) {
		byte[] invalidation = new byte[200];
		Arrays.fill(invalidation, (byte) 0x00);
		byte[] prnInitData = new byte[33];
		prnInitData[0] = 0x1B;
		prnInitData[1] = 0x40;
		prnInitData[2] = 0x1B;
		prnInitData[3] = 0x69;
		prnInitData[4] = 0x61;
		prnInitData[5] = 0x01;
		prnInitData[6] = 0x1B;
		prnInitData[7] = 0x69;
		prnInitData[8] = 0x7A;
		prnInitData[9] = (byte) 0xCE;
		prnInitData[10] = Parameter.mLabelType;
		prnInitData[11] = (byte) Parameter.mLabelWidth;
		prnInitData[12] = (byte) Parameter.mLabelLength;
		prnInitData[13] = (byte) (length % 256);
		prnInitData[14] = (byte) ((length / 256) % 256);
		prnInitData[15] = (byte) ((length / 65536) % 256);
		prnInitData[16] = (byte) ((length / 16777216) % 256);
		prnInitData[17] = 0x00;
		prnInitData[18] = 0x00;
		prnInitData[19] = 0x1B;
		prnInitData[20] = 0x69;
		prnInitData[21] = 0x4D;
		prnInitData[22] = 0x00;
		if (Parameter.mIsAutoCut) {
			prnInitData[22] = 0x40;
		}
		prnInitData[23] = 0x1B;
		prnInitData[24] = 0x69;
		prnInitData[25] = 0x41;
		prnInitData[26] = 0x01;
		prnInitData[27] = 0x1B;
		prnInitData[28] = 0x69;
		prnInitData[29] = 0x4B;
		prnInitData[30] = 0x00;
		if (Parameter.mIsEndCut) {
			prnInitData[30] = 0x00 | 0x08;
		}
		prnInitData[31] = 0x4D;
		prnInitData[32] = 0x02;

		byte[] returnData = new byte[invalidation.length + prnInitData.length];
		System.arraycopy(invalidation, 0, returnData, 0, invalidation.length);
		System.arraycopy(prnInitData, 0, returnData, invalidation.length, prnInitData.length);
		return returnData;
	}

	@Override
	protected boolean setCustomPaperInfo() {
		Paper paper;
		int paperWidth;
		int paperHeight;

		paper = new Paper();
		paperWidth = Parameter.mImageAreaWidth;
		paperHeight = Parameter.mImageAreaLength;
		// Always returns true, giving the Paper object the image-area width and length.
		paper.setWidth(paperWidth);
		paper.setHeight(paperHeight);
		return true;
	}

	@Override
	protected boolean isCustomModel() {
		// Always returns true; when the paper size is not CUSTOM it first calls
		// setPaperSize(CUSTOM) on a new Parameter.
		if (Parameter.mPaperSize != PrinterInfo.PaperSize.CUSTOM) {
			Parameter param = new Parameter();
			param.setPaperSize(PrinterInfo.PaperSize.CUSTOM);
		}
		return true;
	}
}
