package com.obvovan.ptouch.sdk;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This is a class related to template
 *
 */
public class Template {
	
	public PrinterInfo.ErrorCode getError() {
		return mError;
	}

	/**
	 * Updates the mStatus field with the received status data.
	 * @param status
	 */
	public void setStatusData(byte[] status) {
		Arrays.fill(mStatus, (byte) 0);
		// status must hold at least 32 bytes; only the first 32 are copied and any extra bytes are
		// ignored.
		System.arraycopy(status, 0, mStatus, 0, mStatus.length);
	}
	
	// Key value setting range
	public static final int KEY_MAX = 99;
	private static int mKey = 0;
	private static byte bKey = 0;
	
	// error code
	private PrinterInfo.ErrorCode       mError = PrinterInfo.ErrorCode.ERROR_NONE;
	private byte[] mStatus = new byte[32];
	ArrayList<String> pd3FileList = new ArrayList<String>();

	// Template files : static values
	public static final int FILE_HEADER_NUMBER = 2;
    public static final int FILE_HEADER_SIZE_64 = 64;
    public static final int FILE_HEADER_SIZE_128 = 128;
    public static final int WRITE_BLOCK_SIZE = 200;

    public static final byte[] INIT_COMMAND = {0x1B, 0x69, 0x46, 0x49};				// ESC i F I
    public static final byte[] FILE_STATUS_COMMAND = {0x1B, 0x69, 0x46, 0x53};		// ESC i F S
    public static final byte[] DOWNLOAD_COMMAND = {0x1B, 0x69, 0x46, 0x44};		// ESC i F D
    public static final byte[] FIRM_VERSION_COMMAND = {0x1B, 0x69, 0x61, 0x01,		// ESC i a 01
    											0x1B, 0x69, 0x58, 0x53};			// ESC i X S

    // Template files : Member variables
    private byte[] templateBuff;
    private byte[] templateHeader;
    private byte[] templateData;
    private int fileHeaderSize;
    private int dataSize;
    
	// Template path
    public static final String WORK_PATH = 
    		Environment.getExternalStorageDirectory().toString() + Printer.TEMP_FILE_PATH + "/template";

	/**
	 * File list output command 
	 * @param stream
	 * @return
	 */
	public boolean fileListCmd(OutputStream stream) {
		boolean bRet = true;
		byte[] command = new byte[5];
    	command[0] = 0x1B;	// ESC i F L
    	command[1] = 0x69;
    	command[2] = 0x46;
    	command[3] = 0x4C;
    	
    	try {
    		stream.write(command);
    		stream.flush();
    	}
    	catch (IOException e) {
    		bRet = false;
    	}
    	
		// ESC i F L plus a trailing zero byte is sent, followed by a 100 ms pause, even when the
		// write failed.
		wait(100);
		
    	return bRet;
	}
    
	/**
	 * Int -> ByteArray conversion (only the lowest byte is set)
	 * @param data
	 * @return byte array
	 */
	public byte[] intToByteArray(int data) {
		byte[] byteArray = new byte[4];
		
		// Only the lowest 8 bits survive and the other three bytes stay zero, so 300 (0x12C) gives
		// {0x2C, 0, 0, 0}.
		byteArray[0] = (byte) (data & 0xff);
		return byteArray;
	}
	
	/**
	 * ByteArray -> Int conversion
	 * @return ( data )
	 */
	public int byteArrayToInt() {
		int data = 0;
		
		byte[] bytes = new byte[4];
		bytes[0] = mStatus[27];
		bytes[1] = mStatus[26];
		bytes[2] = mStatus[25];
		bytes[3] = mStatus[24];
		
		// Bytes 24..27 of the status are read little-endian, with mStatus[27] as the highest byte.
		// For example, 0x10, 0x00, 0x00, 0x00 at 24..27 gives 16.
		data = (((bytes[0]&0xff) << 8 | (bytes[1]&0xff)) << 8 | (bytes[2]&0xff)) << 8 | (bytes[3]&0xff);
		return data;
	}
	
	/**
	 * Get the received status to verify the template file transmission.
	 * @return boolean
	 */
	public boolean checkTrans() {
		boolean bRet = true;
		
		// The transfer counts as successful only when status byte 18 is exactly 1.
		if (mStatus[18] != 1) {
			mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * It is compared with the firmware version (1.06) that can be transmitted template files. 
	 * @return boolean
	 */
	public boolean versionCheck() {
		boolean bRet = true;
		byte[] buf = new byte[4];
	
		try {
			// When status byte 21 is 0x41 the version is not read and the check passes. Otherwise
			// bytes 27..30 are taken as four characters such as "1.06", and they must parse as a
			// number.
			if (mStatus[21] != 0x41) {
				System.arraycopy(mStatus, 27, buf, 0, buf.length);
				String strVer = new String(buf, "UTF-8");
				double ver = Double.parseDouble(strVer);
	
				// Firmware 1.06 or older cannot receive template files
				if (ver <= 1.06) {
					mError = PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_TRANS_MODEL;
					bRet = false;
				}
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A version that is not a number can't be shown to be newer than 1.06.
		catch (NumberFormatException e) {
			mError = PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_TRANS_MODEL;
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Check that the model in the template header matches the printer status
	 * @return boolean
	 */
	private boolean pd3modelCheck() {
		//check printer model
		if (templateHeader[FILE_HEADER_NUMBER] != mStatus[3]) {
			
			return false;
		}

		// Header bytes 2 and 3 must equal status bytes 3 and 4, so setStatusData has to run before
		// a .pd3 file is opened.
		if (templateHeader[FILE_HEADER_NUMBER+1] != mStatus[4]) {
			
			return false;
		}

		return true;		
	}
	
	/**
	 * Check that the template file matches the selected model.
	 * @param settingModel
	 * @return boolean
	 */
	public boolean blfModelCheck(PrinterInfo.Model settingModel) {
		boolean bRet = false;
		String strTemplateModel;
		
		// Get the selected printer model
		String strSettingModel = settingModel.toString();
		strSettingModel = strSettingModel.replace("_", "-");
		
		// Get the model name from the template file
		byte[] templateModel = new byte[strSettingModel.length()];
		// The model name starts at offset 42 and is compared over the length of the selected model
		// name, with underscores in the enum name written as hyphens. A longer name in the file
		// that begins with the selected name also matches.
		System.arraycopy(templateBuff, 42, templateModel, 0, templateModel.length);
	
		try {
			strTemplateModel = new String(templateModel, "UTF-8");

			// Verify whether model match.
			if (strTemplateModel.equals(strSettingModel)) {
				return true;
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		mError = PrinterInfo.ErrorCode.ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL;
		bRet = false;
		return bRet;
	}

	/**
	 * Open template file, get the template file contents
	 * @param filePath
	 * @return boolean
	 */
	public boolean fileOpen(String filePath) {
		boolean bRet = false;
		
		// Only the last three characters of the path pick the format, ignoring case. Any other
		// extension returns false without setting an error.
		if (filePath.substring(filePath.length() - 3).equalsIgnoreCase("pd3")) {
			bRet = getPd3Data(filePath);
		}
		else if (filePath.substring(filePath.length() - 3).equalsIgnoreCase("blf")) {
			bRet = getBlfData(filePath);
		}

		return bRet;
	}
	
	/**
	 * Open template file (".pd3"), and divide it into the template header and template data
	 * @param fileName
	 */
	private boolean getPd3Data(String fileName) {
		boolean bRet = true;
		
		try {
			FileInputStream fileInputStream = new FileInputStream(fileName);
			int count = 0;
	        int filesize = fileInputStream.available();
			templateBuff = new byte[filesize];
	        while (true) {
	        	templateBuff[count++] =  (byte) fileInputStream.read();
	        	if (count >= filesize) { break; }
	        }
	        fileInputStream.close();
	        
			boolean modelRJ = false;
			boolean modelTD = false;
			boolean modelQL = false;
	        
	        //check printer model
	        if (templateBuff[2] == 0x37) {
	        	if (	(templateBuff[3] == 0x31) ||
	    				(templateBuff[3] == 0x32)) {
	        		modelRJ = true;
	        	}
	        }
	        if (templateBuff[2] == 0x35) {
	        	if (	(templateBuff[3] == 0x33) ||
	    				(templateBuff[3] == 0x35) ||
	    				(templateBuff[3] == 0x36)) {
	        		modelTD = true;
	        	}
	        }
	        if (templateBuff[2] == 0x34) {
	        	if (	(templateBuff[3] == 0x37)) {
	        		modelQL = true;
	        	}
	        }

	        // Headers are 128 bytes for the model codes matched above in bytes 2 and 3, and 64
	        // bytes for every other file. The file must be at least that long.
	        if (modelRJ || modelTD || modelQL) {
				fileHeaderSize = FILE_HEADER_SIZE_128;
	        }
	        else {
		        fileHeaderSize = FILE_HEADER_SIZE_64;
	        }

			templateHeader = new byte[fileHeaderSize];
			dataSize = templateBuff.length - fileHeaderSize;
			templateData = new byte[dataSize];
			System.arraycopy(templateBuff, 0, templateHeader, 0, fileHeaderSize);
			System.arraycopy(templateBuff, fileHeaderSize, templateData, 0, templateData.length);
						
			// The header and data are split even when the model check fails, so the getters return
			// this file's parts either way.
			if (!pd3modelCheck()) {
				mError = PrinterInfo.ErrorCode.ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL;
				bRet = false;
			}
		}
		catch (FileNotFoundException e) {
			bRet = false;
		}
		catch (IOException e) {
			bRet = false;
		}
		// an empty file
		catch (ArrayIndexOutOfBoundsException e) {
			bRet = false;
		}
		
		return bRet;
	}

	/**
	 * Open template file ("*.blf"), and read its contents
	 * @param fileName
	 */
	private boolean getBlfData(String fileName) {
		boolean bRet = true;
		
		try {
			FileInputStream fileInputStream = new FileInputStream(fileName);
			int count = 0;
	        int filesize = fileInputStream.available();
			templateBuff = new byte[filesize];
	        while (true) { 
	        	templateBuff[count++] =  (byte) fileInputStream.read();
	        	if (count >= filesize) { break; }
	        }
	        fileInputStream.close();
		}
		catch (FileNotFoundException e) {
			bRet = false;
		}
		catch (IOException e) {
			bRet = false;
		}
		// an empty file
		catch (ArrayIndexOutOfBoundsException e) {
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Unzip
	 * 
	 * @return boolean
	 */
	public boolean unzipFile(String targetFile) {
		boolean bRet = true;
		
		pd3FileList.clear();
		
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(targetFile)))) {
			ZipEntry ze;
			int readSize;
	
			while ((ze = zis.getNextEntry()) != null) {
				String unzipFileName = WORK_PATH + "/" + ze.getName();

				// Reject entries that would be written outside the work folder
				String canonicalTarget = new File(unzipFileName).getCanonicalPath();
				// The entry path is resolved to a canonical path (".." and links resolved) and
				// must lie strictly inside WORK_PATH. The appended separator also rejects a
				// sibling folder whose name merely begins with the work folder's name. Any
				// rejected entry ends the whole unzip with ERROR_FILE_NOT_SUPPORTED.
				if (!canonicalTarget.startsWith(new File(WORK_PATH).getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid zip entry: " + ze.getName());
				}
	
				try (BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(unzipFileName))) {
					while ((readSize = zis.read()) != -1) {
						bos.write(readSize);
					}
				}
	
				zis.closeEntry();
				
				// pd3FileList is cleared at the start, so it lists only this archive's files.
				// Entries extracted before a failing one stay on disk and in the list.
				pd3FileList.add(unzipFileName);
			}
		}
		catch (FileNotFoundException e) {
			bRet = false;
		} 
		catch (IOException e) {
			bRet = false;
		}
		
		if (!bRet) {
			mError = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
		}
		return bRet;
	}
	
	public void wait(int msec) {
		try {
			Thread.sleep(msec);
		}
		catch (InterruptedException e) {
			Log.e("Brother Print SDK", "InterruptedException is catched in wait method.");
		}
	}
	
	/**
	 * Set key clear
	 */
	public void keyClear() {
		setKey(0);
	}

	/**
	 * Set key
	 * @param key
	 */
	public void setKey(int key) {
		mKey = key;
		// The key lives in static fields shared by all instances. keyMatch compares only this low
		// byte, so keys in 0..KEY_MAX compare exactly.
		bKey = (byte) mKey;
	}	
	
	/**
	 * Get key
	 * @return key value
	 */
	public int getKey() {
		return mKey;
	}	
	
	/**
	 * Check whether it is a template file (Key exists)
	 * @return boolean
	 */
	public boolean isTemplate(final byte[] header) {
		boolean bInKey = false;
		byte byteKey = 1;

		// Header byte 7 equal to 1 marks a file that carries a key.
		if (header[7] == byteKey) {
			bInKey = true;
		}

		return bInKey;
	}

	/**
	 * Verify the key in the template file
	 * @return boolean
	 */
	public boolean keyMatch(final byte[] header) {
		boolean bKeyMatch = false;

		// Compare the key in the header with the key that was set
		if ((header[12]) == bKey) {
			bKeyMatch = true;
		}

		return bKeyMatch;
	}

	public byte[] getTemplateHeader() {
		return templateHeader;
	}

	public byte[] getTemplateData() {
		return templateData;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void tempFileDelete() {
		File dir = new File(WORK_PATH);
		if (dir.exists()) {
			File[] destroy = new File(WORK_PATH).listFiles();
			for (File del : destroy) {
				// Only plain files are removed, so the folder delete leaves the folder in place if
				// subfolders remain.
				if (del.isFile())	del.delete();
			}
			dir.delete();
		}
	}
}
