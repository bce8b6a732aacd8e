package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.Port;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilePrintTest {
    private Printer printer;
    private File out;

    @Before
    public void setUp() {
        printer = new Printer();
        File folder = new File(Environment.getExternalStorageDirectory(), "out");
        out = new File(folder, "print.prn");
        printer.setSavePath(folder.getPath(), "print.prn");
    }

    private void setPrinter(Model model, PrinterInfo info) {
        info.printerModel = model;
        info.port = Port.FILE;
        printer.setPrinterInfo(info);
    }

    private void setQl() {
        setPrinter(Model.QL_720NW, new PrinterInfo());
        LabelInfo label = new LabelInfo();
        label.labelNameIndex = LabelInfo.QL700.W62.ordinal();
        printer.setLabelInfo(label);
    }

    @Test
    public void printsPngFileIntoFile() throws Exception {
        setQl();
        String png = Raster.png(Raster.image(100, 50, 30, 10, 20, 20));

        PrinterStatus status = printer.printFile(png);

        assertEquals(ErrorCode.ERROR_NONE, status.errorCode);
        byte[] data = Raster.read(out);
        byte[] init = new PrinterQL().initCommand(50);
        assertArrayEquals(init, Arrays.copyOf(data, init.length));
        List<byte[]> lines = Raster.lines(data, init.length, 90, true);
        assertEquals(50, lines.size());
        assertEquals(0x1A, data[data.length - 1]);
        assertEquals(Raster.end(data, init.length) + 1, data.length);
        for (int row = 0; row < 50; row++) {
            for (int dot = 0; dot < 720; dot++) {
                boolean inSquare = row >= 10 && row < 30 && dot >= 12 + 30 && dot < 12 + 50;
                assertEquals("row " + row + " dot " + dot, inSquare, Raster.dot(lines.get(row), dot));
            }
        }
    }
}
