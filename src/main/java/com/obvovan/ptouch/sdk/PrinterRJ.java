/*
 * Builds RJ print jobs whose raster always spans the 832-pin head, centring narrower paper on it.
 * createRasterData checks margins against the Paper size, builds a header with initRjCommand and
 * converts the bitmap with oneBitBitmapToRaster. The header embeds custom paper data that
 * getCustomPaperInfo reads from CustomizePaper_RJ.bin under external storage into mCustomInfo;
 * setCustomPaperInfo calls it and takes the paper width and height from that data. mCustomInfo
 * therefore has to be loaded before initRjCommand runs.
 */
package com.obvovan.ptouch.sdk;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;

//-------------------------------------------------------------------
//RJ
//-------------------------------------------------------------------
class PrinterRJ extends PrinterModel {
	/**
	 * Head width in pins; the raster always uses this width whatever the paper.
	 */
	final int RJHEADERWIDTH = 832;

	@Override
	protected byte[] createRasterData(byte[] image, int bitmapWidth, int bitmapHeight) {
		byte[] ret = null;
		byte[] prnData;
		byte[] prnInitData;
		Paper paper = new Paper();
		int paperWidth = paper.getWidth(Parameter.mPaperSize);
		int paperHeight = paper.getHeight(Parameter.mPaperSize);
		int rjPinNumber = paperWidth;
		int rjUnprintWidth = mPrintData.getLeftMargin(rjPinNumber, bitmapWidth);
		int rjOffsetTop;
		// A paper height of 0 means continuous length: the feed length becomes bitmap height plus
		// its top margin.
		if (paperHeight == 0) {
			rjOffsetTop = mPrintData.getTopMargin(bitmapHeight, bitmapHeight);
			paperHeight = bitmapHeight + rjOffsetTop;
		} else {
			rjOffsetTop = mPrintData.getTopMargin(paperHeight, bitmapHeight);
		}

		if (!mPrintData.marginCheck(bitmapWidth, bitmapHeight, rjUnprintWidth,
			rjOffsetTop, rjPinNumber, paperHeight)) {
			ret = null;
		} else {
			prnInitData = initRjCommand(bitmapHeight + rjOffsetTop);
			// Centres the paper on the head by shifting the bitmap half the unused pins. Example:
			// paper width 576 adds (832 - 576) / 2 = 128.
			rjUnprintWidth += ((RJHEADERWIDTH - paperWidth) / 2);
			prnData = oneBitBitmapToRaster(image, bitmapWidth, bitmapHeight, RJHEADERWIDTH,
				paperHeight, rjOffsetTop, rjUnprintWidth, prnInitData, prnInitData.length, 1);
			ret = prnData;
		}
		return ret;
	}

	/**
	 * Concatenates a 6-byte prefix, mCustomInfo from byte 16 onward and a 31-byte trailer;
	 * mCustomInfo must be non-null with at least 16 bytes or the array size goes negative. The
	 * length lands in trailer bytes 7-10, low byte first, and the last byte is the density from
	 * getRjDensity.
	 */
	byte[] initRjCommand(int length) {
		byte[] prnData;
		byte[] info;
		byte[] prnInitData;

		info = new byte[6];
		info[0] = 0x1B;
		info[1] = 0x40;
		info[2] = 0x1B;
		info[3] = 0x69;
		info[4] = 0x61;
		info[5] = 0x01;

		prnInitData = new byte[31];
		prnInitData[0] = 0x1B;
		prnInitData[1] = 0x69;
		prnInitData[2] = 0x7A;
		prnInitData[3] = 0x00;
		prnInitData[4] = 0x00;
		prnInitData[5] = 0x00;
		prnInitData[6] = 0x00;
		prnInitData[7] = (byte) (length % 256);
		prnInitData[8] = (byte) ((length / 256) % 256);
		prnInitData[9] = (byte) ((length / 65536) % 256);
		prnInitData[10] = (byte) ((length / 16777216) % 256);
		prnInitData[11] = 0x00;
		prnInitData[12] = 0x00;
		prnInitData[13] = 0x1B;
		prnInitData[14] = 0x69;
		prnInitData[15] = 0x4D;
		prnInitData[16] = 0x00;
		prnInitData[17] = 0x1B;
		prnInitData[18] = 0x69;
		prnInitData[19] = 0x4B;
		prnInitData[20] = 0x08;
		prnInitData[21] = 0x4D;
		prnInitData[22] = 0x02;
		prnInitData[23] = 0x1B;
		prnInitData[24] = 0x69;
		prnInitData[25] = 0x58;
		prnInitData[26] = 0x65;
		prnInitData[27] = 0x32;
		prnInitData[28] = 0x01;
		prnInitData[29] = 0x00;
		prnInitData[30] = getRjDensity();
		prnData = new byte[info.length + mCustomInfo.length - 16 + prnInitData.length];

		System.arraycopy(info, 0, prnData, 0, info.length);
		System.arraycopy(mCustomInfo, 16, prnData, info.length,
			mCustomInfo.length - 16);
		System.arraycopy(prnInitData, 0, prnData, info.length
			+ (mCustomInfo.length - 16), prnInitData.length);
		return prnData;
	}

	/**
	 * Maps mRjDensity -5..5 to 0x80 plus the value (0x7B..0x85); any other value gives 0x80.
	 */
	private byte getRjDensity() {
		byte bRet = (byte) 0x80;
		switch (Parameter.mRjDensity) {
			case -5:
				bRet = (byte) 0x7B;
				break;
			case -4:
				bRet = (byte) 0x7C;
				break;
			case -3:
				bRet = (byte) 0x7D;
				break;
			case -2:
				bRet = (byte) 0x7E;
				break;
			case -1:
				bRet = (byte) 0x7F;
				break;
			case 0:
				bRet = (byte) 0x80;
				break;
			case 1:
				bRet = (byte) 0x81;
				break;
			case 2:
				bRet = (byte) 0x82;
				break;
			case 3:
				bRet = (byte) 0x83;
				break;
			case 4:
				bRet = (byte) 0x84;
				break;
			case 5:
				bRet = (byte) 0x85;
				break;
		}
		return bRet;
	}

	@Override
	protected boolean getCustomPaperInfo() {
		boolean bRet = true;
		FileInputStream inStream;
		int iCount = 0;
		int iSize = 0;
		String strPath = null;
		File file = null;

		try {
			strPath = Environment.getExternalStorageDirectory().toString();

			strPath += Printer.TEMP_FILE_PATH;
			strPath += "/CustomizePaper_RJ.bin";
			file = new File(strPath);

			// Copies exactly available() bytes, one read at a time, into a new mCustomInfo; an
			// empty file makes the first store throw, which the catch turns into false.
			if (file.exists()) {
				inStream = new FileInputStream(strPath);
				iSize = inStream.available();
				mCustomInfo = new byte[iSize];
				while (true) {
					mCustomInfo[iCount++] = (byte) inStream.read();
					if (iCount >= iSize) {
						break;
					}
				}
				inStream.close();
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		// At least 33 bytes are required because setCustomPaperInfo reads up to index 32, and
		// bytes 5 and 6 must hold the expected values.
		if (mCustomInfo == null || mCustomInfo.length < 33) {
			return false;
		}
		if ((mCustomInfo[5] != 0x37)
			|| ((mCustomInfo[6] != 0x31) && (mCustomInfo[6] != 0x32))) {
			bRet = false;
		}
		return bRet;
	}

	@Override
	protected boolean setCustomPaperInfo() {
		boolean ret = false;
		int paperWidth = 0;
		int paperHeight = 0;

		if (getCustomPaperInfo()) {
			// Width from bytes 29-30 and height from 31-32, each low byte first; a zero width
			// rejects the data.
			paperWidth = (((mCustomInfo[30] & 0xff) * 256) + (mCustomInfo[29] & 0xff));
			paperHeight = (((mCustomInfo[32] & 0xff) * 256) + (mCustomInfo[31] & 0xff));
			if (paperWidth > 0) {
				Paper paper = new Paper();
				paper.setWidth(paperWidth);
				paper.setHeight(paperHeight);
				ret = true;
			}
		}
		return ret;
	}

	@Override
	protected boolean isCustomModel() {
		// Always returns true, first calling setPaperSize(CUSTOM) on a new Parameter when another
		// size is selected.
		if (Parameter.mPaperSize != PrinterInfo.PaperSize.CUSTOM) {
			Parameter param = new Parameter();
			param.setPaperSize(PrinterInfo.PaperSize.CUSTOM);
		}
		return true;
	}

}
