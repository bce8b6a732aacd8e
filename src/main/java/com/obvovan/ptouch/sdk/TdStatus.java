/*
 * Decodes a 32-byte status reply for the TD_2020, TD_2120N and TD_2130N models. checkStatus
 * branches on byte 18 and returns a ProcessStatus, storing an ErrorCode in mError from
 * checkPrinter, checkError or the cooling subtype. Unlike the RJ decoder, it also handles a
 * peel-wait notification and more error bits in byte 9. It also reads battery level over USB.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;

import java.io.InputStream;
import java.io.OutputStream;

public class TdStatus extends Status {

	@Override
	public int getBatteryLevel(InputStream is, OutputStream os) {
		return mStatus[6];
	}

	@Override
	public int getBatteryLevel(UsbDeviceConnection usbCon, UsbEndpoint epIn, UsbEndpoint epOut) {
		// The USB endpoints are not used; this gives the same sign-extended byte 6 as the stream
		// variant.
		return mStatus[6];
	}

	private ErrorCode checkError() {
		ErrorCode error;
		// Byte 8 value 0x02 takes priority; only otherwise is byte 9 examined.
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
			// Gives the same result as the default branch; listing it changes nothing.
			case 0x04:
				error = ErrorCode.ERROR_COMMUNICATION_ERROR;
				break;
			// Without the cast, 128 does not fit a byte case label and the switch would not
			// compile.
			case (byte) 0x80:
				error = ErrorCode.ERROR_SYSTEM_ERROR;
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

		if ((mStatus[0] == (byte) 0x80) && (mStatus[1] == 0x20) && (mStatus[2] == 0x42)) {
			// Each model expects its own pair in bytes 3 and 4, e.g. TD_2120N needs 0x35 then
			// 0x35. Any other model, the RJ ones included, gets NOT_SAME_MODEL.
			switch (mModelName) {
			case TD_2020:
				if ((mStatus[3] != 0x35) || (mStatus[4] != 0x33)) {
					error = ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			case TD_2120N:
				if ((mStatus[3] != 0x35) || (mStatus[4] != 0x35)) {
					error = ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			case TD_2130N:
				if ((mStatus[3] != 0x35) || (mStatus[4] != 0x36)) {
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
				// Byte 22 is the subtype: 0x03 starts cooling with ERROR_OVERHEAT, 0x04 ends it,
				// and 0x05 waits for peel with no error.
				if (mStatus[22] == 0x03) {
					mError = ErrorCode.ERROR_OVERHEAT;
					process = ProcessStatus.PROCESS_COOLING_START;
				} else if (mStatus[22] == 0x04) {
					mError = ErrorCode.ERROR_NONE;
					process = ProcessStatus.PROCESS_COOLING_END;
				} else if (mStatus[22] == 0x05) {
					mError = ErrorCode.ERROR_NONE;
					process = ProcessStatus.PROCESS_WAIT_PEEL;
				} else {
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
					process = ProcessStatus.PROCESS_ERROR_OCCURED;
				}
				break;
			case 0x06/* status type Phase change */:
				// Byte 19 selects the phase; for 0x00 and 0x01 mError keeps its earlier value.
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
				// Any status type not listed, including 0x03 and 0x04, is treated as a
				// communication error.
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				process = ProcessStatus.PROCESS_ERROR_OCCURED;
				break;
		}
		return process;
	}
}
