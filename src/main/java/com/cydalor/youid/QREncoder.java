/*
 * Renders a text as a QR code: ZXing builds a bit matrix, each set bit becomes a black pixel and
 * each clear bit a white one, and the bitmap is written into a new stream as PNG bytes.
 */
package com.cydalor.youid;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;

/** Draws a QR code of a text as a PNG image. */
public class QREncoder {
    public static ByteArrayOutputStream encode(String text, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
            // The bitmap takes the matrix's own dimensions, which can differ from the width and
            // height that were asked for.
            Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            // PNG is lossless, so the quality value of 100 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
        }
        // An exception anywhere above leaves the stream empty or partly written, and the caller
        // gets the stream either way.
        return out;
    }
}
