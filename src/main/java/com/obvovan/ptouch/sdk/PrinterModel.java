/*
 * Turns either a bitmap or one PDF page into the byte stream a printer model needs, leaving it in
 * a fresh PrintData's buffer and returning an int status. Both paths first produce an image file,
 * render it to a one-bit bitmap with the native makeOneBitBitmap, and swap width and height for
 * landscape. They then hand the bitmap to the subclass's createRasterData. The status codes are 0
 * success, 1 general failure or out of memory, 2 no raster data, 3 image file failure, 4 one-bit
 * failure, 5 unprintable or empty PDF, and 6 custom paper failure. All settings come from the
 * static Parameter fields, so they must be set before calling.
 */
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.Foxit.AndJFPDFEMB.AndrJFPDFEMB;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 *
 * Define the methods of creating the data to be used for the printer implemented.<br>
 *
 */
public abstract class PrinterModel{
	protected PrintData mPrintData;
	protected byte[] mCustomInfo = null;
	/**
	 * Static, so one value is shared by every instance of every subclass; a finished buffer
	 * shorter than this is reported as status 1, and the default 0 never triggers that.
	 */
	protected static int writeSize = 0;

	public int getWriteSize(){
		return writeSize;
	}
	protected void setWriteSize(int data){
		writeSize = data;
	}
	public PrintData getPrintData() {
		return mPrintData;
	}

	/**
	 * Subclasses return null when the image cannot be placed, as PrinterMPrint does when its
	 * margin check fails, and callers turn that null into status 2.
	 */
	abstract protected byte[] createRasterData(byte[] bmpData, int trimWidth, int trimHeight);
	
	
	/**
	 * Each call replaces mPrintData, so getPrintData returns the data from the most recent
	 * creation only.
	 */
	protected int createPrnData(Bitmap bitmap, int dithering_mode) {
		mPrintData = new PrintData();
		return createPrnDataFromImage(mPrintData, bitmap, dithering_mode);
	}
	
	protected int createPrnData(String filePath,String byteFilePath, int dithering_mode, int pagenum) {
		mPrintData = new PrintData();
		return createPrnDataFromPDF(mPrintData, filePath, byteFilePath, dithering_mode, pagenum);
	}

	protected byte[] createOneBitBitmap(int bmpWidth, int bmpHeight, int dithering_mode, boolean isLandscape, 
				double zoom, int newWidth, int newHeight) {
		byte[] bmpData = null;
		
        // For performance measurement
		long nativestart = System.currentTimeMillis();
        // Reads the pixel file at Printer.byteFilePath, so that file must already have been
        // written by createRGBFile or the PDF renderer; the threshold and deleteTmpFlag arguments
        // are fixed at 1 here.
        bmpData = PrintData.makeOneBitBitmap(Printer.byteFilePath, bmpWidth , bmpHeight, dithering_mode, 1,
    										isLandscape, zoom, newWidth, newHeight, 1);
                
        long nativetime = System.currentTimeMillis() - nativestart;
		Log.d("BrotherAndroidSdk", "native=" + nativetime);
		
		return bmpData;
	}

	native protected static byte[] oneBitBitmapToRaster(byte[] bmpData, int bitWidth,
			 int bitHeight, int paperWidth, int paperHeight, int margin1, int margin2,
			 byte[] header, int headerlength, int compression);
	native protected static byte[] oneBitBitmapToRasterPj(byte[] bmpData, int bitWidth,
			 int bitHeight, int paperWidth, int paperHeight, int margin1, int margin2,
			 boolean rotate, boolean flagPT, byte[] header, int headerlength,
			 int compression, int color);
	
	static {
		// PrintData loads the same library; a repeated System.loadLibrary for an already loaded
		// library in the same class loader does nothing.
		System.loadLibrary("createdata");
	}

	protected boolean getCustomPaperInfo() {
		return false;
	}

	protected boolean setCustomPaperInfo() {
		return false;
	}

	/**
	 * When a subclass returns true, both creation paths require setCustomPaperInfo to succeed
	 * before doing any work, or they return 6.
	 */
	protected boolean isCustomModel() {
		return false;
	}

	/**
	 *  The PDF page is made into image data and the print data is created. <br>
	 *  @param filePath   is a string of the name of the PDF file.
	 *  @param byteFilePath   is a string of the byte file path
	 *  @param dithering_mode  is the dithering mode
	 *  @param pagenum  is the page number (1-based)
	 */
	protected int createPrnDataFromPDF (PrintData printData, String filePath,String byteFilePath, int dithering_mode, int pagenum)  {

		byte[] bmpData = null;
		int paperWidth;
		int paperHeight;
		int newWidth;
		int newHeight;
		boolean isLandscape = false;
		
		if (isCustomModel()) {
			if (!setCustomPaperInfo())
				return 6;
		}
						
		try{
			int pageCount = 0;
			
			PDFSize pdfsize;

			//Check the PDF file
			if(AndrJFPDFEMB.CanPrint(filePath) == 0){
				// A CanPrint result of 0 rejects the file before any page is read.
				return 5;
			}

			//Get the number of pages of the PDF
			pageCount = AndrJFPDFEMB.GetPageCount(filePath);
			if(pageCount == 0){
				return 5;
			}
						
			Paper paper = new Paper();
			paperWidth  = paper.getWidth(Parameter.mPaperSize);
		    paperHeight = paper.getHeight(Parameter.mPaperSize);
			
			// From the width to get the height
			if(paperHeight == 0){
				
				//Get the PDF width and height
				pdfsize = getPDFSize(filePath, pagenum -1);
				if (pdfsize.height == 0 || pdfsize.width == 0) {
					return 1;
				}
				// Paper without a fixed height takes its height from the page's aspect ratio; for
				// example, a width of 600 with a 200 by 400 page gives 600 * 2.0 = 1200.
				paperHeight = (int)(paperWidth * ((double)pdfsize.height / pdfsize.width));
			}
				
			//From PDF data
			int result;
			// pagenum is 1-based while the library is 0-based, hence pagenum-1; the page is
			// rendered straight to the paper size.
			result = AndrJFPDFEMB.makeImage(filePath, pagenum-1, paperWidth, paperHeight, byteFilePath);
			if(result != 0){
			    return 1;
			}
				
			// PDF image created, ended creating byte file.
				
            if (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
                isLandscape = true;
            }	            

			// The page was already rendered at paper size, so no scaling is needed and the zoom
			// passed below is 1.0.
			newWidth  = paperWidth;
			newHeight = paperHeight;

            //Create assist data for printing
			bmpData = createOneBitBitmap(paperWidth, paperHeight, dithering_mode, isLandscape, 1.0, newWidth, newHeight);
			if (bmpData == null) {
				return 4;
			}
				
			// In landscape the raster builder receives the dimensions swapped, matching what
			// PrintData.marginCheck expects.
			if (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
				int tmp = newWidth;
				newWidth = newHeight;
				newHeight = tmp;
			}
			
			//Create print data
            printData.buffer = createRasterData(bmpData, newWidth, newHeight);

            if(printData.buffer == null){
                return 2;
            }

            // Check the size of the print data
            int writeSize = printData.buffer.length;
        	if (writeSize < getWriteSize()) {
        		return 1;
        	}

        } catch (OutOfMemoryError e) {
            return 1;
        }
		
		bmpData = null;
		
		return 0;
	}
	
	protected int createPrnDataFromImage(PrintData printData, Bitmap bitmap, int dithering_mode) {
		byte[] bmpData = null;
		boolean isLandscape = false;
		int newWidth;
		int newHeight;
		
		if (isCustomModel()) {
			if (!setCustomPaperInfo())
        		return 6;
		}
        
        try {
    		// Writes the bitmap's pixels in strips to the file that createOneBitBitmap later
    		// reads.
    		if (!createRGBFile(bitmap, printData)) {
    			return 3;
    		}

            // Whether in the Landscape or not
            if (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
                isLandscape = true;
            }

            // magnification
            int newBitmapWidth = bitmap.getWidth();
            int newBitmapHeight = bitmap.getHeight();
			Paper paper = new Paper();
			int paperWidth  = paper.getWidth(Parameter.mPaperSize);
		    int paperHeight = paper.getHeight(Parameter.mPaperSize);
			// Stays 1.0 unless the print mode is FIT_TO_PAGE; for a portrait 400 by 200 bitmap on
			// 800 by 800 paper, scaleW is 2 and scaleH is 4, so the scale is 2 and the target
			// becomes 800 by 400.
			double magtbl = printData.getScale(newBitmapWidth, newBitmapHeight,
					paperWidth, paperHeight);
			
			// The definition and the Paper size are calculated. 
			if(magtbl == 1.0){
				newWidth  = newBitmapWidth;
				newHeight = newBitmapHeight;
			}else{
				// resize
				newWidth = (int) (newBitmapWidth * magtbl + 0.5);
				newHeight = (int) (newBitmapHeight * magtbl + 0.5);
			}

            //Create assist data for printing
			bmpData = createOneBitBitmap(newBitmapWidth, newBitmapHeight, dithering_mode, isLandscape, magtbl, newWidth, newHeight);
			if (bmpData == null) {
				return 4;
			}
			
			if (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
				int tmp = newWidth;
				newWidth = newHeight;
				newHeight = tmp;
			}
			
			//Create print data
            printData.buffer = createRasterData(bmpData, newWidth, newHeight);

            if(printData.buffer == null){
                return 2;
            }

            // Check the size of the print data
            int writeSize = printData.buffer.length;
        	if (writeSize < getWriteSize()) {
        		return 1;
        	}

        } catch (OutOfMemoryError e) {
            return 1;
        }
		
        bmpData = null;
        
		return 0;
	}

	protected boolean createRGBFile(Bitmap bitmap, PrintData printData) {
		boolean ret = true;

		int newWidth = bitmap.getWidth();
		int newHeight = bitmap.getHeight();	
		
		ret = PrintData.byteFileWriteRGB(bitmap, newWidth, newHeight);
		// The pixels now live in the file, so the bitmap's memory is released here.
		bitmap.recycle();
		System.gc();
		
		return ret;
	}
	
	/**
	 * Returns a size of 0 by 0 for an empty path, a negative page or any library error, and
	 * createPrnDataFromPDF treats that as status 1; each exit tears down whatever was set up, in
	 * reverse order.
	 */
	protected PDFSize getPDFSize(String PDFPath, int page) {
		PDFSize pdfsize = new PDFSize();
		if (PDFPath.length() == 0 || page < 0) {
			return pdfsize;
		}
		int libMemSize = 16*1024*1024;
		int err = AndrJFPDFEMB.InitJFPDFEMBLib(libMemSize);
		if (err == 0) {
			err = AndrJFPDFEMB.StartLoadDocument(PDFPath, null/*Password*/);
			if (err != 0) {
				AndrJFPDFEMB.DestoryJFPDFEMBLib();
				return pdfsize;
			}
			err = AndrJFPDFEMB.LoadPage(page);
			if (err != 0) {
				AndrJFPDFEMB.CloseDocument();
				AndrJFPDFEMB.DestoryJFPDFEMBLib();
				return pdfsize;
			}
			pdfsize.width = AndrJFPDFEMB.GetPageSizeW();
			pdfsize.height = AndrJFPDFEMB.GetPageSizeH();
			AndrJFPDFEMB.ClosePage();
			AndrJFPDFEMB.CloseDocument();
			AndrJFPDFEMB.DestoryJFPDFEMBLib();
		}
		return pdfsize;
	}
	
	/**
	 * Inner, non-static class, so instances need an enclosing PrinterModel; zero fields mean the
	 * size is unknown.
	 */
	public class PDFSize {
		public int width = 0;
		public int height = 0;
	}
	
	/**
	 * Expects allPrintdata to begin with headercommand and to contain a 0x1a byte after it. The
	 * body runs from after the header up to the last 0x1a. Every copy's final byte is set to 0x0C
	 * and the result's final byte is restored to 0x1a. For example, a 2-byte header with 0x1a at
	 * index 9 and 3 copies gives an 8-byte body and 2 + 24 = 26 bytes.
	 */
	protected byte[] makeCopyData(byte[] headercommand, byte[] allPrintdata){
        
        int numberofCopies = Parameter.mNumberOfCopies;
        
        int endindex = 0;
        // Scans backwards so only the last 0x1a counts, even if earlier bytes have that value.
        for(int i = allPrintdata.length - 1; i >= 0; i--){
        
            if(allPrintdata[i] == 0x1a){
                    endindex = i;
                    break;
            }
        
        }
        byte[] printdata = new byte[endindex + 1  - headercommand.length];
        System.arraycopy(allPrintdata, headercommand.length, printdata, 0, printdata.length);

        byte[] allcopysdata = new byte[headercommand.length + printdata.length * numberofCopies];
        
        System.arraycopy(headercommand, 0, allcopysdata, 0, headercommand.length);
        printdata[printdata.length -1] = 0x0C;

        for(int c = 0; c < numberofCopies; c++){
            System.arraycopy(printdata, 0, allcopysdata, headercommand.length + printdata.length * c, printdata.length );
        }
        allcopysdata[allcopysdata.length -1] = 0x1a;

        return allcopysdata;
}
	
	/**
	 * Copies the buffer in 512-byte chunks to a file on external storage; 1300 bytes are written
	 * as 512, 512 and 276. It returns false on any IOException.
	 */
	protected boolean createPrnFile(byte[] buffer){
		byte[] b_array = new byte[512];
		int iWriteByte = 0;
		int iWriteAllByte = 0;
		int bufferSize = buffer.length;
		
		try {
			File f = new File (Environment.getExternalStorageDirectory().getPath() + "/prnDataForDebug.prn");
			BufferedOutputStream dstBmp;
			dstBmp = new BufferedOutputStream (new FileOutputStream (f));
			

			while(iWriteAllByte < bufferSize){
				 for(iWriteByte = 0; iWriteAllByte + iWriteByte < bufferSize && 512 > iWriteByte ; iWriteByte++){
					b_array[iWriteByte] = buffer[iWriteAllByte + iWriteByte];
				 }
				 
				 dstBmp.write (b_array, 0, iWriteByte);
				 iWriteAllByte += iWriteByte;
			}
				 
			dstBmp.close ();
	    	
    	} catch (IOException e) {
            Log.e("BrotherAndroidSdk", "IOException is catched in flushBuffer method.");
            b_array = null;
            System.gc();
            return false;
    	}
		
		b_array = null;
		System.gc();

		return true;
	}
	
	/**
	 * Appends the message with a CRLF line ending; write errors are swallowed, so the result is
	 * true every time.
	 */
	protected static boolean writeLogFile(String message) {

		try {
			File f = new File (Environment.getExternalStorageDirectory().toString() + "/AndroidSdk.log");
			FileWriter filewriter = new FileWriter(f, true);
			filewriter.write(message + "\r\n");
			filewriter.close();
		} catch (IOException e) {
		} 

		return true;
	}

}
