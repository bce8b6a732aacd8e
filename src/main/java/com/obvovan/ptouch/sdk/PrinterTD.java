/*
 * Builds the print-job bytes for the TD printer models. createRasterData sizes the image against
 * the selected paper, puts a command header from initRjCommand in front of it, and passes both to
 * the inherited raster converter. The header includes a custom paper block that getCustomPaperInfo
 * reads from a file on external storage. mCustomInfo must be filled before a raster job is built,
 * because initRjCommand copies from it. setCustomPaperInfo reuses that read to take the paper
 * width and height from fixed byte offsets.
 */
package com.obvovan.ptouch.sdk;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;

class PrinterTD extends PrinterModel {

	/**
	 * Print head widths in dots. The 200 value is used only for TD_2020 and TD_2120N, and the 300
	 * value for every other model.
	 */
	final int TDHEADERWIDTH_300 = 672;
	final int TDHEADERWIDTH_200 = 448;

	@Override
	protected byte[] createRasterData(byte[] bitmap, int width, int height) {
		int leftMargin;
		int topMargin;
		int paperWidth;
		int paperHeight;
		int headPin;
		byte[] control = null;
		byte[] data = null;

		Paper paper = new Paper();
		paperWidth = paper.getWidth(Parameter.mPaperSize);
		paperHeight = paper.getHeight(Parameter.mPaperSize);

		leftMargin = mPrintData.getLeftMargin(paperWidth, width);
		// A paper height of zero makes the label just tall enough for the top margin plus the
		// image.
		if (paperHeight == 0) {
			topMargin = mPrintData.getTopMargin(height, height);
			paperHeight = topMargin + height;
		} else {
			topMargin = mPrintData.getTopMargin(paperHeight, height);
		}
		// Returns null when the image and its margins do not fit on the paper.
		if (mPrintData.marginCheck(width, height, leftMargin, topMargin, paperWidth, paperHeight) == false) {
			return null;
		}

		// The length written into the header is the top margin plus the image height, not the
		// paper height.
		control = initRjCommand(topMargin + height);

		if ((Parameter.mPrinter == PrinterInfo.Model.TD_2020) || (Parameter.mPrinter == PrinterInfo.Model.TD_2120N)) {
			headPin = TDHEADERWIDTH_200;
		} else {
			headPin = TDHEADERWIDTH_300;
		}
		// Centres the paper on the print head. For example, a 448-dot head with 400-dot paper adds
		// 24 dots to the left margin.
		leftMargin += (headPin - paperWidth) / 2;
		data = oneBitBitmapToRaster(bitmap, width, height, headPin, paperHeight, topMargin, leftMargin, control,
				control.length, 1);

		return data;
	}

	/**
	 * Returns the fixed 6-byte prefix, then mCustomInfo without its first 20 bytes, then a 31-byte
	 * block whose unset bytes stay zero.
	 */
	byte[] initRjCommand(int height) {
		byte[] cmdData1 = {0x1B, 0x40, 0x1B, 0x69, 0x61, 0x01};
		byte[] cmdData2 = new byte[31];

		byte[] cmdZ = {0x1B, 0x69, 0x7A};
		byte[] cmdM = {0x1B, 0x69, 0x4D};
		byte[] cmdK = {0x1B, 0x69, 0x4B};
		byte[] cmdsZ = {0x08, 0x4D, 0x02};
		byte[] cmdsX = {0x1B, 0x69, 0x58, 0x65, 0x32, 0x01};

		System.arraycopy(cmdZ, 0, cmdData2, 0, cmdZ.length);
		// The height is stored little-endian in bytes 7 to 10, so 1000 gives 232, 3, 0, 0.
		cmdData2[7] = (byte) (height % 256);
		cmdData2[8] = (byte) (height / 256);
		cmdData2[9] = (byte) (height / 65536);
		cmdData2[10] = (byte) (height / 16777216);
		System.arraycopy(cmdM, 0, cmdData2, 13, cmdM.length);
		System.arraycopy(cmdK, 0, cmdData2, 17, cmdK.length);
		System.arraycopy(cmdsZ, 0, cmdData2, 20, cmdsZ.length);
		System.arraycopy(cmdsX, 0, cmdData2, 23, cmdsX.length);

		// Bit 0x08 is set for 180-degree rotation and bit 0x10 for peel mode, and both can be set
		// together.
		byte rotate = 0x00;
		if (Parameter.mRotate180) {
			rotate |= 0x08;
		}
		if (Parameter.mPeelMode) {
			rotate |= 0x10;
		}
		cmdData2[16] = rotate;
		cmdData2[30] = getRjDensity();

		// The first 0x14 bytes of mCustomInfo are skipped, so the file has to hold at least 20
		// bytes.
		int length = cmdData1.length + mCustomInfo.length - 0x14 + cmdData2.length;
		byte[] prnData = new byte[length];
		System.arraycopy(cmdData1, 0, prnData, 0, cmdData1.length);
		System.arraycopy(mCustomInfo, 0x14, prnData, cmdData1.length, mCustomInfo.length - 0x14);
		System.arraycopy(cmdData2, 0, prnData, cmdData1.length + mCustomInfo.length - 0x14, cmdData2.length);
		return prnData;
	}

	/**
	 * Maps a density of -5 to 5 onto 0x7B to 0x85, which is 0x80 plus the setting. Any other value
	 * keeps 0x80.
	 */
	private byte getRjDensity() {
		byte density = (byte) 0x80;

		switch (Parameter.mRjDensity) {
		case -5:
			density = (byte) 0x7B;
			break;
		case -4:
			density = (byte) 0x7C;
			break;
		case -3:
			density = (byte) 0x7D;
			break;
		case -2:
			density = (byte) 0x7E;
			break;
		case -1:
			density = (byte) 0x7F;
			break;
		case 0:
			density = (byte) 0x80;
			break;
		case 1:
			density = (byte) 0x81;
			break;
		case 2:
			density = (byte) 0x82;
			break;
		case 3:
			density = (byte) 0x83;
			break;
		case 4:
			density = (byte) 0x84;
			break;
		case 5:
			density = (byte) 0x85;
			break;
		}
		return density;
	}

	@Override
	protected boolean getCustomPaperInfo() {
		boolean result = true;
		String path;
		byte[] data;
		
		try {
			int i;
			// If the file is missing, the method returns false and leaves mCustomInfo as it was.
			path = Environment.getExternalStorageDirectory().toString() + Printer.TEMP_FILE_PATH;
			path += "/CustomizePaper_TD.bin";

			FileInputStream fileInputStream;
			File f = new File(path);
			if (f.exists() == false) {
				result = false;
				return result;
			}
			fileInputStream = new FileInputStream(path);
			// The value of available() is taken as the whole file size, and the bytes are read one
			// at a time. Any exception while opening or reading sets the result to false.
			int size = fileInputStream.available();
			mCustomInfo = new byte[size];

			i = 0;
			do {
				mCustomInfo[i++] = (byte) fileInputStream.read();
			} while (i < size);
			fileInputStream.close();
		} catch (Exception e) {
			result = false;
		}

		data = mCustomInfo;
		// An unreadable or short file has no paper size in bytes 33 to 36.
		if (data == null || data.length < 37) {
			return false;
		}
		// Only the three listed models are accepted, and only when byte 9 is 0x35 and byte 10 is
		// 0x33, 0x35 or 0x36.
		switch (Parameter.mPrinter) {
		case TD_2020:
		case TD_2120N:
		case TD_2130N:
			if (data[9] != 0x35) {
				result = false;
				break;
			}

			switch (data[10]) {
			case 0x33:
			case 0x35:
			case 0x36:
				break;

			default:
				result = false;
			}
			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	@Override
	protected boolean setCustomPaperInfo() {
		boolean bRet = false;

		if (getCustomPaperInfo()) {
			int width;
			int height;
			// Width and height are 16-bit little-endian values at bytes 33–34 and 35–36. For
			// example, byte 33 = 0x90 and byte 34 = 0x01 give a width of 400.
			width = mCustomInfo[34] & 0xFF;
			width *= 256;
			width += mCustomInfo[33] & 0xFF;
			height = mCustomInfo[36] & 0xFF;
			height *= 256;
			height += mCustomInfo[35] & 0xFF;

			// A zero width is rejected, while a zero height is accepted.
			if (width > 0) {
				Paper setCustom = new Paper();
				setCustom.setWidth(width);
				setCustom.setHeight(height);
				bRet = true;
			}
		}

		return bRet;
	}

	@Override
	protected boolean isCustomModel() {
		// Requests the CUSTOM paper size through a new Parameter when another size is selected.
		// The method returns true in every case.
		if (Parameter.mPaperSize != PrinterInfo.PaperSize.CUSTOM) {
			Parameter printerParam = new Parameter();
			printerParam.setPaperSize(PrinterInfo.PaperSize.CUSTOM);
		}
		return true;
	}
}
