// Stand-in for the swetake QR code library: hands the encoding on to zxing core. calQrcode
// returns the modules as boolean[x][y], true for a dark module.
package com.swetake.util;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

public class Qrcode {

    private char errorCorrect = 'M';
    private int version = 0;

    public void setQrcodeErrorCorrect(char errorCorrect) {
        this.errorCorrect = errorCorrect;
    }

    /** zxing picks the mode from the data; bytes that are not digits or capitals go in byte mode. */
    public void setQrcodeEncodeMode(char mode) {
    }

    /** 1-40; 0 lets the encoder pick the smallest version that fits. */
    public void setQrcodeVersion(int version) {
        this.version = version;
    }

    public boolean[][] calQrcode(byte[] data) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        if (version > 0) {
            hints.put(EncodeHintType.QR_VERSION, version);
        }
        try {
            // ISO-8859-1 maps each byte to one char, so the bytes are encoded unchanged.
            ByteMatrix matrix = Encoder.encode(new String(data, StandardCharsets.ISO_8859_1),
                    ErrorCorrectionLevel.valueOf(String.valueOf(errorCorrect)), hints).getMatrix();
            boolean[][] modules = new boolean[matrix.getWidth()][matrix.getHeight()];
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    modules[x][y] = matrix.get(x, y) == 1;
                }
            }
            return modules;
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
