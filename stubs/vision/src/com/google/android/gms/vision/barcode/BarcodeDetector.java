/*
 * Stand-in for Mobile Vision's BarcodeDetector (see ../Detector): reads a QR code from a frame's
 * luminance with zxing's QR reader. Only QR codes are read, the one format that the app asks for.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Collections;

public class BarcodeDetector extends Detector<Barcode> {
    private final int formats;
    private final QRCodeReader reader = new QRCodeReader();

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        ByteBuffer buffer = frame.getGrayscaleImageData();
        // Only QR codes are read here, so formats without the QR bit always give an empty result.
        // The library also reads other barcode formats.
        if ((formats & Barcode.QR_CODE) == 0 || buffer == null) {
            return found;
        }
        byte[] data;
        if (buffer.hasArray() && buffer.arrayOffset() == 0) {
            data = buffer.array();
        } else {
            data = new byte[buffer.remaining()];
            buffer.duplicate().get(data);
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        if (data.length < width * height) {
            return found;
        }
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            // This stub reports at most one code per frame, always under key 0, while the library
            // can report several codes found in one frame.
            found.append(0, new Barcode(Barcode.QR_CODE, result.getText()));
        } catch (Exception notFound) {
            // no readable code in this frame
        } finally {
            reader.reset();
        }
        return found;
    }

    public static class Builder {
        private int formats = Barcode.QR_CODE;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
