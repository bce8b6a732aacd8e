package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * @brief Check the status of Printer
 */
public class PjStatus extends Status
{
	
	private Parameter printerParam;
	
	/**
	 * @fn int getBatteryLevel(InputStream in, OutputStream out)
	 * @brief Get the battery level of the printer  
	 * @param in - input stream of the socket, etc that the communication is performed.
	 * @param out - output stream of the socket, etc that the communication is performed.
	 * @return If successful return level of the battery.
	 *	0: No battery is mounted.
	 *	1: Need to charge the battery.
	 *	2: Remaining the battery is middling.
	 *	3: Remaining the battery is large.
	 *	-1: Communication error.
	 */
	@Override
	public int getBatteryLevel(InputStream in, OutputStream out)
	{
		int dwPos = 0 ;							//Set command
		int dwSize = 32 ;						//Set command size
		
		byte byCommand[] = new byte[dwSize] ;	//Store command
		
		int ret = -1 ;
		
		//Send get-battery-level command to printer
		byCommand[dwPos++] = 0x1b ;
		byCommand[dwPos++] = 'i' ;
		byCommand[dwPos++] = 'a' ;
		byCommand[dwPos++] = 0x00 ;
		byCommand[dwPos++] = 0x1b ;
		byCommand[dwPos++] = '~' ;
		byCommand[dwPos++] = 'e' ;
		byCommand[dwPos++] = 'P' ;
		byCommand[dwPos++] = 0x05 ;
		byCommand[dwPos++] = 0x00 ;
		
		//Send command
		try {
			// The whole 32-byte buffer is sent, so the command is padded with zero bytes after the
			// 10 bytes set above.
			out.write(byCommand) ;
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "InterruptedException is catched in write method.");
			return ret ;
		}
		
		try {
			out.flush() ;
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "InterruptedException is catched in flush method.");
			return ret ;
		}
		
		byte[] reply1 = new byte[1] ;			//Command reply information
		byte[] reply2 = new byte[1] ;
		
		// Preset to 0xFF so that if read returns no data, no branch below matches and -1 is
		// returned.
		reply1[0] = (byte) 0xff ;
		
		try {
			//Read printer return information
			in.read(reply1) ;
			
			dwPos = 0 ;
			
			// The second command is only 6 bytes, so the buffer is cleared first. Otherwise the
			// tail of the first command would be sent again within the 32 bytes.
			Arrays.fill(byCommand, (byte) 0x00) ;
			
			//Command to get the battery power level.
			byCommand[dwPos++] = 0x1b ;
			byCommand[dwPos++] = '~' ;
			byCommand[dwPos++] = 'e' ;
			byCommand[dwPos++] = 'P' ;
			byCommand[dwPos++] = 0x04 ;
			byCommand[dwPos++] = 0x04 ;
			
			try {
				out.write(byCommand) ;
			} catch (IOException e) {
				Log.e("BrotherAndroidSdk", "InterruptedException is catched in write method.");
				return ret ;
			}
			
			try {
				out.flush() ;
			} catch (IOException e) {
				Log.e("BrotherAndroidSdk", "InterruptedException is catched in flush method.");
				return ret ;
			}
			
			try {
				//Read printer return information
				in.read(reply2) ;
			} catch (IOException e) {
				Log.e("BrotherAndroidSdk", "IOException is catched in read method.") ;
				return ret ;
			}
			
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "IOException is catched in read method.") ;
			return ret ;
		}
		
		// Any reply1 other than 0x00, 0x01 or 0x02 leaves ret at -1.
		if(reply1[0] == 0x00){
			ret = 0 ;
		}
		else if(reply1[0] == 0x01 && reply2[0] >= -105){
			ret = 3 ;
		}
		else if(reply1[0] == 0x01 && reply2[0] >= -124){
			ret = 2 ;
		}
		else if(reply1[0] == 0x01 && reply2[0] < -124){
			ret = 1 ;
		}
		else if(reply1[0] == 0x02 && reply2[0] >= 0x74){
			ret = 3 ;
		}
		else if(reply1[0] == 0x02 && reply2[0] >= 0x6b){
			ret = 2 ;
		}
		else if(reply1[0] == 0x02 && reply2[0] < 0x6b){
			ret = 1 ;
		}
		
		return ret ;
	}
	/**
	 * @fn int getBatteryLevel(UsbDeviceConnection usbCon, UsbEndpoint in, UsbEndpoint out)
	 * @brief Get the battery level of the printer  via USB.
	 * @param usbCon - UsbDeviceConnection
	 * @param in - input endpoint of the USB connection
	 * @param out - output endpoint of the USB connection
	 * @return If successful return level of the battery.
	 *	0: No battery is mounted.
	 *	1: Need to charge the battery.
	 *	2: Remaining the battery is middling.
	 *	3: Remaining the battery is large.
	 *	-1: Communication error.
	 */
	@Override
	public int getBatteryLevel(UsbDeviceConnection usbCon, UsbEndpoint in, UsbEndpoint out) {
		int dwPos = 0 ;							//Define input information
		int dwSize = 32 ;						//Define input information size
		
		byte byCommand[] = new byte[dwSize] ;	//Store the input information
		
		int ret = -1 ;
		int iByteNum = 0;						//Amount of data transmitted or received
		int iTimeCount = 5;						//Transfer attempt count
		
		//Set instruction for getting the battery level 
		byCommand[dwPos++] = 0x1b ;				//Send command
		byCommand[dwPos++] = 'i' ;
		byCommand[dwPos++] = 'a' ;
		byCommand[dwPos++] = 0x00 ;
		byCommand[dwPos++] = 0x1b ;
		byCommand[dwPos++] = '~' ;
		byCommand[dwPos++] = 'e' ;
		byCommand[dwPos++] = 'P' ;
		byCommand[dwPos++] = 0x05 ;
		byCommand[dwPos++] = 0x00 ;
		
		//Send command to printer
		iByteNum = 0;
		iTimeCount = 5;
		// Retries until bulkTransfer reports all 32 bytes sent, waiting up to 1000 ms each time.
		// After five short or failed attempts, one more transfer is made and -1 is returned
		// whatever its result.
		while(iByteNum < byCommand.length){
			iByteNum = usbCon.bulkTransfer(out, byCommand, byCommand.length, 1000);
			if(iTimeCount <= 0){
				return ret;
			}
			iTimeCount--;
		}
		
		byte[] reply1 = new byte[1] ;			//Command reply information
		byte[] reply2 = new byte[1] ;
		
		// Preset to 0xFF so that if no reply byte arrives, no branch below matches and -1 is
		// returned.
		reply1[0] = (byte) 0xff ;
		
		iByteNum = 0;
		iTimeCount = 5;
		// Same retry rule as for sending, but one received byte is enough.
		while(iByteNum < 1){
			iByteNum = usbCon.bulkTransfer(in, reply1, reply1.length, 1000);
			if(iTimeCount <= 0){
				return ret;
			}
			iTimeCount--;
		}
		
		dwPos = 0 ;
		
		// The second command is only 6 bytes, so the buffer is cleared first. Otherwise the tail
		// of the first command would be sent again within the 32 bytes.
		Arrays.fill(byCommand, (byte) 0x00) ;
		
		//Set instruction for getting the battery level
		byCommand[dwPos++] = 0x1b ;				//Send command
		byCommand[dwPos++] = '~' ;
		byCommand[dwPos++] = 'e' ;
		byCommand[dwPos++] = 'P' ;
		byCommand[dwPos++] = 0x04 ;
		byCommand[dwPos++] = 0x04 ;
		
		iByteNum = 0;
		iTimeCount = 5;
		while(iByteNum < byCommand.length){
			iByteNum = usbCon.bulkTransfer(out, byCommand, byCommand.length, 1000);
			if(iTimeCount <= 0){
				return ret;
			}
			iTimeCount--;
		}
		
		iByteNum = 0;
		iTimeCount = 5;
		while(iByteNum < 1){
			iByteNum = usbCon.bulkTransfer(in, reply2, reply2.length, 1000);
			if(iTimeCount <= 0){
				return ret;
			}
			iTimeCount--;
		}
		
		if(reply1[0] == 0x00){
			ret = 0 ;
		}
		else if(reply1[0] == 0x01 && reply2[0] >= -105){
			ret = 3 ;
		}
		else if(reply1[0] == 0x01 && reply2[0] >= -124){
			ret = 2 ;
		}
		else if(reply1[0] == 0x01 && reply2[0] < -124){
			ret = 1 ;
		}
		else if(reply1[0] == 0x02 && reply2[0] >= 0x74){
			ret = 3 ;
		}
		else if(reply1[0] == 0x02 && reply2[0] >= 0x6b){
			ret = 2 ;
		}
		else if(reply1[0] == 0x02 && reply2[0] < 0x6b){
			ret = 1 ;
		}
		
		return ret ;
		
	}
	
	/**
	 * @fn PrinterInfo.ErrorCode checkPrinter()
	 * @brief Check the parameter of the printer.
	 * @return If successful return ERROR_NONE.
	 *	ERROR_BROTHER_PRINTER_NOT_FOUND: This printer is not brother printer.
	 *	ERROR_NOT_SAME_MODEL: This model is not same as model of this driver.
	 */
	private PrinterInfo.ErrorCode checkPrinter() {
		PrinterInfo.ErrorCode error = PrinterInfo.ErrorCode.ERROR_NONE;
		//Check printer information，initial 3 bytes(0x80 0x20 'B')are the letter of the Brother printer 
		if((mStatus[0] == (byte) 0x80) && (mStatus[1] == 0x20) && (mStatus[2] == 0x42)){
			switch(mModelName){
			case PJ_622:
				if((mStatus[3] != 0x36) || (mStatus[4] != 0x31)){
					error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			case PJ_623:
				if((mStatus[3] != 0x36) || (mStatus[4] != 0x32)){
					error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			case PJ_662:
				if((mStatus[3] != 0x36) || (mStatus[4] != 0x33)){
					error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			case PJ_663:
				if((mStatus[3] != 0x36) || (mStatus[4] != 0x34)){
					error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			// Model names other than the four listed are always rejected, even when the status
			// identifies a Brother printer.
			default:
				error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
				break;
			}
		}
		else {
			error = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
		}
		
		return error;
	}
	/**
	 * @fn PrinterInfo.ErrorCode checkPaper()
	 * @brief Check if there is paper in device.
	 * @return If successful return ERROR_NONE.
	 *	ERROR_PAPER_EMPTY: Paper is empty.
	 */
	private PrinterInfo.ErrorCode checkPaper() {
		PrinterInfo.ErrorCode error = PrinterInfo.ErrorCode.ERROR_NONE;
		
		// Only mStatus[11] equal to zero counts as empty; any other value passes.
		if(mStatus[11] == 0x00){
			error = PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY;
		}
		
		return error;
	}
	/**
	 * @fn Status.ProcessStatus checkStatus()
	 * @brief Check device status
	 * @return ProcessStatus
	 */
	@Override
	public ProcessStatus checkStatus() {
		Status.ProcessStatus ret;
		
		// A new Parameter is made on every call, so mode 9 reflects only the current status bytes.
		printerParam = new Parameter();
		
		printerParam.setMode9(false);
		
		if(mStatus[15] == 1){
			printerParam.setMode9(true);
		}
		
		// mStatus[18] selects the kind of reply. Unlisted values are treated as a communication
		// error.
		switch(mStatus[18]){
		case 0:
			// Paper is checked only once the printer and model match. ERROR_NOT_SAME_MODEL
			// therefore takes precedence over ERROR_PAPER_EMPTY.
			mError = checkPrinter();
			if(mError != PrinterInfo.ErrorCode.ERROR_NONE){
				ret = Status.ProcessStatus.PROCESS_ERROR_OCCURED;
			}
			else{
				mError = checkPaper();
				
				if(mError != PrinterInfo.ErrorCode.ERROR_NONE){
					ret = Status.ProcessStatus.PROCESS_ERROR_OCCURED;
				}
				else{
					ret = Status.ProcessStatus.PROCESS_REPLY_OK;
				}
			}
			break;
		case 1:
			// mError is not changed here, so it keeps its value from earlier status.
			ret = Status.ProcessStatus.PROCESS_PRINT_COMPLETE;
			break;
		case 2:
			if(mStatus[8] == 0x02){
				mError = PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY;
			}
			else if(mStatus[8] == 0x08){
				mError = PrinterInfo.ErrorCode.ERROR_BATTERY_EMPTY;
			}
			else{
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			ret = Status.ProcessStatus.PROCESS_ERROR_OCCURED;
			break;
		case 5:
			if(mStatus[22] == 0x03){
				mError = PrinterInfo.ErrorCode.ERROR_OVERHEAT;
				ret = Status.ProcessStatus.PROCESS_ERROR_OCCURED;
			}
			else if(mStatus[22] == 0x04){
				mError = PrinterInfo.ErrorCode.ERROR_NONE;
				ret = Status.ProcessStatus.PROCESS_COOLING_END;
			}
			else{
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
				ret = Status.ProcessStatus.PROCESS_ERROR_OCCURED;
			}
			break;
		case 6:
			// These two results also leave mError unchanged.
			if(mStatus[19] == 0x00){
				ret = Status.ProcessStatus.PROCESS_REPLY_EDIT;
			}
			else if(mStatus[19] == 0x01){
				ret = Status.ProcessStatus.PROCESS_REPLY_NORMAL;
			}
			else{
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
				ret = Status.ProcessStatus.PROCESS_ERROR_OCCURED;
			}
			break;
		default:
			mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			ret = Status.ProcessStatus.PROCESS_ERROR_OCCURED;
			break;
		}
		
		return ret;
	}
}
