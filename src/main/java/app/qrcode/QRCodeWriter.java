package app.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

/**
 * This object renders a QR Code as a BitMatrix 2D array of greyscale values.
 *
 */
public final class QRCodeWriter implements Writer {

  /**
   * Scales each module by one integer factor and centres the result, so leftover pixels become
   * white padding rather than stretched modules.
   */
  private static BitMatrix renderMatrix(QRCode qrCode, int width, int height, int quietZone) {
    ByteMatrix matrixBytes = qrCode.getMatrix();
    if (matrixBytes == null) {
      throw new IllegalStateException();
    }
    int matrixWidth = matrixBytes.getWidth();
    int matrixHeight = matrixBytes.getHeight();
    // The quiet zone is added on both sides, so a 25-module code with a margin of 4 needs 33
    // modules across.
    int qrWidth = matrixWidth + (quietZone << 1);
    int qrHeight = matrixHeight + (quietZone << 1);
    // A requested size smaller than the code plus its quiet zone is raised to that minimum, so
    // width and height of 0 are accepted.
    int outputWidth = Math.max(width, qrWidth);
    int outputHeight = Math.max(height, qrHeight);

    // Integer division keeps modules square and whole. The smaller axis sets the factor, so both
    // dimensions fit.
    int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
    // Padding includes both the quiet zone and the extra white pixels to accommodate the requested
    // dimensions. For example, if input is 25x25 the QRCode will be 33x33 including the quiet zone.
    // If the requested size is 200x160, the multiple will be 4, for a QRCode of 132x132. These will
    // handle all the padding from 100x100 (the actual QRCode) to 200x160.
    int leftPadding = (outputWidth - (matrixWidth * multiple)) / 2;
    int topPadding = (outputHeight - (matrixHeight * multiple)) / 2;

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += multiple) {
        // Only cells equal to 1 are drawn dark. Every other value stays unset in the fresh
        // BitMatrix.
        if (matrixBytes.get(inputX, inputY) == 1) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }

    return output;
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents,
      BarcodeFormat format,
      int width,
      int height,
      Map<EncodeHintType, ?> hints) throws WriterException {

    // Empty contents are rejected before any format or size checks. A null string throws a
    // NullPointerException here.
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.QR_CODE) {
      throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
    }

    if (width < 0 || height < 0) {
      throw new IllegalArgumentException(
          "Requested dimensions are too small: " + width + 'x' + height);
    }

    // Level L and a margin of 4 are the defaults when no hints are given. A hint value is read
    // through toString, so a name string or an enum constant both work.
    ErrorCorrectionLevel errorLevel = ErrorCorrectionLevel.L;
    int quietZone = 4;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        errorLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.MARGIN)) {
        // A MARGIN hint that is not an integer makes parseInt throw NumberFormatException.
        quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
      }
    }

    // All hints are also passed to the encoder, including the two already read above.
    QRCode qrCode = Encoder.encode(contents, errorLevel, hints);
    return renderMatrix(qrCode, width, height, quietZone);
  }

}
