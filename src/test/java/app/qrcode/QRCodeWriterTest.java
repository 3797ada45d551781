/*
 * Checks the QR writer by encoding text and reading it back with ZXing's reader and decoder. By
 * default the writer fills the requested size with a centred code at error correction L. String
 * hints select level H and a zero margin, and with them a 0x0 request yields the bare code. Empty
 * text, formats other than QR_CODE and negative sizes are refused with IllegalArgumentException.
 * The bitmap helper turns a bit matrix into black and white pixels so the reader can scan it like
 * an image.
 */
package app.qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.Decoder;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class QRCodeWriterTest {

    @Test
    public void encodeWritesQrCodeThatDecodesToTheText() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("garlero 123", BarcodeFormat.QR_CODE, 200, 160);

        assertEquals(200, matrix.getWidth());
        assertEquals(160, matrix.getHeight());
        // 21 modules + 2x4 quiet zone = 29; scale min(200/29, 160/29) = 5, so a 105-pixel code
        // centred at ((200-105)/2, (160-105)/2).
        assertArrayEquals(new int[] {47, 27, 105, 105}, matrix.getEnclosingRectangle());
        // Decoding through an image scan rather than the raw matrix shows that the code is
        // readable with its quiet zone and scaling.
        Result result = new QRCodeReader().decode(bitmap(matrix));
        assertEquals("garlero 123", result.getText());
        // With no hint given, the reader reports error correction level L.
        assertEquals("L", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }

    @Test
    public void encodeReadsErrorCorrectionAndMarginHintsAsStrings() throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, "H");
        // Both hints are passed as strings, not as enum or Integer values, so the writer has to
        // accept them in that form.
        hints.put(EncodeHintType.MARGIN, "0");

        // Size 0x0 is raised to the bare code (21 modules for version 1), one pixel a module.
        BitMatrix matrix = new QRCodeWriter().encode("garlero", BarcodeFormat.QR_CODE, 0, 0, hints);
        assertEquals(21, matrix.getWidth());
        // The Decoder reads the matrix directly; this works here because a zero margin leaves one
        // pixel per module and no border.
        DecoderResult result = new Decoder().decode(matrix);
        assertEquals("garlero", result.getText());
        assertEquals("H", result.getECLevel());
    }

    @Test
    public void encodeRejectsEmptyTextOtherFormatsAndNegativeSizes() throws Exception {
        QRCodeWriter writer = new QRCodeWriter();
        // Each call must throw IllegalArgumentException, and a normal return fails the test with
        // the rejected arguments in the message.
        assertRejected(writer, "", BarcodeFormat.QR_CODE, 10, 10);
        assertRejected(writer, "a", BarcodeFormat.PDF_417, 10, 10);
        assertRejected(writer, "a", BarcodeFormat.QR_CODE, -1, 10);
        assertRejected(writer, "a", BarcodeFormat.QR_CODE, 10, -1);
    }

    /**
     * Passes only when encode throws IllegalArgumentException; any other exception propagates and
     * fails the test.
     */
    private static void assertRejected(QRCodeWriter writer, String text, BarcodeFormat format, int width,
            int height) throws Exception {
        try {
            writer.encode(text, format, width, height);
            fail("accepted " + format + " '" + text + "' " + width + "x" + height);
        } catch (IllegalArgumentException expected) {
        }
    }

    private static BinaryBitmap bitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black and unset ones opaque white, stored row by row
                // at index y * width + x.
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // HybridBinarizer turns the luminance back into the black and white bits that the QR
        // reader needs.
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }
}
