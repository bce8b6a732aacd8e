/*
 * Builds test bitmaps and PNG files, captures what the FILE port writes for a job, and parses
 * raster data back out of those bytes. lines and end walk the same run of G and Z records from a
 * given offset; unpack, dot and count then read single lines.
 */
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Assert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/** Test helpers: images to print, and the raster lines read back from print data. */
final class Raster {
    private Raster() {
    }

    /** A white bitmap with a black rectangle at (x, y) of w x h. */
    static Bitmap image(int width, int height, int x, int y, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        int[] black = new int[w * h];
        Arrays.fill(black, Color.BLACK);
        bitmap.setPixels(black, 0, w, x, y, w, h);
        return bitmap;
    }

    /** The image written as a PNG file in the external storage folder. */
    static String png(Bitmap bitmap) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** What the FILE port writes for the job, with the printer's other settings as they are. */
    static byte[] filePort(Printer printer, Function<Printer, PrinterStatus> job) throws IOException {
        // The printer is left on the FILE port with this save path, so callers run this after the
        // job they compare against.
        File folder = new File(Environment.getExternalStorageDirectory(), "out");
        printer.setSavePath(folder.getPath(), "print.prn");
        PrinterInfo info = printer.getPrinterInfo();
        info.port = PrinterInfo.Port.FILE;
        printer.setPrinterInfo(info);
        Assert.assertEquals(PrinterInfo.ErrorCode.ERROR_NONE, job.apply(printer).errorCode);
        return read(new File(folder, "print.prn"));
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * The lines of one page from offset: "G n1 n2 data" (PackBits when packed) and "Z" for an
     * empty line, up to the end byte; each line lineBytes long.
     */
    static List<byte[]> lines(byte[] data, int offset, int lineBytes, boolean packed) {
        List<byte[]> lines = new ArrayList<byte[]>();
        int i = offset;
        // The loop stops at the first byte that is neither G nor Z, so data must hold such a byte
        // after the lines, or indexing runs past the array.
        while (data[i] == 'G' || data[i] == 'Z') {
            if (data[i] == 'Z') {
                lines.add(new byte[lineBytes]);
                i++;
                continue;
            }
            // The length is little-endian: bytes 0x10 and 0x01 after G give 0x110, a 272-byte
            // body, and the next record starts 275 bytes on.
            int n = (data[i + 1] & 0xFF) | (data[i + 2] & 0xFF) << 8;
            byte[] body = new byte[n];
            System.arraycopy(data, i + 3, body, 0, n);
            lines.add(packed ? unpack(body) : body);
            i += 3 + n;
        }
        return lines;
    }

    /** Offset just after the lines that start at offset. */
    static int end(byte[] data, int offset) {
        int i = offset;
        while (data[i] == 'G' || data[i] == 'Z') {
            i += data[i] == 'Z' ? 1 : 3 + ((data[i + 1] & 0xFF) | (data[i + 2] & 0xFF) << 8);
        }
        return i;
    }

    static byte[] unpack(byte[] packed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < packed.length) {
            // A count n of 0 to 127 copies the next n + 1 bytes, and a negative n repeats the next
            // byte 1 - n times. So {2, a, b, c} gives abc, and {-3, 0} gives four zeros.
            int n = packed[i++];
            if (n >= 0) {
                out.write(packed, i, n + 1);
                i += n + 1;
            } else {
                for (int k = 0; k < 1 - n; k++) {
                    out.write(packed[i]);
                }
                i++;
            }
        }
        return out.toByteArray();
    }

    static boolean dot(byte[] line, int dot) {
        // Dots run from the high bit of each byte: dot 10 is byte 1, mask 0x80 >> 2 = 0x20.
        return (line[dot / 8] & (0x80 >> (dot % 8))) != 0;
    }

    /** How many dots of the lines are set. */
    static int count(List<byte[]> lines) {
        int n = 0;
        for (byte[] line : lines) {
            for (byte b : line) {
                // Masking with 0xFF keeps a negative byte from sign-extending, so byte -1 counts 8
                // dots, not 32.
                n += Integer.bitCount(b & 0xFF);
            }
        }
        return n;
    }
}
