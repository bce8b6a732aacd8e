package com.obvovan.ptouch.sdk;

/**
 *
 * Define the methods of creating the data to be used for the M-PRINT printer.<br>
 *
 */
class PrinterMPrint extends PrinterModel {

	@Override
	protected byte[] createRasterData(byte[] bmpData, int trimWidth, int trimHeight){
		byte[] rasterData = null;
		Paper paper = new Paper();
		int paperWidth  = paper.getWidth(Parameter.mPaperSize);
	    int paperHeight = paper.getHeight(Parameter.mPaperSize);
		int leftMargin = mPrintData.getLeftMargin(paperWidth, trimWidth);
		int topMargin = mPrintData.getTopMargin(paperHeight, trimHeight);
	    if(!mPrintData.marginCheck(trimWidth, trimHeight, leftMargin, topMargin, paperWidth, paperHeight)) {
	    	return rasterData;
	    }
		byte[] optionData = initMwCommand();

		// Raster data creation
		rasterData = oneBitBitmapToRaster(bmpData, trimWidth, trimHeight,
						paperWidth, paperHeight, topMargin, leftMargin, 
						optionData, optionData.length, 0);
		return rasterData;
	}

	/**
	 *  Initialize array for the M-PRINT printer. <br>
	 *  @return  Initialized array
	 */
    byte[] initMwCommand(){
		// The array literal builds a new array on each call, so callers may change it.
		byte arrayData [] = { 0x1b, 0x40                  // Initialize (factory default)
							, 0x1b, 0x69, 0x61, 0x01      // Set to Raster mode (ESC i a)
							};
		return arrayData;
	   }
	
}
