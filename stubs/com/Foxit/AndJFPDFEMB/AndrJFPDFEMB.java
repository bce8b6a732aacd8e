/*
 * Stand-in for the PDF renderer that the library was built against, which can't be had. It hands
 * on to Apache PDFBox, with only the members that the library calls.
 */
package com.Foxit.AndJFPDFEMB;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AndrJFPDFEMB {
    /** The temporary RGB file inside byteFilePath that the native library createdata reads. */
    private static final String RGB_FILE_NAME = "print.rgb";

    private static PDDocument document;
    private static PDRectangle page;

    /** 1 when the file is a PDF that may be printed, else 0. */
    public static int CanPrint(String file) {
        try (PDDocument doc = Loader.loadPDF(new File(file))) {
            return doc.getCurrentAccessPermission().canPrint() ? 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    public static int GetPageCount(String file) {
        try (PDDocument doc = Loader.loadPDF(new File(file))) {
            return doc.getNumberOfPages();
        } catch (IOException e) {
            return 0;
        }
    }

    public static int InitJFPDFEMBLib(int memorySize) {
        return 0;
    }

    public static int StartLoadDocument(String file, String password) {
        try {
            document = password == null ? Loader.loadPDF(new File(file))
                    : Loader.loadPDF(new File(file), password);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    /** Opens page (0-based) of the loaded document; 0 when done. */
    public static int LoadPage(int pageIndex) {
        if (document == null || pageIndex < 0 || pageIndex >= document.getNumberOfPages()) {
            return 1;
        }
        page = document.getPage(pageIndex).getCropBox();
        return 0;
    }

    /** Width of the open page in points. */
    public static int GetPageSizeW() {
        return page == null ? 0 : Math.round(page.getWidth());
    }

    /** Height of the open page in points. */
    public static int GetPageSizeH() {
        return page == null ? 0 : Math.round(page.getHeight());
    }

    public static void ClosePage() {
        page = null;
    }

    public static void CloseDocument() {
        try {
            if (document != null) {
                document.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
        document = null;
    }

    public static void DestoryJFPDFEMBLib() {
        CloseDocument();
    }

    /**
     * Renders page (0-based) of file at width x height on white and writes it as R, G, B bytes
     * into the temporary file inside byteFilePath; 0 when done.
     */
    public static int makeImage(String file, int pageIndex, int width, int height, String byteFilePath) {
        try (PDDocument doc = Loader.loadPDF(new File(file))) {
            if (pageIndex < 0 || pageIndex >= doc.getNumberOfPages() || width <= 0 || height <= 0) {
                return 1;
            }
            PDRectangle box = doc.getPage(pageIndex).getCropBox();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            new PDFRenderer(doc).renderPageToGraphics(pageIndex, graphics,
                    width / box.getWidth(), height / box.getHeight());
            graphics.dispose();
            try (OutputStream out = new BufferedOutputStream(
                    new FileOutputStream(new File(byteFilePath, RGB_FILE_NAME)))) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int rgb = image.getRGB(x, y);
                        out.write(rgb >> 16);
                        out.write(rgb >> 8);
                        out.write(rgb);
                    }
                }
            }
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }
}
