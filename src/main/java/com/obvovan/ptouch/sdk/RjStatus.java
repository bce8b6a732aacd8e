/*
 * Decodes a 32-byte status reply for the RJ_4030 and RJ_4040 printer models. checkStatus branches
 * on byte 18, the status type, and maps it to a ProcessStatus. For some types it also records an
 * ErrorCode in mError, using checkPrinter for header and model checks or checkError for error
 * bits. The model and the reply bytes must be loaded through the base class before checkStatus is
 * called.
 */
package com.obvovan.ptouch.sdk;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;

import java.io.InputStream;
import java.io.OutputStream;

public class RjStatus extends Status {

	@Override
	public int getBatteryLevel(InputStream is, OutputStream os) {
		// The streams are not read: the signed byte at index 6 of the last loaded reply is widened
		// to int, so a stored value above 0x7F comes back negative.
		return mStatus[6];
	}

	private ErrorCode checkError() {
		ErrorCode error;
		// Byte 8 wins: 0x02 means paper empty whatever byte 9 holds, and any byte 9 value not
		// listed falls back to a communication error.
		switch (mStatus[8]) {
		case 0x02:
			error = ErrorCode.ERROR_PAPER_EMPTY;
			break;

		default:
			switch (mStatus[9]) {
			case 0x10:
				error = ErrorCode.ERROR_COVER_OPEN;
				break;
			case 0x40:
				error = ErrorCode.ERROR_WRONG_LABEL;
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

		// The cast is needed because a Java byte is signed and the int 0x80 (128) never equals
		// one; if any of the three header bytes differs, no model check is made.
		if ((mStatus[0] == (byte) 0x80) && (mStatus[1] == 0x20)
				&& (mStatus[2] == 0x42)) {
			// Any model but the two listed is rejected even with a valid header, and a null model
			// makes this switch throw NullPointerException.
			switch (mModelName) {
			case RJ_4030:
				if ((mStatus[3] != 0x37) || (mStatus[4] != 0x31)) {
					error = ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			case RJ_4040:
				if ((mStatus[3] != 0x37) || (mStatus[4] != 0x32)) {
					error = ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			default:
				error = ErrorCode.ERROR_NOT_SAME_MODEL;
				break;
			}
		} else {
			error = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
		}
		return error;
	}

	@Override
	public ProcessStatus checkStatus() {
		ProcessStatus process;
		switch (mStatus[18] /* status type */) {
		case 0x00:
			// Print-complete and the two good phase-change replies leave mError as it was, so
			// getError can still report an older error.
			mError = checkPrinter();
			if (mError != ErrorCode.ERROR_NONE)
				process = ProcessStatus.PROCESS_ERROR_OCCURED;
			else
				process = ProcessStatus.PROCESS_REPLY_OK;
			break;
		case 0x01:
			process = ProcessStatus.PROCESS_PRINT_COMPLETE;
			break;
		case 0x02:
			mError = checkError();
			process = ProcessStatus.PROCESS_ERROR_OCCURED;
			break;
		case 0x05/* status type Notification Cooling */:
			if (mStatus[22] == 0x03) {
				mError = ErrorCode.ERROR_OVERHEAT;
				process = ProcessStatus.PROCESS_COOLING_START;
			} else if (mStatus[22] == 0x04) {
				mError = ErrorCode.ERROR_NONE;
				process = ProcessStatus.PROCESS_COOLING_END;
			} else {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				process = ProcessStatus.PROCESS_ERROR_OCCURED;
			}
			break;
		case 0x06/* status type Phase change */:
			if (mStatus[19] == 0x00) {
				process = ProcessStatus.PROCESS_REPLY_EDIT;
			} else if (mStatus[19] == 0x01) {
				process = ProcessStatus.PROCESS_REPLY_NORMAL;
			} else {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				process = ProcessStatus.PROCESS_ERROR_OCCURED;
			}
			break;
		default:
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			process = ProcessStatus.PROCESS_ERROR_OCCURED;
			break;
		}
		return process;
	}
}
