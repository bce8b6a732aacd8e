/*
 * Sends a print job or a template file to a networked printer over a TCP socket and reads printer
 * state as MIB values through DeviceFinder. CommunicationThread copies the addresses and model
 * from mPrinterParam, then hands off to transferStart for data type 2 or to sendStart otherwise.
 * sendStart opens the socket and streams, optionally checks the MAC and the status bytes, builds
 * and sends the data, and closes the connection. ReadThread polls four MIB flags until one reads
 * "1" or mThreadClose is set. readPrinterStatus starts that thread and waits for it to end. The
 * threads share ipAddr, macAddr, mError and mThreadClose.
 */
package com.obvovan.ptouch.sdk;

import android.util.Log;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Msg;
import com.obvovan.ptouch.sdk.Status.ProcessStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import jp.co.brother.adev.devicefinder.lib.DevSet;
import jp.co.brother.adev.devicefinder.lib.DeviceFinder;

public class ComNet extends Communication {
	/**
	 * ReadThread compares each polled MIB string with these four values, which are all "1", so
	 * changing one changes which reply ends the poll.
	 */
	private static final String PRINTER_READY = "1";
	private static final String COVER_OPEN = "1";
	private static final String PAPER_EMPTY = "1";
	private static final String DIFFERENT_PAPER = "1";

	private String ipAddr;
	private String macAddr;
	/**
	 * Written by the thread calling readPrinterStatus and read by ReadThread's loop, so it is
	 * volatile to make the stop request visible across threads.
	 */
	private volatile boolean mThreadClose;
	private Socket mSocket = null;

	ReadThread mReadStatus;

	public class CommunicationThread extends Thread {
		@Override
		public void run() {
			String inputIpAddr;

			// Resets the per-job state so a run never reports the battery level, error or status
			// bytes of an earlier run; mIsThreadEnd stays false until this run returns.
			mBattery = -1;
			mError = ErrorCode.ERROR_NONE;
			Arrays.fill(mStatusData32, (byte)0x00);
			mIsThreadEnd = false;

			inputIpAddr = mPrinterParam.getIpAddress();
			ipAddr = inputIpAddr;
			macAddr = mPrinterParam.getMacAddress();
			macAddr = macAddr.toUpperCase();

			createPrinterModel(mPrinterParam.getModel());

			// data type 2: template transfer
			if(mDataType == 2) {
				transferStart();
			} else {
				sendStart();
			}

			// ipAddressSearchMac can overwrite the parameter's IP with a discovered one, so the
			// caller's original value is put back once the job ends.
			mPrinterParam.setIpAddress(inputIpAddr);

			mIsThreadEnd = true;
		}
	}
	@Override
	public void startCommunication() {
		mPrinterParam = new Parameter();

		CommunicationThread communicationThread = new CommunicationThread();
		communicationThread.start();
	}

	public boolean startConnection() {
		boolean result = false;

		// With a connection kept from multi-print mode, the existing socket and streams are
		// reused.
		if (mIsConnected) {
			result = true;
		} else {
			mSocket = null;
			mInStream = null;
			mOutStream = null;
			sendMessage(Msg.MESSAGE_START_CONNECT);
			try {
				// Example: ipAddr "" and a MAC given; if discovery finds an IP, the else-if is
				// false and the else branch connects to the discovered ipAddr.
				if(ipAddr.equals("") && macAddr.equals("")) {
					mError = ErrorCode.ERROR_NO_ADDRESS;
					result = false;
				} else if(ipAddr.equals("") && !macAddr.equals("") && !ipAddressSearchMac()) {
					mError = ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
					result = false;
				} else {
					InetAddress host = InetAddress.getByName(ipAddr);
					mSocket = new Socket(host, 9100);
					result = mSocket.isConnected();
				}
			} catch (IOException ioe) {
				mError = ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in connect method.");
				Log.e("Brother Print SDK", ioe.getMessage());
				result = false;
			}
		}
		return result;
	}

	public boolean setStream() {
		boolean result = false;

		if (mIsConnected) {
			result = true;
		} else {
			result = true;
			wait(500);
			try {
				mOutStream = mSocket.getOutputStream();
			} catch (IOException e) {
				mError = ErrorCode.ERROR_GET_OUTPUT_STREAM_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in getOutputStream method method.");
				return false;
			}

			try {
				mInStream = mSocket.getInputStream();
			} catch (IOException e) {
				mError = ErrorCode.ERROR_GET_INPUT_STREAM_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in getInputStream method method.");
				return false;
			}

			sendMessage(Msg.MESSAGE_END_CONNECTED);
			// mIsConnected is set only in multi-print mode, so later calls skip reconnecting and
			// closeConnection leaves the socket open.
			if (mIsMultiPrint) {
				mIsConnected = true;
			}
		}
		return result;
	}

	@Override
	protected boolean closeConnection() {
		boolean result = false;

		// In multi-print mode the socket and streams are kept open for the next job.
		if (mIsMultiPrint) {
			result = true;
		} else {
			result = true;
			sendMessage(Msg.MESSAGE_START_SOCKET_CLOSE);
			try {
				if (mInStream != null) {
					mInStream.close();
				}
				if (mOutStream != null) {
					mOutStream.close();
				}
				if (mSocket != null) {
					mSocket.close();
				}

				// Cleared only after every close succeeds; a failed close leaves it unchanged and
				// returns false.
				mIsConnected = false;
			} catch (IOException e) {
				mError = ErrorCode.ERROR_CLOSE_SOCKET_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in close method.");
				return false;
			}

			sendMessage(Msg.MESSAGE_END_SOCKET_CLOSE);
		}

		return result;
	}

	@Override
	public void cancel() {
		closeConnection();
	}

	@Override
	public boolean statusRequest() {
		sendMessage(Msg.MESSAGE_START_SEND_STATUS_REQUEST);
		try {
			DeviceFinder finder = new DeviceFinder();

			// The reply is a hex string with a "0x" prefix and colon separators. Each pair of hex
			// digits becomes one byte, so "0x80:20" gives the bytes 0x80 and 0x20.
			String status = finder.getMibValue(ipAddr, "1.3.6.1.4.1.2435.3.3.9.1.6.1.0");

			//first 2 character is 0x
			status = status.substring(2).replace(":", "");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for(int i = 0 ; i < status.length() ; i+=2) {
				int value = Integer.parseInt(status.substring(i, i + 2), 16);
				baos.write(value);
			}
			mStatusData32 = baos.toByteArray();
		} catch (Exception e){
			Log.e("Brother Print SDK", "Exception is catched in getMibValue method.");
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			return false;
		}
		sendMessage(Msg.MESSAGE_END_SEND_STATUS_REQUEST);

		return true;
	}

	@Override
	public boolean readPrinterStatus(int time) {
		boolean bRet = false;
		mReadStatus = new ReadThread();
		mThreadClose = false;
		mReadStatus.start();

		for(int i = 0; i < (time / 1000); i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			if (!mReadStatus.isAlive()) {
				bRet = true;
				break;
			}
		}

		// Asks the poll loop to stop and then waits for the thread to exit, so no ReadThread
		// outlives this call.
		mThreadClose = true;
		while(mReadStatus.isAlive()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		mReadStatus = null;

		return bRet;
	}

	public class ReadThread extends Thread {

		@Override
		public void run() {
			DeviceFinder finder = new DeviceFinder();
			String returnData;

			sendMessage(Msg.MESSAGE_START_READ_PRINTER_STATUS);

			// Ready is checked first, so it wins when several flags are set in the same pass. Each
			// break leaves mError describing the flag that ended the poll.
			while (!mThreadClose) {
				returnData = finder.getMibValue(ipAddr, "1.3.6.1.4.1.11.2.3.9.1.1.2.15.0");
				if (returnData.equals(PRINTER_READY)) {
					mError = ErrorCode.ERROR_NONE;
					break;
				}
				returnData = finder.getMibValue(ipAddr, "1.3.6.1.4.1.11.2.3.9.1.1.2.17.0");
				if (returnData.equals(COVER_OPEN)) {
					mError = ErrorCode.ERROR_COVER_OPEN;
					break;
				}
				returnData = finder.getMibValue(ipAddr, "1.3.6.1.4.1.11.2.3.9.1.1.2.11.0");
				if (returnData.equals(PAPER_EMPTY)) {
					mError = ErrorCode.ERROR_PAPER_EMPTY;
					break;
				}
				returnData = finder.getMibValue(ipAddr, "1.3.6.1.4.1.11.2.3.9.1.1.2.9.0");
				if (returnData.equals(DIFFERENT_PAPER)) {
					mError = ErrorCode.ERROR_WRONG_LABEL;
					break;
				}

				// Repeats the peel-wait message on every pass while the printer stays unready.
				if (isSupportPeeler() && mPrinterParam.isPeelMode()) {
					sendMessage(Msg.MESSAGE_WAIT_PEEL);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
				}
			}

			sendMessage(Msg.MESSAGE_END_READ_PRINTER_STATUS);
		}
	}

	@Override
	public void waitForPaper() {
		boolean bRet = false;

		// Up to 60 rounds of three seconds each, about 180 seconds, returning as soon as the
		// printer reports ready.
		for (int i = 0; i < 60; i++) {
			sendMessage(Msg.MESSAGE_PAPER_EMPTY);

			bRet = readPrinterStatus(3000);
			if (bRet == true) {
				if(mError == ErrorCode.ERROR_NONE) {
					return;
				}
			}
		}
		// Only a timed-out final round becomes a communication error; otherwise mError keeps the
		// last state the poll reported.
		if (bRet == false) {
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
		}
	}

	@Override
	public void sendDataToPrinter() {
		int copy = mPrinterParam.getNumberOfCopies();

		do {
			if(mIsCancel == true) {
				mError = ErrorCode.ERROR_CANCEL;
				break;
			}

			if(dataTransfer() == false) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				break;
			}

			// For label printers with data type 0 or 4, one transfer ends the loop after a
			// two-second wait, whatever the copy count.
			if (isLabelPrinter() == true && (mDataType == 0 || mDataType == 4)) {
				wait(2000);
				break;
			}

			copy--;

			if(statusRequestCheck()) {
				if (readPrinterStatus(180000) == false) {
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
					break;
				} else {
					if (mError == ErrorCode.ERROR_PAPER_EMPTY) {
						waitForPaper();
						if (mError == ErrorCode.ERROR_NONE) {
							// The copy that hit paper-out is counted back in so it is sent again.
							// Example: with two copies, the first transfer makes copy 1; paper
							// runs out, paper is loaded and copy returns to 2.
							copy++;
						}
					}
					if (mError != ErrorCode.ERROR_NONE) {
						break;
					}
				}
			}

		} while(copy > 0);

		// no print result message for a template transfer
		if (mDataType != 2) {
			if(mError == ErrorCode.ERROR_NONE) {
				sendMessage(Msg.MESSAGE_PRINT_COMPLETE);
			} else {
				sendMessage(Msg.MESSAGE_PRINT_ERROR);
			}
		}

		System.gc();
	}

	public boolean sendStart() {
		boolean result = false;

		// Both the socket and the streams must be ready before sending; closeConnection runs in
		// either branch.
		if (startConnection() == true && setStream() == true) {
			if (statusRequestCheck()) {
				if (checkAddress()) {
					if (statusRequest() == true) {
						mpStatus.setStatusData(mStatusData32);
						// If the status reply is not OK, its error is kept. The battery is still
						// read unless the model differs, and result is true even though no data
						// was sent.
						if (mpStatus.checkStatus() == ProcessStatus.PROCESS_REPLY_OK) {
							mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
							// In get-status mode only the status and battery are read and no print
							// data is built.
							if (!mIsGetStatus) {
								if (creatData()) {
									sendDataToPrinter();
								}
							}
							result = true;
						} else {
							mError = mpStatus.getError();
							if (mError != ErrorCode.ERROR_NOT_SAME_MODEL) {
								mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
								result = true;
							}
						}
					}
				}
			}
			else {
				if (!mIsGetStatus) {
					if (creatData()) {
						sendDataToPrinter();
					}
				}
				result = true;
			}
			closeConnection();
		}
		else {
			closeConnection();
		}
		return result;
	}

	private boolean checkAddress(){
		boolean bRet = true;
		try {
			// Compared only when both addresses are known, ignoring case; a query exception is
			// logged and treated as a match.
			if (!ipAddr.equals("") && !macAddr.equals("")) {
				DeviceFinder finder = new DeviceFinder();
				String macAddrMib = finder.getMibValue(ipAddr, "1.3.6.1.2.1.2.2.1.6.1");
				if (!macAddrMib.equalsIgnoreCase(macAddr)) {
					mError = ErrorCode.ERROR_NOT_MATCH_ADDRESS;
					bRet = false;
				}
			}
		} catch(Exception e) {
			Log.e("Brother Print SDK", "Exception is catched in checkIpAddress method.");
		}
		return bRet;
	}

	private boolean ipAddressSearchMac(){
		boolean found = false;
		DeviceFinder finder = new DeviceFinder();
		// Takes the first device found; an empty IP counts as not found.
		Vector<DevSet> devSets = finder.discoverDeviceMacAddress(macAddr);
		if(devSets.size() > 0){
			DevSet devSet = devSets.get(0);
			ipAddr = devSet.getIp();
			if (ipAddr.equals("") == false) {
				mPrinterParam.setIpAddress(ipAddr);
				found = true;
			}
		}
		return found;
	}

	@Override
	protected boolean transferStart() {
		boolean result = false;

		template = new Template();
		template.fileOpen(mFilePath);
		// The data is sent only when the template passes the model check; the template's own error
		// replaces mError only when no earlier error was set.
		if (template.blfModelCheck(mPrinterParam.getModel())) {
			sendMessage(Msg.MESSAGE_START_SEND_TEMPLATE);

			sendStart();
		}
		if (mError == ErrorCode.ERROR_NONE) {
			mError = template.getError();
		}
		if (mError == ErrorCode.ERROR_NONE) {
			sendMessage(Msg.MESSAGE_END_SEND_TEMPLATE);
			result = true;
		}

		return result;

	}
	/**
	 * Uses locals that shadow the fields, so no state changes; returns "" for a null or empty MAC
	 * or when discovery finds nothing.
	 */
	public String getIpAddressSearchMac(String macAddr) {
		String ipAddr = "";
		if (macAddr != null && !macAddr.equals("") && !macAddr.equals("")) {
			DeviceFinder finder = new DeviceFinder();
			Vector<DevSet> devSets = finder.discoverDeviceMacAddress(macAddr);
			if(devSets.size() > 0){
				DevSet devSet = devSets.get(0);
				ipAddr = devSet.getIp() ;
			}
		}
		return ipAddr;
	}
}
