/*
 * Turns text into a square black-and-white QR bitmap of the given pixel size. It uses ZXing with
 * UTF-8 character encoding and medium error correction. An encoding failure is rethrown as an
 * IllegalArgumentException that keeps the original exception as its cause.
 */
package net.pelvario.plazatv;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/** Pravi crno-belu QR sliku zadate veličine. */
final class QrImage {
    private QrImage() {
    }

    static Bitmap create(String text, int size) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            BitMatrix matrix = new QRCodeWriter()
                    .encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            // Pixels are stored row by row, so row y starts at y * size. This is the layout
            // createBitmap expects with a stride equal to the width.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                int offset = y * size;
                for (int x = 0; x < size; x++) {
                    // A set matrix bit is a dark module and is painted black. Everything else,
                    // including the quiet zone, is painted white.
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException exception) {
            throw new IllegalArgumentException("QR kod nije mogao da se napravi.", exception);
        }
    }
}
