/*
 * Holds the last 32-byte status reply, the chosen model and the last decoded error, shared by the
 * model-family subclasses. Callers call setModel and setStatusData, then checkStatus, then read
 * getError.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class Status {
	public enum ProcessStatus {
		PROCESS_REPLY_OK, PROCESS_PRINT_COMPLETE, PROCESS_ERROR_OCCURED, PROCESS_COOLING_START, PROCESS_COOLING_END, PROCESS_REPLY_EDIT, PROCESS_REPLY_NORMAL,
		PROCESS_WAIT_PEEL
	}

	/**
	 * Subclasses index this directly, up to byte 22.
	 */
	protected byte mStatus[] = new byte[32];
	protected ErrorCode mError = ErrorCode.ERROR_NONE;
	protected Model mModelName;

	public abstract int getBatteryLevel(InputStream is, OutputStream os);

	/**
	 * Subclasses that do not override this USB variant return -1.
	 */
	public int getBatteryLevel(UsbDeviceConnection usbCon, UsbEndpoint epIn, UsbEndpoint epOut) {
		// reimplemented only for TD printer
		return -1;
	}

	public abstract ProcessStatus checkStatus();

	public ErrorCode getError() {
		return mError;
	}

	public void setModel(Model model) {
		mModelName = model;
	}

	public void setStatusData(byte[] _status) {
		// Copies exactly 32 bytes: a shorter array makes arraycopy throw
		// IndexOutOfBoundsException, and bytes past index 31 are ignored.
		System.arraycopy(_status, 0, mStatus, 0, 32);
	}

}
