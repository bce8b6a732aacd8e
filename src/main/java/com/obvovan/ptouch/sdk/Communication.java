/*
 * Drives one print or template job over a pair of byte streams, with subclasses supplying the
 * connection and cancel logic. A job builds print data (creatData), then sends it once per copy
 * (sendDataToPrinter through dataTransfer), and, for models that answer, reads a 32-byte status
 * after each send to decide whether to go on, resend or stop. Status and template-header reads run
 * on short-lived threads that fill shared fields (mStatusData32, mTemplateHeader, mHeaderNo) and
 * clear mIsRead when done, while the caller polls that flag until a timeout. Progress and results
 * go to mHandler as messages, and failures are kept in mError.
 */
package com.obvovan.ptouch.sdk;

import static com.obvovan.ptouch.sdk.PrinterInfo.Msg.*;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.Status.ProcessStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class Communication {
	public boolean mIsRead;
	public boolean mReadSucceed;
	public InputStream mInStream;
	public OutputStream mOutStream;
	/**
	 * Shared buffer: ReadThread fills it, and the status parsers and the template code read it
	 * through setStatusData.
	 */
	public byte[] mStatusData32 = new byte[32];

	public PrinterModel mpModel;
	public Status mpStatus;

	public int mMsgType;
	public Handler mHandler;
	public PrinterInfo.ErrorCode mError;
	public Parameter mPrinterParam;
	public int mDataType;
	public String mFilePath;
	public Bitmap mBitmap;
	public ArrayList<Byte> mByteCommand;
	public int mBattery = -1;
	public int mPDFPageNum = 1;
	public int mHeaderNo = 0;
	/**
	 * Up to 99 headers, of which ReadTemplateHeaderThread copies only the first 64 bytes of each
	 * 128-byte row.
	 */
	public byte[][] mTemplateHeader = new byte[99][128];
	int templateSendSize = 0;
	boolean mIsMultiPrint = false;
	public boolean mIsThreadEnd;
	boolean mIsConnected = false;
	ReadThread mReadStatus;
	ReadTemplateHeaderThread mReadTemplateHeader;
	Template template;
	boolean mIsCancel = false;
	public boolean mIsGetStatus;

	public abstract void startCommunication();

	public abstract void cancel();

	/**
	 * Returns true without doing anything for data types other than 0 and 4, because dataTransfer
	 * builds those itself. A set mIsCancel stops the job before any data is built.
	 */
	public boolean creatData() {
		if (mIsCancel) {
			mError = ErrorCode.ERROR_CANCEL;
			return false;
		}
		boolean bRet = true;
		// 0: bitmap data, 4: file rendered by page number
		if (mDataType == 0
				|| mDataType == 4) {
			int dithering_mode = getDitheringModeInt();
			sendMessage(MESSAGE_START_CREATE_DATA);
			int iRet = 0;
			if (mDataType == 0) {
				iRet = mpModel.createPrnData(mBitmap, dithering_mode);
			} else if (mDataType == 4) {
				iRet = mpModel.createPrnData(mFilePath, Printer.byteFilePath,
						dithering_mode, mPDFPageNum);
			}

			// Codes 1 and 4, and any other nonzero code not listed, map to out of memory; 0 means
			// success.
			switch (iRet) {
			case 1:
				mError = ErrorCode.ERROR_OUT_OF_MEMORY;
				bRet = false;
				break;

			case 5:
				mError = ErrorCode.ERROR_FILE_NOT_SUPPORTED;
				bRet = false;
				break;

			case 2:
				mError = ErrorCode.ERROR_SET_OVER_MARGIN;
				bRet = false;
				break;

			case 3:
				mError = ErrorCode.ERROR_NO_SD_CARD;
				bRet = false;
				break;

			case 4:
				mError = ErrorCode.ERROR_OUT_OF_MEMORY;
				bRet = false;
				break;

			case 6:
				mError = ErrorCode.ERROR_WRONG_CUSTOM_INFO;
				bRet = false;
				break;

			default:
				if (iRet != 0) {
					mError = ErrorCode.ERROR_OUT_OF_MEMORY;
					bRet = false;
				}
				break;
			}
			sendMessage(MESSAGE_END_CREATE_DATA);
		}
		return bRet;
	}

	/**
	 * Turns the halftone setting into the integer that createPrnData expects: pattern dither 1,
	 * error diffusion 2, threshold or any other value 0.
	 */
	public int getDitheringModeInt() {
		int dithering_mode;
		switch (mPrinterParam.getHalftone()) {
		case PATTERNDITHER:
			dithering_mode = 1;
			break;
		case ERRORDIFFUSION:
			dithering_mode = 2;
			break;
		case THRESHOLD:
		default:
			dithering_mode = 0;
			break;
		}
		return dithering_mode;
	}

	/**
	 * Types 0 and 4 send the data the model built in creatData. Types 1 and 3 build a PrintData
	 * here and send its whole buffer. Type 2 does the same from the file but sends no progress
	 * messages. Any other type returns false, which sendDataToPrinter reports as a communication
	 * error.
	 */
	public boolean dataTransfer() {
		boolean bRet = false;
		if (mDataType == 0) {
			sendMessage(MESSAGE_START_SEND_DATA);
			bRet = mpModel.getPrintData().flushBuffer(mOutStream,
					mpModel.getWriteSize());
			sendMessage(MESSAGE_END_SEND_DATA);
		} else if (mDataType == 1) {
			sendMessage(MESSAGE_START_CREATE_DATA);
			PrintData printData = new PrintData();
			printData.createPrnData(mFilePath);
			sendMessage(MESSAGE_END_CREATE_DATA);

			sendMessage(MESSAGE_START_SEND_DATA);
			bRet = printData.flushBuffer(mOutStream, printData.buffer.length);
			sendMessage(MESSAGE_END_SEND_DATA);
		} else if (mDataType == 3) {
			sendMessage(MESSAGE_START_CREATE_DATA);
			PrintData printData = new PrintData(mByteCommand);
			sendMessage(MESSAGE_END_CREATE_DATA);

			sendMessage(MESSAGE_START_SEND_DATA);
			bRet = printData.flushBuffer(mOutStream, printData.buffer.length);
			sendMessage(MESSAGE_END_SEND_DATA);
		} else if (mDataType == 4) {
			sendMessage(MESSAGE_START_SEND_DATA);
			bRet = mpModel.getPrintData().flushBuffer(mOutStream,
					mpModel.getWriteSize());
			sendMessage(MESSAGE_END_SEND_DATA);
		} else if (mDataType == 2) {
			PrintData printData = new PrintData();
			printData.createPrnData(mFilePath);
			bRet = printData.flushBuffer(mOutStream, printData.buffer.length);
		}
		return bRet;
	}

	/**
	 * Loops once per copy: cancel check, send, then a status read when statusRequestCheck allows
	 * one. With 3 copies on a model that reads status, i goes 3, 2, 1, 0, and waitForPaperPrinting
	 * runs before the second and third sends. Completion is reported only if mError is ERROR_NONE
	 * at the end.
	 */
	public void sendDataToPrinter() {
		int i = mPrinterParam.getNumberOfCopies();
		do {
			if (mIsCancel) {
				mError = ErrorCode.ERROR_CANCEL;
				break;
			}
			if (!dataTransfer()) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				break;
			}
			i--;
			// A label printer's data of type 0 or 4 already holds every copy: it is sent once.
			if (isLabelPrinter() && (mDataType == 0 || mDataType == 4)) {
				i = 0;
			}
			if (statusRequestCheck()) {
				ProcessStatus process;
				boolean resend = false;
				// Reads status until the printer replies OK or EDIT. Cooling and peel states only
				// send messages and keep reading. Any error other than paper empty on the models
				// isPJ600 covers sets i to 0 and stops the job.
				do {
					// 180000 ms gives readPrinterStatus 1800 polls of 100 ms, about three minutes
					// for one copy to finish.
					if (!readPrinterStatus(180000)) {
						mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
						i = 0;
						break;
					}
					mpStatus.setStatusData(mStatusData32);
					process = mpStatus.checkStatus();
					if (process == ProcessStatus.PROCESS_COOLING_START) {
						sendMessage(MESSAGE_START_COOLING);
					}
					if (process == ProcessStatus.PROCESS_COOLING_END) {
						sendMessage(MESSAGE_END_COOLING);
					}
					if (process == ProcessStatus.PROCESS_WAIT_PEEL) {
						sendMessage(MESSAGE_WAIT_PEEL);
					}
					if (process == ProcessStatus.PROCESS_ERROR_OCCURED) {
						mError = mpStatus.getError();
						if (mError == ErrorCode.ERROR_PAPER_EMPTY
								&& isPJ600()) {
							// With data type 3 the paper-empty reply is ignored and the copy
							// counts as done.
							if (mDataType == 3) {
								mError = ErrorCode.ERROR_NONE;
								break;
							}
							// resend this copy after the paper is loaded, once however many
							// paper-empty replies come
							if (!resend) {
								resend = true;
								i++;
							}
						} else {
							i = 0;
							break;
						}
					}
				} while (process != ProcessStatus.PROCESS_REPLY_OK
						&& process != ProcessStatus.PROCESS_REPLY_EDIT);
				// Before the next copy, waits until the printer reports ready again; a false
				// result ends the job with the error that waitForPaperPrinting set.
				if (i > 0 && !waitForPaperPrinting()) {
					break;
				}
			}
		} while (i > 0);
		if (mError == ErrorCode.ERROR_NONE) {
			sendMessage(MESSAGE_PRINT_COMPLETE);
		} else {
			sendMessage(MESSAGE_PRINT_ERROR);
		}
		System.gc();
	}

	/**
	 * Chooses the status parser and model encoder that match the model family. Both must be set
	 * before creatData or any status check runs.
	 */
	public void createPrinterModel(Model modelName) {
		switch (modelName) {
		case PJ_522:
		case PJ_523:
		case PJ_520:
		case PJ_560:
		case PJ_562:
		case PJ_563:
		case PJ_622:
		case PJ_623:
		case PJ_662:
		case PJ_663:
			mpStatus = new PjStatus();
			mpModel = new PrinterPocketJet();
			break;
		case MW_140BT:
		case MW_145BT:
		case MW_260:
			mpStatus = new MwStatus();
			mpModel = new PrinterMPrint();
			break;
		case RJ_4040:
		case RJ_4030:
			mpStatus = new RjStatus();
			mpModel = new PrinterRJ();
			break;
		case TD_2020:
		case TD_2120N:
		case TD_2130N:
			mpStatus = new TdStatus();
			mpModel = new PrinterTD();
			break;
		case QL_710W:
		case QL_720NW:
		case QL_580N:
			mpStatus = new QlStatus();
			mpModel = new PrinterQL();
			break;
		default:
			break;
		}
		mpStatus.setModel(modelName);
	}

	/**
	 * Every message carries mMsgType as what and the message constant's name as obj, so the
	 * receiver tells steps apart by obj. Nothing is sent when no handler is set.
	 */
	public void sendMessage(PrinterInfo.Msg message) {
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = mMsgType;
			msg.obj = message.toString();
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Only the six models in the false group skip the status read after each copy; every other
	 * model, including unlisted ones, reads it.
	 */
	public boolean statusRequestCheck() {
		switch (mPrinterParam.getModel()) {
		case PJ_623:
		case PJ_663:
			return true;
		case PJ_622:
		case PJ_662:
			return true;
		case PJ_522:
		case PJ_523:
		case PJ_520:
		case PJ_560:
		case PJ_562:
		case PJ_563:
			return false;
		case TD_2020:
		case TD_2120N:
		case TD_2130N:
			return true;
		case QL_710W:
		case QL_720NW:
		case QL_580N:
		case RJ_4040:
		case RJ_4030:
		case MW_140BT:
		case MW_145BT:
		case MW_260:
		default:
			return true;
		}
	}

	public boolean isLabelPrinter() {
		switch (mPrinterParam.getModel()) {
		case QL_710W:
		case QL_720NW:
		case QL_580N:
			return true;
		default:
			return false;
		}
	}

	public boolean isSupportPeeler() {
		switch (mPrinterParam.getModel()) {
		case TD_2020:
		case TD_2120N:
		case TD_2130N:
			return true;
		default:
			return false;
		}
	}

	public boolean isPJ600() {
		switch (mPrinterParam.getModel()) {
		case PJ_622:
		case PJ_623:
		case PJ_662:
		case PJ_663:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Writes a fixed three-byte request and flushes it. Either failing returns false and skips the
	 * end message.
	 */
	public boolean statusRequest() {
		sendMessage(MESSAGE_START_SEND_STATUS_REQUEST);

		byte[] statusRequest = new byte[] { 0x1b, 0x69, 0x53, };
		try {
			mOutStream.write(statusRequest);

		} catch (IOException e) {
			Log.e("Brother Print SDK",
					"InterruptedException is catched in write method.");
			return false;
		}

		try {
			mOutStream.flush();
		} catch (IOException e) {
			Log.e("Brother Print SDK",
					"InterruptedException is catched in flush method.");
			return false;
		}
		sendMessage(MESSAGE_END_SEND_STATUS_REQUEST);
		return true;
	}

	/**
	 * Polls mIsRead every 100 ms, time/100 times; 5000 gives 50 polls. ReadThread sleeps 1 s after
	 * reading, so a reply is noticed about a second after it arrives. On timeout the input stream
	 * is closed to end the thread's pending read, and the method waits for the thread to finish
	 * before returning false.
	 */
	public boolean readPrinterStatus(int time) {
		mReadStatus = new ReadThread();
		// Set before the thread starts, so that a false left by an earlier read is not taken as done.
		mIsRead = true;
		mReadStatus.start();
		for (int i = 0; i < time / 100; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (mIsRead == false) {
				while (mReadStatus.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				mReadStatus = null;
				if (mReadSucceed)
					return true;
				return false;
			}
		}

		try {
			mInStream.close();
		} catch (IOException e) {
		}
		while (mReadStatus.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		mReadStatus = null;
		return false;
	}

	/**
	 * Because the argument is an int, wait(1000) calls this method and not Object.wait(long), so
	 * no monitor is needed. An interrupt cancels the job.
	 */
	public void wait(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			Log.e("Brother Print SDK",
					"InterruptedException is catched in wait method.");
			cancel();
		}
	}

	/**
	 * First checks the status data that mpStatus already holds. On a paper or cassette error it
	 * tries up to 10 rounds, one second apart, each with a paper-empty message and a fresh status
	 * read. It returns on an OK reply with that reply's error, or on a failed read with a
	 * communication error. After 10 rounds mError keeps the paper error.
	 */
	public void waitForPaper() {
		mpStatus.checkStatus();
		mError = mpStatus.getError();

		if (mError == ErrorCode.ERROR_PAPER_EMPTY || mError == ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY) {
			for (int i = 0; i < 10; i++) {
				sendMessage(MESSAGE_PAPER_EMPTY);
				if (statusRequest() && readPrinterStatus(5000)) {
					mpStatus.setStatusData(mStatusData32);
					ProcessStatus processStatus = mpStatus.checkStatus();
					if (processStatus == ProcessStatus.PROCESS_REPLY_OK) {
						mError = mpStatus.getError();
						return;
					}
				} else {
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
					return;
				}
				wait(1000);
			}
		}
	}

	/**
	 * Tries up to 20 rounds, one second apart. Only an OK reply returns true. A paper or cassette
	 * error sends a message and tries again. Any other status stops with that status's error in
	 * mError. Twenty paper-empty rounds also return false.
	 */
	public boolean waitForPaperPrinting() {
		for (int i = 0; i < 20; i++) {
			if (statusRequest()) {
				if (!readPrinterStatus(5000)) {
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
					break;
				}
				mpStatus.setStatusData(mStatusData32);
				ProcessStatus processStatus = mpStatus.checkStatus();
				mError = mpStatus.getError();
				if (processStatus == ProcessStatus.PROCESS_REPLY_OK) {
					return true;
				} else if (mError == ErrorCode.ERROR_PAPER_EMPTY || mError == ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY) {
					sendMessage(MESSAGE_PAPER_EMPTY);
				} else {
					break;
				}
			} else {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				break;
			}
			wait(1000);
		}
		return false;
	}

	/**
	 * A key of zero or less counts as a match, so no header lookup takes place. Otherwise it lists
	 * the printer's templates and looks for a header that is a template and matches the key.
	 * keyClear runs on every return path.
	 */
	public boolean templateKeyExists() {
		Template template = new Template();
		if (template.getKey() <= 0) {
			template.keyClear();
			return true;
		}
		if (template.fileListCmd(mOutStream)) {
			if (readTemplateHeader(5000)) {
				for (int i = 0; i <= mHeaderNo - 1; i++) {
					if (template.isTemplate(mTemplateHeader[i])) {
						if (template.keyMatch(mTemplateHeader[i])) {
							template.keyClear();
							return true;
						}
					}
				}
			}
		}

		template.keyClear();
		return false;
	}

	/**
	 * Polls once a second, time/1000 times, so 5000 allows five checks. Unlike readPrinterStatus
	 * it checks the flag before sleeping, and it sets a communication error on any failure,
	 * including a timeout.
	 */
	public boolean readTemplateHeader(int time) {
		mReadTemplateHeader = new ReadTemplateHeaderThread();
		mIsRead = true;
		mReadTemplateHeader.start();
		for (int i = 0; i < time / 1000; i++) {
			if (mIsRead == false) {
				while (mReadTemplateHeader.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				mReadTemplateHeader = null;
				if (mReadSucceed)
					return true;
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				return false;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		try {
			mInStream.close();
		} catch (IOException e) {
		}
		while (mReadTemplateHeader.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		mReadTemplateHeader = null;
		mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
		return false;
	}

	/**
	 * Hooks that subclasses may override; these versions succeed without any I/O.
	 */
	protected boolean transferSendCheck() {
		return true;
	}

	protected boolean templateInitCmd() {
		return true;
	}

	protected boolean templateFileStatusCmd() {
		return true;
	}

	protected boolean sendTemplateHeader() {
		return true;
	}

	protected boolean sendTemplate(int templateDataSize) {
		return true;
	}

	protected boolean closeConnection() {
		return true;
	}

	/**
	 * Runs the steps as a chain in which each one runs only if the one before succeeded: init,
	 * file-status request and reply, unzip, then for each file its header, a reply and a transfer
	 * check, then data chunks, each followed by a reply and a check.
	 */
	protected boolean templateTransfer() {
		boolean bRet = true;
		if (mIsCancel) {
			mError = ErrorCode.ERROR_CANCEL;
			bRet = false;
		} else {
			sendMessage(MESSAGE_START_SEND_TEMPLATE);
			bRet = templateInitCmd();

			if (bRet)
				bRet = templateFileStatusCmd();
			if (bRet)
				bRet = readPrinterStatus(10000);
			if (bRet) {
				template.setStatusData(mStatusData32);
				bRet = template.unzipFile(mFilePath);
				if (bRet) {
					for (int i = 0; i < template.pd3FileList.size(); i++) {
						bRet = template.fileOpen(template.pd3FileList.get(i));
						if (bRet) {
							bRet = sendTemplateHeader();
							if (bRet) {
								bRet = readPrinterStatus(10000);
								if (bRet) {
									template.setStatusData(mStatusData32);
									bRet = template.checkTrans();
									if (bRet) {
										int templateDataSize = template.getDataSize();
										templateSendSize = 0;
										// Reset to zero for each file, templateSendSize must be
										// advanced by sendTemplate for this loop to end without a
										// failure.
										while (templateSendSize < templateDataSize) {
											bRet = sendTemplate(templateDataSize);
											if (bRet)
												bRet = readPrinterStatus(180000);
											if (bRet)
												template.setStatusData(mStatusData32);
											if (bRet)
												bRet = template.checkTrans();
											if (bRet == false)
												break;
										}
									}
								}
							}
						}
						if (bRet == false)
							break;
					}
				}
			}
			// Sets a communication error only when the template recorded none, so the template's
			// own error is the one kept.
			if (bRet == false && template.getError() == ErrorCode.ERROR_NONE) {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
		}
		return bRet;
	}

	/**
	 * closeConnection runs whether or not the transfer succeeded. An error the template recorded
	 * becomes mError only if nothing earlier set one.
	 */
	protected boolean transferStart() {
		template = new Template();
		if (transferSendCheck())
			templateTransfer();
		closeConnection();
		if (mError == ErrorCode.ERROR_NONE) {
			mError = template.getError();
		}
		if (mError == ErrorCode.ERROR_NONE) {
			sendMessage(MESSAGE_END_SEND_TEMPLATE);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Sets mIsRead again in case it starts after the caller's own set. mReadSucceed starts true
	 * and is cleared only on a failed read.
	 */
	public class ReadThread extends Thread {
		@Override
		public void run() {
			mIsRead = true;
			mReadSucceed = true;
			int bytes = 0;
			int readByte = 0;
			sendMessage(MESSAGE_START_READ_PRINTER_STATUS);
			// Exactly 32 bytes must arrive. An IOException or the end of the stream ends the read and
			// marks it failed.
			while (bytes < 32) {
				try {
					readByte = mInStream.read(mStatusData32, bytes, mStatusData32.length - bytes);
					if (readByte > 0) {
						bytes += readByte;
					} else {
						mReadSucceed = false;
						break;
					}
				} catch (IOException e) {
					Log.e("Brother Print SDK",
							"IOException is catched in read method.");
					mReadSucceed = false;
					break;
				}
			}

			// This one-second pause delays the cleared flag, and with it how soon
			// readPrinterStatus sees the end of the read.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e("Brother Print SDK",
						"InterruptedException is catched in sleep method.");
			}
			sendMessage(MESSAGE_END_READ_PRINTER_STATUS);
			mIsRead = false;
		}
	}

	/**
	 * Reads a two-byte count, of which only the first byte is used, then count times 64 bytes. A
	 * count byte of 0xC8 gives 200 headers, or 12800 bytes, all of which are read, though only the
	 * first 99 are kept. End of stream is turned into an IOException, so it fails the read the
	 * same way.
	 */
	public class ReadTemplateHeaderThread extends Thread {
		@Override
		public void run() {
			mIsRead = true;
			mReadSucceed = true;
			int bytes = 0;
			int readByte = 0;
			mHeaderNo = 0;
			byte[] headerNo = new byte[2];
			try {
				while (bytes < 2) {
					readByte = mInStream.read(headerNo, bytes, 2 - bytes);
					if (readByte > 0) {
						bytes += readByte;
					} else {
						throw new IOException("end of stream");
					}
				}
				mHeaderNo = headerNo[0] & 0xff;
				if (mHeaderNo > 0) {
					bytes = 0;
					int byteSize = mHeaderNo * 64;
					byte[] recvAll = new byte[byteSize];
					while (bytes < byteSize) {
						readByte = mInStream.read(recvAll, bytes, byteSize - bytes);
						if (readByte > 0) {
							bytes += readByte;
						} else {
							throw new IOException("end of stream");
						}
					}
					if (mHeaderNo > mTemplateHeader.length) {
						mHeaderNo = mTemplateHeader.length;
					}
					for (int i = 0; i <= mHeaderNo - 1; i++) {
						System.arraycopy(recvAll, i * 64, mTemplateHeader[i], 0, 64);
					}
				}
			} catch (IOException e) {
				Log.e("Brother Print SDK",
						"IOException is catched in read method.");
				mReadSucceed = false;
			}
			mIsRead = false;
		}
	}
}
