/*
 * The native library "createdata": keeps a page's RGB pixels in a temporary file, makes a
 * one-bit bitmap of them and turns that into the printer's raster lines.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The temporary RGB file inside the folder that the callers hand in. */
#define RGB_FILE_NAME "/print.rgb"

static void rgbFilePath(JNIEnv *env, jstring folder, char *path, size_t size)
{
    const char *dir = (*env)->GetStringUTFChars(env, folder, NULL);
    snprintf(path, size, "%s%s", dir, RGB_FILE_NAME);
    (*env)->ReleaseStringUTFChars(env, folder, dir);
}

/* Each ARGB pixel becomes R, G, B composited over white. */
JNIEXPORT jboolean JNICALL Java_com_obvovan_ptouch_sdk_PrintData_byteFileWrite(JNIEnv *env,
        jclass cls, jintArray pixels, jint count, jstring folder, jboolean append)
{
    char path[4096];
    rgbFilePath(env, folder, path, sizeof(path));
    FILE *fp = fopen(path, append ? "ab" : "wb");
    if (fp == NULL) {
        return JNI_FALSE;
    }
    jint *src = (*env)->GetIntArrayElements(env, pixels, NULL);
    unsigned char *rgb = malloc(count > 0 ? (size_t) count * 3 : 1);
    for (jint i = 0; i < count; i++) {
        unsigned int p = (unsigned int) src[i];
        unsigned int a = p >> 24;
        for (int c = 0; c < 3; c++) {
            unsigned int v = (p >> (16 - 8 * c)) & 0xFF;
            rgb[i * 3 + c] = (unsigned char) ((v * a + 255 * (255 - a)) / 255);
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, src, JNI_ABORT);
    size_t written = fwrite(rgb, 3, (size_t) count, fp);
    free(rgb);
    return fclose(fp) == 0 && written == (size_t) count ? JNI_TRUE : JNI_FALSE;
}

static const int BAYER[4][4] = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

/*
 * Scales the file's width x height pixels by zoom to newWidth x newHeight, turns them a quarter
 * turn clockwise in landscape, and makes one bit a dot (1 for black): 0 a threshold at mid grey,
 * 1 an ordered dither, 2 error diffusion. Rows are (w + 7) / 8 bytes, the first dot in the high
 * bit. The threshold argument changes nothing.
 */
JNIEXPORT jbyteArray JNICALL Java_com_obvovan_ptouch_sdk_PrintData_makeOneBitBitmap(JNIEnv *env,
        jclass cls, jstring folder, jint width, jint height, jint ditheringMode, jint threshold,
        jboolean isLandscape, jdouble zoom, jint newWidth, jint newHeight, jint deleteTmpFlag)
{
    char path[4096];
    rgbFilePath(env, folder, path, sizeof(path));
    if (width <= 0 || height <= 0 || newWidth <= 0 || newHeight <= 0 || zoom <= 0) {
        return NULL;
    }
    size_t size = (size_t) width * height * 3;
    unsigned char *rgb = malloc(size);
    FILE *fp = fopen(path, "rb");
    size_t got = fp != NULL ? fread(rgb, 1, size, fp) : 0;
    if (fp != NULL) {
        fclose(fp);
    }
    if (got < size) {
        free(rgb);
        return NULL;
    }
    if (deleteTmpFlag == 1) {
        remove(path);
    }
    int w = isLandscape ? newHeight : newWidth;
    int h = isLandscape ? newWidth : newHeight;
    int *grey = malloc(sizeof(int) * (size_t) w * h);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int dx = isLandscape ? y : x;
            int dy = isLandscape ? newHeight - 1 - x : y;
            int sx = (int) (dx / zoom);
            int sy = (int) (dy / zoom);
            if (sx >= width) sx = width - 1;
            if (sy >= height) sy = height - 1;
            unsigned char *p = rgb + ((size_t) sy * width + sx) * 3;
            grey[(size_t) y * w + x] = (p[0] * 299 + p[1] * 587 + p[2] * 114) / 1000;
        }
    }
    free(rgb);
    int rowBytes = (w + 7) / 8;
    unsigned char *bits = calloc((size_t) rowBytes * h, 1);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int g = grey[(size_t) y * w + x];
            int black;
            if (ditheringMode == 1) {
                black = g < BAYER[y % 4][x % 4] * 16 + 8;
            } else if (ditheringMode == 2) {
                black = g < 128;
                int err = g - (black ? 0 : 255);
                if (x + 1 < w) grey[(size_t) y * w + x + 1] += err * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) grey[(size_t) (y + 1) * w + x - 1] += err * 3 / 16;
                    grey[(size_t) (y + 1) * w + x] += err * 5 / 16;
                    if (x + 1 < w) grey[(size_t) (y + 1) * w + x + 1] += err / 16;
                }
            } else {
                black = g < 128;
            }
            if (black) {
                bits[(size_t) y * rowBytes + x / 8] |= 0x80 >> (x % 8);
            }
        }
    }
    free(grey);
    jbyteArray result = (*env)->NewByteArray(env, rowBytes * h);
    (*env)->SetByteArrayRegion(env, result, 0, rowBytes * h, (jbyte *) bits);
    free(bits);
    return result;
}

/* PackBits (TIFF) of one line; returns the length written to out. */
static int packBits(const unsigned char *in, int n, unsigned char *out)
{
    int o = 0, i = 0;
    while (i < n) {
        int run = 1;
        while (i + run < n && run < 128 && in[i + run] == in[i]) run++;
        if (run > 1) {
            out[o++] = (unsigned char) (1 - run);
            out[o++] = in[i];
            i += run;
            continue;
        }
        int lit = 1;
        while (i + lit < n && lit < 128 && !(i + lit + 1 < n && in[i + lit] == in[i + lit + 1])) lit++;
        out[o++] = (unsigned char) (lit - 1);
        memcpy(out + o, in + i, lit);
        o += lit;
        i += lit;
    }
    return o;
}

/*
 * Builds a page: the header, paperHeight lines "G n1 n2 data" of lineBytes bytes, bitmap row r
 * on line margin1 + r and its dot c at dot start + c, then the end byte. PackBits lines write an
 * empty one as "Z". Sets PrinterModel.writeSize to the length.
 */
static jbyteArray makeRaster(JNIEnv *env, jclass cls, jbyteArray bmpData, int bitWidth,
        int bitHeight, int paperHeight, int margin1, int start, int lineBytes, jbyteArray header,
        int headerLength, int packed, unsigned char endByte)
{
    int bmpRow = (bitWidth + 7) / 8;
    jsize bmpLength = (*env)->GetArrayLength(env, bmpData);
    jbyte *bmp = (*env)->GetByteArrayElements(env, bmpData, NULL);
    size_t cap = (size_t) headerLength + (size_t) paperHeight * (3 + lineBytes + lineBytes / 128 + 2) + 1;
    unsigned char *out = malloc(cap);
    unsigned char *line = malloc((size_t) lineBytes + 1);
    size_t o = 0;
    (*env)->GetByteArrayRegion(env, header, 0, headerLength, (jbyte *) out);
    o += headerLength;
    for (int y = 0; y < paperHeight; y++) {
        memset(line, 0, lineBytes);
        int r = y - margin1;
        int empty = 1;
        if (r >= 0 && r < bitHeight && (r + 1) * bmpRow <= bmpLength) {
            for (int c = 0; c < bitWidth; c++) {
                int dot = start + c;
                if (dot < 0 || dot >= lineBytes * 8) continue;
                if (bmp[r * bmpRow + c / 8] & (0x80 >> (c % 8))) {
                    line[dot / 8] |= 0x80 >> (dot % 8);
                    empty = 0;
                }
            }
        }
        if (packed && empty) {
            out[o++] = 'Z';
            continue;
        }
        int n = packed ? packBits(line, lineBytes, out + o + 3) : lineBytes;
        if (!packed) memcpy(out + o + 3, line, lineBytes);
        out[o] = 'G';
        out[o + 1] = (unsigned char) (n & 0xFF);
        out[o + 2] = (unsigned char) (n >> 8);
        o += 3 + n;
    }
    out[o++] = endByte;
    (*env)->ReleaseByteArrayElements(env, bmpData, bmp, JNI_ABORT);
    free(line);
    jbyteArray result = (*env)->NewByteArray(env, (jsize) o);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) o, (jbyte *) out);
    free(out);
    jfieldID writeSize = (*env)->GetStaticFieldID(env, cls, "writeSize", "I");
    (*env)->SetStaticIntField(env, cls, writeSize, (jint) o);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_obvovan_ptouch_sdk_PrinterModel_oneBitBitmapToRaster(
        JNIEnv *env, jclass cls, jbyteArray bmpData, jint bitWidth, jint bitHeight,
        jint paperWidth, jint paperHeight, jint margin1, jint margin2, jbyteArray header,
        jint headerLength, jint compression)
{
    return makeRaster(env, cls, bmpData, bitWidth, bitHeight, paperHeight, margin1, margin2,
            (paperWidth + 7) / 8, header, headerLength, compression == 1, 0x1A);
}

/*
 * The PocketJet page, lines uncompressed and the page ending 0x0C. In mode 9 (flagPT) every line
 * is lineMaxSize bytes with the paper's first dot printStartPos bytes in. rotate changes nothing.
 */
JNIEXPORT jbyteArray JNICALL Java_com_obvovan_ptouch_sdk_PrinterModel_oneBitBitmapToRasterPj(
        JNIEnv *env, jclass cls, jbyteArray bmpData, jint bitWidth, jint bitHeight,
        jint paperWidth, jint paperHeight, jint margin1, jint margin2, jboolean rotate,
        jboolean flagPT, jbyteArray header, jint headerLength, jint lineMaxSize,
        jint printStartPos)
{
    int lineBytes = flagPT ? lineMaxSize : (paperWidth + 7) / 8;
    int start = flagPT ? printStartPos * 8 + margin2 : margin2;
    return makeRaster(env, cls, bmpData, bitWidth, bitHeight, paperHeight, margin1, start,
            lineBytes, header, headerLength, 0, 0x0C);
}
