/*
 * Encodes text with Pdf417Writer and decodes the bit matrix with ZXing's PDF417 reader. The tests
 * check the decoded text, the error correction level and where the quiet zone ends.
 */
package pdf417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class Pdf417WriterTest {

    @Test
    public void encodeWritesPdf417ThatDecodesToTheText() throws Exception {
        // A landscape request of 400 by 200.
        BitMatrix matrix = new Pdf417Writer().encode("garlero 123", BarcodeFormat.PDF_417, 400, 200);

        assertEquals("garlero 123", new PDF417Reader().decode(bitmap(matrix)).getText());
        // Default quiet zone of 30 on the left.
        assertEquals(30, matrix.getEnclosingRectangle()[0]);
    }

    @Test
    public void encodeReadsErrorCorrectionAndMarginHintsAsStrings() throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Both hints are passed as strings, and the writer must parse them.
        hints.put(EncodeHintType.ERROR_CORRECTION, "5");
        hints.put(EncodeHintType.MARGIN, "10");

        BitMatrix matrix = new Pdf417Writer().encode("garlero", BarcodeFormat.PDF_417, 400, 200, hints);
        Result result = new PDF417Reader().decode(bitmap(matrix));
        assertEquals("garlero", result.getText());
        assertEquals("5", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
        // A margin of 10 puts the leftmost dark column at 10.
        assertEquals(10, matrix.getEnclosingRectangle()[0]);
    }

    @Test
    public void portraitRequestIsRotatedAndStillDecodes() throws Exception {
        // A portrait request of 200 by 400; the barcode is expected to come out taller than wide
        // and still be readable.
        BitMatrix matrix = new Pdf417Writer().encode("garlero 123", BarcodeFormat.PDF_417, 200, 400);

        assertTrue(matrix.getHeight() > matrix.getWidth());
        assertEquals("garlero 123", new PDF417Reader().decode(bitmap(matrix)).getText());
    }

    @Test(expected = IllegalArgumentException.class)
    public void encodeRejectsOtherFormats() throws Exception {
        new Pdf417Writer().encode("garlero", BarcodeFormat.QR_CODE, 400, 200);
    }

    private static BinaryBitmap bitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set bits become opaque black and unset ones opaque white, giving the luminance
                // source a plain black-on-white image.
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // HybridBinarizer turns the luminance image back into black and white for the reader.
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }
}
