/*
 * Interprets a printer status reply held in mStatus for the QL models and turns it into a
 * ProcessStatus, storing any error in mError. checkStatus branches on byte 18. For a plain status
 * reply it first checks the model signature in bytes 0 to 4 with checkPrinter. It then compares
 * the loaded media in bytes 10 and 17 against Parameter with checkPaper. Error replies are decoded
 * by checkError from bytes 8 and 9. Battery level is not supported and is reported as -1.
 */
package com.obvovan.ptouch.sdk;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;

import java.io.InputStream;
import java.io.OutputStream;

public class QlStatus extends Status {

	@Override
	public int getBatteryLevel(InputStream is, OutputStream os) {
		return -1;
	}

	/**
	 * Byte 8 is matched against exact values only, so any other value there falls through to byte
	 * 9. An unknown value in byte 9 becomes a communication error.
	 */
	private ErrorCode checkError() {
		ErrorCode error = ErrorCode.ERROR_NONE;

		switch( mStatus[8] ) {
		case 0x01:
			error = ErrorCode.ERROR_PAPER_EMPTY;
			break;
		case 0x02:
			error = ErrorCode.ERROR_PAPER_EMPTY;
			break;
		case 0x04:
			error = ErrorCode.ERROR_PAPER_JAM;
			break;
		default:
			switch( mStatus[9] ) {
			case (byte) 0x80:
				error = ErrorCode.ERROR_SYSTEM_ERROR;
				break;
			case 0x40:
				error = ErrorCode.ERROR_PAPER_EMPTY;
				break;
			case 0x04:
				error = ErrorCode.ERROR_COMMUNICATION_ERROR;
				break;
			case 0x10:
				error = ErrorCode.ERROR_COVER_OPEN;
				break;
			default:
				error = ErrorCode.ERROR_COMMUNICATION_ERROR;
				break;
			}
			break;
		}

		return error;
	}

	private ErrorCode checkPrinter() {
		ErrorCode error = ErrorCode.ERROR_NONE;

		/* Model name */
		if( mStatus[0] != (byte)0x80 || mStatus[1] != 0x20 || mStatus[2] != 0x42 ) {
			return ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
		}
		switch( mModelName ) {
		case QL_580N:
			if( mStatus[3] != '4' || mStatus[4] != '3' ) {
				error = ErrorCode.ERROR_NOT_SAME_MODEL;
			}
			break;
		case QL_710W:
			if( mStatus[3] != '4' || mStatus[4] != '6' ) {
				error = ErrorCode.ERROR_NOT_SAME_MODEL;
			}
			break;
		case QL_720NW:
			if( mStatus[3] != '4' || mStatus[4] != '7' ) {
				error = ErrorCode.ERROR_NOT_SAME_MODEL;
			}
			break;
		default:
			error = ErrorCode.ERROR_NOT_SAME_MODEL;
			break;
		}

		return error;
	}

	private ErrorCode checkPaper() {
		ErrorCode error = ErrorCode.ERROR_NONE;

		// Zero in both width and length means no media is loaded. Otherwise both must equal the
		// configured label width and length.
		if( mStatus[10] == 0 && mStatus[17] == 0 ) {
			error = ErrorCode.ERROR_NO_CASSETTE;
		} else if( mStatus[10] != Parameter.mLabelWidth || mStatus[17] != Parameter.mLabelLength ) {
			error = ErrorCode.ERROR_WRONG_LABEL;
		}

		return error;
	}

	@Override
	public ProcessStatus checkStatus() {
		ProcessStatus process = ProcessStatus.PROCESS_ERROR_OCCURED;

		// Byte 18 selects the reply type. Cooling replies carry their detail in byte 22 and
		// edit-mode replies in byte 19, and unknown detail values become communication errors.
		switch( mStatus[18] ) {
		case 0x00:
			mError = checkPrinter();
			if( mError != ErrorCode.ERROR_NONE ) {
				process = ProcessStatus.PROCESS_ERROR_OCCURED;
				break;
			}
			// Paper is checked only after the model matches, so a wrong model is reported ahead of
			// wrong media.
			mError = checkPaper();
			if( mError != ErrorCode.ERROR_NONE ) {
				process = ProcessStatus.PROCESS_ERROR_OCCURED;
				break;
			}
			process = ProcessStatus.PROCESS_REPLY_OK;

			break;
		case 0x01:          // Print complete
			process = ProcessStatus.PROCESS_PRINT_COMPLETE;

			break;
		case 0x02:          // error occur
			mError = checkError();
			process = ProcessStatus.PROCESS_ERROR_OCCURED;

			break;
		case 0x05:          // Cooling
			if( mStatus[22] == 0x03 ) {
				mError = ErrorCode.ERROR_OVERHEAT;
				process = ProcessStatus.PROCESS_COOLING_START;
			} else if( mStatus[22] == 0x04 ) {
				mError = ErrorCode.ERROR_NONE;
				process = ProcessStatus.PROCESS_COOLING_END;
			} else {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				process = ProcessStatus.PROCESS_ERROR_OCCURED;
			}

			break;
		case 0x06:          // Edit mode
			if( mStatus[19] == 0x00 ) {
				process = ProcessStatus.PROCESS_REPLY_EDIT;
			} else if( mStatus[19] == 0x01 ) {
				process = ProcessStatus.PROCESS_REPLY_NORMAL;
			} else {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				process = ProcessStatus.PROCESS_ERROR_OCCURED;
			}

			break;
		default:
			/* Process error */
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			process = ProcessStatus.PROCESS_ERROR_OCCURED;

			break;
		}

		return process;
	}
}
