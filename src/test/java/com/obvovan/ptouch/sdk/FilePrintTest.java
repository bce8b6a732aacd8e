/*
 * Checks the bytes Printer writes through the FILE port, reading back the file named by
 * setSavePath and cutting it into raster lines with the Raster helper. Each test sets a fresh
 * PrinterInfo for its model. The QL tests also load the W62 label, whose page has a 233-byte
 * header and 90-byte lines with the image starting at dot 12. Other tests cover custom paper files
 * on RJ and TD models, PocketJet and mobile page sizes, scaling, rotation, copies, halftones, PDF
 * pages, templates, raw writes and the error each path reports.
 */
package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.Port;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.obvovan.ptouch.sdk.PrinterInfo.Halftone;
import com.obvovan.ptouch.sdk.PrinterInfo.Orientation;
import com.obvovan.ptouch.sdk.PrinterInfo.PaperSize;
import com.obvovan.ptouch.sdk.PrinterInfo.PrintMode;
import com.obvovan.ptouch.sdk.PrinterInfo.VAlign;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FilePrintTest {
    private Printer printer;
    private File out;

    @Before
    public void setUp() {
        // Each test gets a new Printer, but Parameter's static state persists between tests. That
        // is why each test sets its whole PrinterInfo before printing.
        printer = new Printer();
        File folder = new File(Environment.getExternalStorageDirectory(), "out");
        out = new File(folder, "print.prn");
        // Output lands in out/print.prn on the simulated external storage, and every test reads it
        // back through out.
        printer.setSavePath(folder.getPath(), "print.prn");
    }

    private void setPrinter(Model model, PrinterInfo info) {
        info.printerModel = model;
        info.port = Port.FILE;
        printer.setPrinterInfo(info);
    }

    private void setQl() {
        setQl(new PrinterInfo());
    }

    private void setQl(PrinterInfo info) {
        setPrinter(Model.QL_720NW, info);
        LabelInfo label = new LabelInfo();
        // Every QL test uses the W62 label, and the dot positions and line lengths checked below
        // assume it.
        label.labelNameIndex = LabelInfo.QL700.W62.ordinal();
        printer.setLabelInfo(label);
    }

    @Test
    public void printsPngFileIntoFile() throws Exception {
        setQl();
        String png = Raster.png(Raster.image(100, 50, 30, 10, 20, 20));

        // The PNG goes through printFile. It must come out as the header from initCommand(50),
        // then 50 raster lines, then a single final 0x1A.
        PrinterStatus status = printer.printFile(png);

        assertEquals(ErrorCode.ERROR_NONE, status.errorCode);
        byte[] data = Raster.read(out);
        byte[] init = new PrinterQL().initCommand(50);
        assertArrayEquals(init, Arrays.copyOf(data, init.length));
        // Lines of 90 bytes hold 720 dots. The image starts after a left offset of 12 dots.
        List<byte[]> lines = Raster.lines(data, init.length, 90, true);
        assertEquals(50, lines.size());
        assertEquals(0x1A, data[data.length - 1]);
        assertEquals(Raster.end(data, init.length) + 1, data.length);
        for (int row = 0; row < 50; row++) {
            for (int dot = 0; dot < 720; dot++) {
                // The 20 x 20 square of the 100 x 50 image starts at (30, 10). With the offset it
                // covers dots 42 to 61 of rows 10 to 29, and every other dot stays white.
                boolean inSquare = row >= 10 && row < 30 && dot >= 12 + 30 && dot < 12 + 50;
                assertEquals("row " + row + " dot " + dot, inSquare, Raster.dot(lines.get(row), dot));
            }
        }
    }

    /** The QL page of the file: its raster lines after the 233 bytes of the header. */
    private List<byte[]> qlLines() throws Exception {
        return Raster.lines(Raster.read(out), 233, 90, true);
    }

    /** A paper file as Printer.setCustomPaper reads it, with the commands from its byte 16 on. */
    private String paperFile(int size, int[][] bytes) throws Exception {
        // Bytes before 16 stay zero, and each later position gets its own value. A block copied
        // from the wrong offset would then not match the file. The pairs afterwards overwrite
        // chosen positions.
        byte[] data = new byte[size];
        for (int i = 16; i < size; i++) {
            data[i] = (byte) (0x60 + i);
        }
        for (int[] b : bytes) {
            data[b[0]] = (byte) b[1];
        }
        // Every call writes the same file, so each new paper file replaces the last one.
        File file = new File(Environment.getExternalStorageDirectory(), "paper.bin");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
        return file.getPath();
    }

    @Test
    public void printsImageOnRjCustomPaper() throws Exception {
        setPrinter(Model.RJ_4030, new PrinterInfo());
        // 576 dots wide (bytes 29-30), the length following the image (bytes 31-32 zero)
        String paper = paperFile(40, new int[][] {{5, 0x37}, {6, 0x31}, {29, 0x40}, {30, 0x02}, {31, 0}, {32, 0}});
        // An RJ prints only after setCustomPaper accepts a file. Without one, printImage gives
        // ERROR_WRONG_CUSTOM_INFO, as the last test shows.
        assertTrue(printer.setCustomPaper(Model.RJ_4030, paper));

        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(100, 40, 0, 0, 8, 40)).errorCode);

        byte[] data = Raster.read(out);
        byte[] custom = Raster.read(new File(paper));
        // The header is 6 bytes, then the 24 bytes copied from the paper file's byte 16 on, then
        // 31 more bytes. The byte 24 before the first line holds the image's 40 rows.
        int header = 6 + 24 + 31;
        assertArrayEquals(Arrays.copyOfRange(custom, 16, 40), Arrays.copyOfRange(data, 6, 30));
        assertEquals(40, data[header - 24]);
        // Lines of 104 bytes cover the 832-dot head. Because the length follows the image, there
        // are exactly 40 lines.
        List<byte[]> lines = Raster.lines(data, header, 104, true);
        assertEquals(40, lines.size());
        // the paper is centred on the 832-dot head: (832 - 576) / 2 = 128
        assertTrue(Raster.dot(lines.get(0), 128) && Raster.dot(lines.get(39), 135));
        // The 8-dot strip covers dots 128 to 135 and nothing on either side.
        assertFalse(Raster.dot(lines.get(0), 127) || Raster.dot(lines.get(0), 136));
        // 0x1A comes right after the last line.
        assertEquals(0x1A, data[Raster.end(data, header)]);
    }

    @Test
    public void printsImageOnTdCustomPaperOfItsHeight() throws Exception {
        setPrinter(Model.TD_2130N, new PrinterInfo());
        // 600 dots wide (bytes 33-34), 300 dots high (bytes 35-36)
        String paper = paperFile(48, new int[][] {{9, 0x35}, {10, 0x36}, {33, 0x58}, {34, 0x02}, {35, 0x2C}, {36, 0x01}});
        assertTrue(printer.setCustomPaper(Model.TD_2130N, paper));

        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(100, 40, 0, 0, 8, 40)).errorCode);

        byte[] data = Raster.read(out);
        // For the TD, the copied commands run from the paper file's byte 20 to 48, which is 28
        // bytes, after the same 6-byte start.
        int header = 6 + 28 + 31;
        assertArrayEquals(Arrays.copyOfRange(Raster.read(new File(paper)), 20, 48), Arrays.copyOfRange(data, 6, 34));
        List<byte[]> lines = Raster.lines(data, header, 84, true);
        // The TD paper fixes the length, so the 40-row image still fills a page of 300 lines.
        assertEquals(300, lines.size());
        // centred on the 672-dot head: (672 - 600) / 2 = 36
        assertTrue(Raster.dot(lines.get(0), 36) && !Raster.dot(lines.get(0), 35));

        // a file that ends before the paper size is refused, and a kept copy cut short too
        assertFalse(printer.setCustomPaper(Model.TD_2130N, paperFile(30, new int[][] {{9, 0x35}, {10, 0x36}})));
        // setCustomPaper keeps its own copy under TEMP_FILE_PATH. Cutting that copy to 30 bytes
        // makes the next print fail with ERROR_WRONG_CUSTOM_INFO, and the future bounds that print
        // at 30 seconds.
        File kept = new File(Environment.getExternalStorageDirectory() + Printer.TEMP_FILE_PATH, "CustomizePaper_TD.bin");
        java.nio.file.Files.write(kept.toPath(), Arrays.copyOf(Raster.read(kept), 30));
        assertEquals(ErrorCode.ERROR_WRONG_CUSTOM_INFO, CompletableFuture.supplyAsync(
                () -> printer.printImage(Raster.image(100, 40, 0, 0, 8, 40))).get(30, TimeUnit.SECONDS).errorCode);
    }

    @Test
    public void printsImageOnPocketJetLetter() throws Exception {
        PrinterInfo info = new PrinterInfo();
        info.paperSize = PaperSize.LETTER;
        setPrinter(Model.PJ_623, info);

        // An 8-dot strip, 40 rows high, at x 16 of a 100 x 40 image.
        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(100, 40, 16, 0, 8, 40)).errorCode);

        byte[] data = Raster.read(out);
        // the LETTER page at 300 dpi: type 3, 0x0C80 lines
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x7E, 0x68, (byte) 0x80, 0x0C}, Arrays.copyOf(data, 7));
        // The lines of 319 bytes start after 37 bytes. The page keeps the full LETTER length,
        // 0x0C80 lines, even though the image has only 40 rows.
        List<byte[]> lines = Raster.lines(data, 37, 319, false);
        assertEquals(0x0C80, lines.size());
        // Dot 16 is set and dot 24 is not, so the strip sits at its own x with no left offset
        // here.
        assertTrue(Raster.dot(lines.get(0), 16) && !Raster.dot(lines.get(0), 24));
        // The page ends with 0x0C, which is also the last byte of the file.
        assertEquals(0x0C, data[Raster.end(data, 37)]);
        assertEquals(Raster.end(data, 37) + 1, data.length);
    }

    @Test
    public void printsImageOnMobileA6() throws Exception {
        PrinterInfo info = new PrinterInfo();
        info.paperSize = PaperSize.A6;
        setPrinter(Model.MW_260, info);

        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(100, 40, 0, 0, 8, 40)).errorCode);

        byte[] data = Raster.read(out);
        // initialize, then raster mode
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x69, 0x61, 0x01}, Arrays.copyOf(data, 6));
        // After 6 bytes come lines of 155 bytes. A6 gives Paper's fixed 1748 lines, and the 8 x 40
        // strip appears as exactly 320 black dots.
        List<byte[]> lines = Raster.lines(data, 6, 155, false);
        assertEquals(1748, lines.size());
        assertEquals(8 * 40, Raster.count(lines));
        assertEquals(0x1A, data[data.length - 1]);
    }

    @Test
    public void fitToPageScalesImageToLabelWidth() throws Exception {
        PrinterInfo info = new PrinterInfo();
        info.printMode = PrintMode.FIT_TO_PAGE;
        setQl(info);

        // The 100 x 50 image, with its right half black, is scaled to the 696-dot width, a factor
        // of 6.96. It becomes 348 lines whose black half is 348 dots wide, from dot 12 + 348 to 12
        // + 695.
        assertEquals(ErrorCode.ERROR_NONE, printer.printFile(Raster.png(Raster.image(100, 50, 50, 0, 50, 50))).errorCode);

        List<byte[]> lines = qlLines();
        assertEquals(348, lines.size());
        assertEquals(348 * 348, Raster.count(lines));
        assertTrue(Raster.dot(lines.get(0), 12 + 695) && !Raster.dot(lines.get(0), 12 + 347));
    }

    @Test
    public void landscapeTurnsImage() throws Exception {
        PrinterInfo info = new PrinterInfo();
        info.orientation = Orientation.LANDSCAPE;
        setQl(info);

        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(100, 50, 30, 10, 20, 20)).errorCode);

        List<byte[]> lines = qlLines();
        assertEquals(100, lines.size());
        assertEquals(400, Raster.count(lines));
        // a quarter turn clockwise, the image's top at the far end of the line
        for (int row : new int[] {30, 49}) {
            assertTrue(Raster.dot(lines.get(row), 12 + 646 + 20) && Raster.dot(lines.get(row), 12 + 646 + 39));
        }
        assertEquals(0, Raster.count(lines.subList(0, 30)));
    }

    @Test
    public void copiesRepeatQlPage() throws Exception {
        PrinterInfo info = new PrinterInfo();
        info.numberOfCopies = 2;
        setQl(info);

        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(100, 50, 30, 10, 20, 20)).errorCode);

        byte[] data = Raster.read(out);
        // After the 233-byte header the rest splits into two equal pages. The first page ends in
        // 0x0C, and the file ends in 0x1A. Apart from those last bytes the pages match exactly,
        // and the second page again holds 50 lines.
        int page = (data.length - 233) / 2;
        assertEquals(233 + 2 * page, data.length);
        assertEquals(0x0C, data[233 + page - 1]);
        assertEquals(0x1A, data[data.length - 1]);
        assertArrayEquals(Arrays.copyOfRange(data, 233, 233 + page - 1), Arrays.copyOfRange(data, 233 + page, data.length - 1));
        assertEquals(50, Raster.lines(data, 233 + page, 90, true).size());
    }

    /** The dots of a grey (0x60) square 16 x 16 at dot 12, row 0, printed with halftone. */
    private int[] greyDots(Halftone halftone) throws Exception {
        // Each call prints into the same file again, so its rows are packed and returned before
        // the next halftone runs.
        PrinterInfo info = new PrinterInfo();
        info.halftone = halftone;
        setQl(info);
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x60, 0x60, 0x60));
        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(bitmap).errorCode);
        List<byte[]> lines = qlLines();
        int[] rows = new int[16];
        for (int r = 0; r < 16; r++) {
            for (int d = 0; d < 16; d++) {
                // Packs a row's 16 dots into an int with the leftmost dot in the highest bit, so
                // rows can be compared with each other and their bits counted.
                rows[r] = rows[r] << 1 | (Raster.dot(lines.get(r), 12 + d) ? 1 : 0);
            }
        }
        return rows;
    }

    @Test
    public void halftonesMakeTheirOwnDots() throws Exception {
        // Threshold turns the whole 0x60 grey black, 256 dots. The ordered pattern sets 10 of
        // every 16 dots, 160 in all. Diffusion must give a similar share, between 140 and 180, in
        // a different arrangement.
        int[] threshold = greyDots(Halftone.THRESHOLD);
        int[] pattern = greyDots(Halftone.PATTERNDITHER);
        int[] diffusion = greyDots(Halftone.ERRORDIFFUSION);
        int black = 0;
        int patternBlack = 0;
        int diffusionBlack = 0;
        for (int r = 0; r < 16; r++) {
            black += Integer.bitCount(threshold[r]);
            patternBlack += Integer.bitCount(pattern[r]);
            diffusionBlack += Integer.bitCount(diffusion[r]);
            // the ordered dither repeats every 4 dots and every 4 rows
            assertEquals(pattern[r] >> 12 & 0xF, pattern[r] & 0xF);
            assertEquals(pattern[r % 4], pattern[r]);
        }
        assertEquals(256, black);
        assertEquals(160, patternBlack);
        assertTrue(diffusionBlack > 140 && diffusionBlack < 180);
        assertFalse(Arrays.equals(pattern, diffusion));
    }

    @Test
    public void printFileHandsOnDataFileUnchanged() throws Exception {
        setQl();
        // A file named "data." is handed on byte for byte. A .txt file is refused with
        // ERROR_FILE_NOT_SUPPORTED, and a missing .png is ERROR_FILE_NOT_FOUND.
        File data = new File(Environment.getExternalStorageDirectory(), "data.");
        byte[] bytes = {0x1B, 0x40, 1, 2, 3, 0x1A};
        try (FileOutputStream stream = new FileOutputStream(data)) {
            stream.write(bytes);
        }
        assertEquals(ErrorCode.ERROR_NONE, printer.printFile(data.getPath()).errorCode);
        assertArrayEquals(bytes, Raster.read(out));

        File text = new File(Environment.getExternalStorageDirectory(), "note.txt");
        assertTrue(text.createNewFile());
        assertEquals(ErrorCode.ERROR_FILE_NOT_SUPPORTED, printer.printFile(text.getPath()).errorCode);
        assertEquals(ErrorCode.ERROR_FILE_NOT_FOUND, printer.printFile(text.getPath() + ".png").errorCode);
    }

    @Test
    public void printsPdfPage() throws Exception {
        setQl();
        File pdf = new File(Environment.getExternalStorageDirectory(), "two.pdf");
        try (PDDocument doc = new PDDocument()) {
            // Two 200 x 100 pages, and only the second is drawn on. PDF coordinates start at the
            // bottom left, so the rectangle from y 50 covers the page's upper half.
            doc.addPage(new PDPage(new PDRectangle(200, 100)));
            PDPage second = new PDPage(new PDRectangle(200, 100));
            doc.addPage(second);
            try (PDPageContentStream content = new PDPageContentStream(doc, second)) {
                content.addRect(0, 50, 100, 50);
                content.fill();
            }
            doc.save(pdf);
        }
        assertEquals(2, printer.getPDFPages(pdf.getPath()));

        // Page numbers count from 1. The 2:1 page comes out 348 lines long under the 696-dot
        // width.
        assertEquals(ErrorCode.ERROR_NONE, printer.printPDF(pdf.getPath(), 2).errorCode);

        List<byte[]> lines = qlLines();
        assertEquals(348, lines.size());
        // the page's upper left quarter is black
        assertTrue(Raster.dot(lines.get(10), 12 + 10) && !Raster.dot(lines.get(10), 12 + 400));
        assertFalse(Raster.dot(lines.get(300), 12 + 10));
    }

    @Test
    public void pdfStopsAfterEvaluationTime() throws Exception {
        setQl();
        File folder = new File(Environment.getExternalStorageDirectory(), Printer.TEMP_FILE_PATH);
        assertTrue(folder.mkdirs());
        // A time-limit file dated 63 days and one minute ago makes printPDF stop with
        // ERROR_EVALUATION_TIMEUP, before any output file is created.
        try (FileWriter writer = new FileWriter(new File(folder, "timeLimit.txt"))) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                    new Date(System.currentTimeMillis() - 63L * 24 * 60 * 60 * 1000 - 60000)));
        }
        File pdf = new File(Environment.getExternalStorageDirectory(), "one.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        assertEquals(ErrorCode.ERROR_EVALUATION_TIMEUP, printer.printPDF(pdf.getPath(), 1).errorCode);
        assertFalse(out.exists());
    }

    @Test
    public void templatePrintWritesKeyTextsAndObjects() throws Exception {
        setQl();
        // The texts queue up until flushPTTPrint writes them. An index of 51 and a 21-character
        // object name are refused, and so are keys 0 and 100 below.
        assertTrue(printer.startPTTPrint(5, "UTF-8"));
        assertTrue(printer.replaceText("abc"));
        assertTrue(printer.replaceTextIndex("x", 3));
        assertTrue(printer.replaceTextName("y", "obj"));
        assertFalse(printer.replaceTextIndex("z", 51));
        assertFalse(printer.replaceTextName("z", "123456789012345678901"));

        assertEquals(ErrorCode.ERROR_NONE, printer.flushPTTPrint().errorCode);

        // The key comes first, then each plain, indexed or named text ending in a tab. The indexed
        // text carries its two-digit index, and the named text carries its name and a zero byte.
        // The job closes with the same bytes the Bluetooth template test expects.
        String expected = "^TS005abc\t^OS03x\tobj\0y\t\u001Bia\0\u001B@";
        assertEquals(expected, new String(Raster.read(out), StandardCharsets.UTF_8));
        assertFalse(printer.startPTTPrint(0, null));
        assertFalse(printer.startPTTPrint(100, null));
    }

    @Test
    public void writeBytesWritesThem() throws Exception {
        setQl();
        byte[] bytes = {0x1B, 0x69, 0x53, 0x00, 0x7F};
        // Raw bytes reach the file unchanged.
        assertEquals(ErrorCode.ERROR_NONE, printer.writeBytes(bytes).errorCode);
        assertArrayEquals(bytes, Raster.read(out));
    }

    @Test
    public void transferChecksModelAndFile() throws Exception {
        setPrinter(Model.QL_580N, new PrinterInfo());
        File template = new File(Environment.getExternalStorageDirectory(), "t.blf");
        assertTrue(template.createNewFile());
        // An existing .blf is refused on the QL_580N. A missing file is reported as not found even
        // on this model, so the file is checked before the model.
        assertEquals(ErrorCode.ERROR_TEMPLATE_NOT_TRANS_MODEL, printer.transfer(template.getPath()).errorCode);
        assertEquals(ErrorCode.ERROR_FILE_NOT_FOUND, printer.transfer(template.getPath() + "x").errorCode);

        // Used on its own, Template rejects the empty file in fileOpen. 32 zero status bytes fail
        // versionCheck with ERROR_TEMPLATE_NOT_TRANS_MODEL.
        Template check = new Template();
        assertFalse(check.fileOpen(template.getPath()));
        check.setStatusData(new byte[32]);
        assertFalse(check.versionCheck());
        assertEquals(ErrorCode.ERROR_TEMPLATE_NOT_TRANS_MODEL, check.getError());
    }

    @Test
    public void handlerReceivesProgress() throws Exception {
        setQl();
        List<Object> steps = new ArrayList<Object>();
        // what carries the 7 given to setMessageHandle. A file-port job sends only the create,
        // send and complete steps, with no connection or status messages.
        printer.setMessageHandle(new Handler(Looper.getMainLooper(), msg -> steps.add(msg.what + " " + msg.obj)), 7);

        assertEquals(ErrorCode.ERROR_NONE, printer.printImage(Raster.image(100, 50, 30, 10, 20, 20)).errorCode);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("7 MESSAGE_START_CREATE_DATA", "7 MESSAGE_END_CREATE_DATA",
                "7 MESSAGE_START_SEND_DATA", "7 MESSAGE_END_SEND_DATA", "7 MESSAGE_PRINT_COMPLETE"), steps);
    }

    @Test
    public void imageDataErrorsAreReported() throws Exception {
        setQl();
        // An image 700 dots wide exceeds the 696 printable dots and fails with
        // ERROR_SET_OVER_MARGIN.
        assertEquals(ErrorCode.ERROR_SET_OVER_MARGIN, printer.printImage(Raster.image(700, 50, 0, 0, 1, 1)).errorCode);

        // in landscape the turned image is checked against the label's width too
        PrinterInfo info = new PrinterInfo();
        info.orientation = Orientation.LANDSCAPE;
        info.valign = VAlign.BOTTOM;
        // setPrinter alone keeps the label loaded earlier. The 50 x 700 image becomes 700 dots
        // across once turned, so it fails the same way and no file is written.
        setPrinter(Model.QL_720NW, info);
        assertEquals(ErrorCode.ERROR_SET_OVER_MARGIN, printer.printImage(Raster.image(50, 700, 0, 0, 1, 1)).errorCode);
        assertFalse(out.exists());

        // the temporary file can't be written where a folder has its name
        setQl();
        // A folder named print.rgb under TEMP_FILE_PATH blocks the temporary image file, and
        // printImage reports that as ERROR_NO_SD_CARD.
        assertTrue(new File(Environment.getExternalStorageDirectory() + Printer.TEMP_FILE_PATH, "print.rgb").mkdirs());
        assertEquals(ErrorCode.ERROR_NO_SD_CARD, printer.printImage(Raster.image(100, 50, 30, 10, 20, 20)).errorCode);
    }

    @Test
    public void qlWithoutLabelIsOverMargin() throws Exception {
        setPrinter(Model.QL_720NW, new PrinterInfo());
        // Zeroing these statics stands for a QL with no label loaded.
        Parameter.mHeadPinNum = 0;
        Parameter.mImageAreaWidth = 0;
        Parameter.mImageAreaLength = 0;
        assertEquals(ErrorCode.ERROR_SET_OVER_MARGIN, printer.printImage(Raster.image(100, 50, 0, 0, 1, 1)).errorCode);
    }

    @Test
    public void noSavePathIsCommunicationError() throws Exception {
        setQl();
        // An empty save path and name leave the FILE port nowhere to write, which gives
        // ERROR_COMMUNICATION_ERROR.
        printer.setSavePath("", "");
        assertEquals(ErrorCode.ERROR_COMMUNICATION_ERROR, printer.printImage(Raster.image(100, 50, 0, 0, 1, 1)).errorCode);
    }

    @Test
    public void rjWithoutPaperFileIsWrongCustomInfo() throws Exception {
        setPrinter(Model.RJ_4040, new PrinterInfo());
        // An RJ with no paper file set fails before printing with ERROR_WRONG_CUSTOM_INFO.
        assertEquals(ErrorCode.ERROR_WRONG_CUSTOM_INFO, printer.printImage(Raster.image(100, 50, 0, 0, 1, 1)).errorCode);
    }
}
