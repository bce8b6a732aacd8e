package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This class creates the data for printing.
 * @see Printer
 */
public class PrintData {
    byte[] buffer;
    Paper paper = new Paper();
    
    int paperWidth;
    int paperHeight;
    int bitmapWidth;
    int bitmapHeight;

    int sampleSize;
    
    PrinterModel printerModel;
    
    int mWriteSize;
    OutputStream mOutStream;
    SendThread mSendStatus;
    int mWait;
    boolean mSendSucceed;
    boolean mIsSend;
        
	/**
	 * Constructor<br>
	 */
	public PrintData(){}
	
	/**
	 * Constructor<br>
	 * @param printerModel printer model instance
	 */
	public PrintData(PrinterModel printerModel){
		this.printerModel = printerModel;
	}
	
	/**
	 * Constructor<br></br>
	 * @param printData is a byte array that is included all print data.
	 */
	public PrintData (ArrayList<Byte> printData) {
		// Unboxes each element in list order; an empty list gives a zero-length buffer, and a null
		// element throws NullPointerException.
		buffer = new byte[printData.size()];
		int index = 0;
		for (byte data : printData) {
			buffer[index++] = data;
		}
	}

	/**
	 * Gets print data.<br>
	 * Must be called after the print data is created.<br>
	 * @return Array of printing data
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Creates print data.<br>
	 * @return Array of printing data
	 */
	public byte[] createPrnData (String filePath) {
        try (FileInputStream bmpFile = new FileInputStream (filePath)) {
	        
	        // The buffer is sized once from available(), and the loop below fills exactly that
	        // many bytes.
	        int c = bmpFile.available();
	        buffer = new byte[c];
			try {
				for (int i = 0; true; i++) {
					int getc = bmpFile.read();
				   
					buffer[i] = (byte)getc;
				}
			}
			// The loop has no end condition; it is ended by the
			// IndexOutOfBoundsException raised at the buffer size.
			catch (Exception e){}
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
		// If the file cannot be opened, the field keeps its earlier value, which is null on a
		// fresh instance.
		return buffer;
	}

	/**
	 * A magnification is calculated from a print size and page size set to printer driver.
	 * @param bmpWidth is width of image data
	 * @param bmpHeight is height of image data
	 * @param paperWidth is width of recording paper
	 * @param paperHeight is height of recording paper
	 * @return Float value of the scaling that we calculates from a print size and page size.
	 */
	public double getScale(int bmpWidth, int bmpHeight, int paperWidth, int paperHeight) {
		// Only FIT_TO_PAGE changes the scale; every other mode prints at 1.0. Landscape compares
		// the bitmap's height with the paper width, because the image is turned.
		double scaleW;
		double scaleH;
		double scale = 1.0;

		if (Parameter.mPrintMode == PrinterInfo.PrintMode.FIT_TO_PAGE) {
			if (Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT) {
				scaleW = (double)paperWidth / (double)bmpWidth;
				scaleH = (double)paperHeight / (double)bmpHeight;
			}
			else {
				scaleW = (double)paperWidth / (double)bmpHeight;
				scaleH = (double)paperHeight / (double)bmpWidth;
			}
			// A paper height of 0 makes scaleH 0, and the minimum would then be 0. For paper 696x0
			// and a 348x500 portrait bitmap, scaleW is 2.0 and scaleH is 0, so the check below
			// keeps 2.0.
			scale = Math.min(scaleW, scaleH);
			
			// When scaleH is 0, use scaleW
			if (scaleH == 0) {
				scale = scaleW;
			}
		}
		
		return scale;
	}

        /**
         * Sends the first iWriteByte bytes of buffer on a worker thread, so buffer must hold at
         * least that many. Polls once a second for up to 180 seconds and returns the thread's
         * result, or false on timeout.
         */
        public boolean flushBuffer(OutputStream outStream, int iWriteByte) {
        	// PJ models wait longer between segments
            int wait = 1;
            if(Parameter.mPrinter == PrinterInfo.Model.PJ_522
                 || Parameter.mPrinter == PrinterInfo.Model.PJ_523
                 || Parameter.mPrinter == PrinterInfo.Model.PJ_520
                 || Parameter.mPrinter == PrinterInfo.Model.PJ_560
                 || Parameter.mPrinter == PrinterInfo.Model.PJ_562
                 || Parameter.mPrinter == PrinterInfo.Model.PJ_563
         	    ){
                // Milliseconds slept after each full segment. At 100 ms, a job split into 5 full
                // segments adds 0.5 s before the final one-second pause.
                wait = 100;
            }
            // The send thread takes its arguments from these fields, so they must be set before
            // start().
            mWriteSize = iWriteByte;
            mWait = wait; 
            mOutStream = outStream;

    		mSendStatus = new SendThread();
    		mSendStatus.start();

            boolean ret = false;
            // Wait up to 180 seconds for the send thread to finish
    		for(int i = 0 ; i < (60*3) ; i++){
    			try {
    				Thread.sleep(1000);
    			} catch (InterruptedException e) {}

        		// mIsSend goes false only at the end of run(). Join the thread before reading
        		// mSendSucceed.
        		if (mIsSend == false) {
        			while(mSendStatus.isAlive()){
        				try {
        					Thread.sleep(100);
        				} catch (InterruptedException e) {}
        	    	}
        	    	mSendStatus = null;
        	    	ret = mSendSucceed;
        			return ret;
    			}
    		}
    		
    		// Timed out: close the stream and stop the send thread
  			try {
 				mOutStream.close();
 			} catch (IOException e) {}

      		try {
 				Thread.sleep(5000);
 			} catch (InterruptedException e) {}

 			if(mSendStatus.isAlive()){
 				mSendStatus.interrupt();
 			}
	    	mSendStatus = null;
            
     		// After a timeout, ret is still false.
     		return ret;
         }
 
        // To use thread, send data by segment
        public class SendThread extends Thread {
             @Override
             public void run() {
            	 // Both flags are set before any write, and flushBuffer reads them while polling.
            	 mIsSend = true;
            	 mSendSucceed = true;            	 
            	 int preWriteByte = 0;
            	 int iWriteByteMax = Parameter.mWriteSizeMax;

                 try {
                	 int iWriteByte = mWriteSize;
                	 // The test is strictly greater, so a size equal to the maximum goes out in
                	 // the single final write.
                	 while (iWriteByte > iWriteByteMax) {
                		 mOutStream.write(buffer,  preWriteByte, iWriteByteMax);
                		 iWriteByte -= iWriteByteMax;
                		 preWriteByte += iWriteByteMax;			
                		 try {
                			 Thread.sleep(mWait);
                		 } catch (InterruptedException e) {
                			 e.printStackTrace();
                		 }
 		        	}

            		try {
            			Thread.sleep(1000);
            		} catch (InterruptedException e) {
            			e.printStackTrace();
            		}

                 	mOutStream.write(buffer,  preWriteByte, iWriteByte);
            		mOutStream.flush();
            	} catch (IOException e) {
            		Log.e("BrotherAndroidSdk", "IOException is catched in flushBuffer method.");
                    // Any IOException ends the whole send and makes flushBuffer return false.
                    mSendSucceed = false;
                }
 				System.gc();
        		mIsSend = false;
             }
        }
	
	native public static byte[] makeOneBitBitmap(String RGBFile, int width, int height, int ditheringMode,
			int threshold, boolean isLandscape, double zoom, int newWidth, int newHeight, int deleteTmpFlag);
		
	static {
		// Loaded at class initialisation, so the native methods are bound before any call.
		System.loadLibrary("createdata");
	}
	
    private static native boolean byteFileWrite(int[] plain_array, int iSize, String filepath, boolean ibFirst);
	/**
	 * Create byte data.<br>
	 *  Because the size of the image data converted from PDF, BMP, etc is very
	 *  large, release the user's overhead by saving temporarily.<br>
	 * @param bitmapResize image data
	 * @return false when writing failed
	 */
	public static boolean byteFileWriteRGB (Bitmap bitmapResize, int BitMapWidth, int BitMapHeight) {
		// Splits the bitmap into 10, 100 or 1000 horizontal strips, by its size in MiB at 2 bytes
		// per pixel. A 2000x3000 bitmap is 12,000,000 bytes, which is 11 MiB, so it gets 100
		// strips of 30 rows.
		boolean iRet = true;
		
		int bunkatu_su = 10;
		// This is int arithmetic, so width * height * 16 must stay below 2^31.
		int size = ((BitMapWidth * BitMapHeight * 16 / 8) / 1024 / 1024);
		if (10 < size && size <= 30) {
			bunkatu_su = 100;
		}
		else if (size > 30) {
			bunkatu_su = 1000;
		}
				
		// If the height is less than the strip count, bufferHeight is 0. For a height of 7 with 10
		// strips, ten empty strips are written, then all 7 rows in the remainder.
		int bufferHeight = BitMapHeight / bunkatu_su;
		int lastHeight   = BitMapHeight % bunkatu_su;

		boolean headerCreated = false;
		try {
			int bi = 0;
			for(bi=0 ; bi<bunkatu_su ;bi++){
			  	int[] plain_array = new int[BitMapWidth * bufferHeight];
			   	bitmapResize.getPixels(plain_array, 0, BitMapWidth, 0, bi * bufferHeight, BitMapWidth, bufferHeight);

			   	// iSize counts pixels, not bytes. Only the first call passes false for the header
			   	// flag.
			   	iRet &= byteFileWrite(plain_array, bufferHeight * BitMapWidth, Printer.byteFilePath, headerCreated);
        		headerCreated = true;
			}
			if (lastHeight>0){
			  	int[] plain_array = new int[BitMapWidth * lastHeight];
			   	// After the loop, bi equals the strip count, so the remainder starts at row
			   	// bunkatu_su * bufferHeight.
			   	bitmapResize.getPixels(plain_array, 0, BitMapWidth, 0, bi * bufferHeight, BitMapWidth, lastHeight);

			   	iRet &= byteFileWrite(plain_array, lastHeight * BitMapWidth, Printer.byteFilePath, headerCreated);
			}
		}
		catch (Exception e) {
			// Any exception, including an out-of-range getPixels, ends the write and reports
			// failure.
			return false;
		}
		
		return iRet;
	}

	/**
	 * Portrait uses vertical alignment and landscape uses horizontal alignment. For MIDDLE with
	 * paperWidth 696 and trimWidth 500, the margin is 98. A trim wider than the paper gives a
	 * negative margin, which marginCheck rejects.
	 */
	public int getTopMargin(int paperWidth, int trimWidth) {
		int topMargin = 0;
		int currentMargin = 0;
		if (Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT) {
			switch (Parameter.mVAlign) {
			case TOP:
				topMargin = Parameter.mMargin.top;
				break;
			case MIDDLE:
				currentMargin = paperWidth - trimWidth;
				topMargin = currentMargin / 2;
				break;
			case BOTTOM:
				topMargin = paperWidth - trimWidth;
				break;
			}
		}
		else {
			switch (Parameter.mAlign) {
			case LEFT:
				topMargin = Parameter.mMargin.left;
				break;
			case CENTER:
				currentMargin = paperWidth - trimWidth;
				topMargin = currentMargin / 2;
				break;
			case RIGHT:
				topMargin = paperWidth - trimWidth;
				break;
			}
		}
		return topMargin;
	}
	
	/**
	 * In landscape, TOP subtracts the top margin from the free space and BOTTOM is flush at 0. For
	 * TOP with paperHeight 1000, trimHeight 800 and top margin 20, the result is 180.
	 */
	public int getLeftMargin(int paperHeight, int trimHeight) {
		int leftMargin = 0;
		int currentMargin = 0;
		if (Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT) {
			switch (Parameter.mAlign) {
			case LEFT:
				leftMargin = Parameter.mMargin.left;
				break;
			case CENTER:
				currentMargin = paperHeight - trimHeight;
				leftMargin = currentMargin / 2;
				break;
			case RIGHT:
				leftMargin = paperHeight - trimHeight;
				break;
			}
		}
		else {
			switch (Parameter.mVAlign) {
			case TOP:
				currentMargin = paperHeight - trimHeight;
				leftMargin = currentMargin - Parameter.mMargin.top;
				break;
			case MIDDLE:
				currentMargin = paperHeight - trimHeight;
				leftMargin = currentMargin / 2;
				break;
			case BOTTOM:
				leftMargin = 0;
				break;
			}
		}
		return leftMargin;
	}
	
	/**
	 * Negative margins always fail. The width and height bounds apply to both orientations, as
	 * the callers have already swapped width and height in landscape.
	 */
	public boolean marginCheck(int trimWidth, int trimHeight, int leftMargin, int topMargin,
										int paperWidth, int paperHeight) {
		if (leftMargin < 0 || topMargin < 0) {
			return false;
		}
		else if (leftMargin + trimWidth > paperWidth) {
			return false;
		}
		else if (topMargin + trimHeight > paperHeight) {
			return false;
		}
		return true;
	}
}
