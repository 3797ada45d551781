/*
 * Renders text as a PDF417 barcode BitMatrix sized to fit the requested width and height. encode
 * reads optional hints into a PDF417 encoder and a margin value. encodeToMatrix then generates the
 * symbol, turns it to match the requested orientation and picks the largest whole scale that fits.
 * Finally toScaledMatrix copies the modules into a BitMatrix with a blank margin on each side.
 * Only BarcodeFormat.PDF_417 is accepted.
 */
package pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

public final class Pdf417Writer implements Writer {
    /**
     * Adds multiple blank pixels on every side and writes the first matrix row at the bottom, so
     * rows run bottom-up. Example: 3 rows by 5 columns with multiple 2 give a 9 wide by 7 high
     * output, with rows written at y 4, 3 and 2 and x running from 2 to 6.
     */
    private static BitMatrix toScaledMatrix(byte[][] matrix, int multiple) {
        int borderWidth = 2 * multiple;
        BitMatrix output = new BitMatrix(matrix[0].length + borderWidth, matrix.length + borderWidth);
        output.clear();
        int y = output.getHeight() - multiple - 1;

        for(byte[] row : matrix) {
            for (int x = 0; x < matrix[0].length; ++x) {
                if (row[x] == 1) {
                    output.set(x + multiple, y);
                }
            }

            --y;
        }

        return output;
    }

    private static BitMatrix encodeToMatrix(PDF417 encoder, String contents, int border, int width, int height, int multiple) throws WriterException {
        encoder.generateBarcodeLogic(contents, border);
        // Renders each module one pixel wide and four tall, the same 1:4 ratio the full-size
        // render below keeps.
        byte[][] originalScale = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
        boolean rotated = false;
        // Rotates when the requested box is taller than it is wide but the symbol is not, or the
        // other way round. A symbol with fewer columns than rows counts as tall. Example: width
        // 100 and height 400 with a 200-column, 60-row matrix rotate it to 60 columns by 200 rows.
        if (height > width != originalScale[0].length < originalScale.length) {
            originalScale = rotate90(originalScale);
            rotated = true;
        }

        // Integer division makes the scale the largest whole factor that fits both axes. Example:
        // width 400 and height 100 with 100 columns and 40 rows give min(4, 2) = 2. A scale of 0
        // or 1 keeps the unit render.
        int scaleX = width / originalScale[0].length;
        int scaleY = height / originalScale.length;
        int scale;
        if (scaleX < scaleY) {
            scale = scaleX;
        } else {
            scale = scaleY;
        }

        byte[][] finalMatrix;
        if (scale > 1) {
            // Renders again at the chosen scale rather than enlarging the unit matrix, keeping
            // each module four times taller than wide. The fresh render comes out unrotated, so
            // the rotation is applied again.
            byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);
            if (rotated) {
                scaledMatrix = rotate90(scaledMatrix);
            }

            finalMatrix = scaledMatrix;
        } else {
            finalMatrix = originalScale;
        }

        BitMatrix bitMatrix = toScaledMatrix(finalMatrix, multiple);
        return bitMatrix;
    }

    /**
     * Turns the matrix clockwise: input row y becomes output column length minus y minus 1, so the
     * top row ends up as the rightmost column.
     */
    private static byte[][] rotate90(byte[][] input) {
        byte[][] rotated = new byte[input[0].length][input.length];

        for(int y = 0; y < input.length; ++y) {
            for(int x = 0; x < input[0].length; ++x) {
                rotated[x][input.length - y - 1] = input[y][x];
            }
        }

        return rotated;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        } else {
            PDF417 encoder = new PDF417();
            // Defaults are a margin of 30 pixels per side and error correction level 2, which is
            // the second argument of generateBarcodeLogic.
            int multiple = 30;
            int border = 2;
            String encoding = null;
            // Each hint value is read through toString, so strings and typed values both work.
            // Compaction.valueOf throws on an unknown name and parseInt throws on non-numeric
            // text. The Dimensions hint must be a Dimensions instance, or the cast fails.
            if (hints != null) {
                if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                    encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
                }

                if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                    encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
                }

                if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                    Dimensions dimensions = (Dimensions)hints.get(EncodeHintType.PDF417_DIMENSIONS);
                    encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
                }

                if (hints.containsKey(EncodeHintType.MARGIN)) {
                    multiple = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
                }

                if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                    border = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
                }

                if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                    encoding = hints.get(EncodeHintType.CHARACTER_SET).toString();
                    encoder.setEncoding(Charset.forName(encoding));
                }
            }

            return encodeToMatrix(encoder, contents, border, width, height, multiple);
        }
    }
}
