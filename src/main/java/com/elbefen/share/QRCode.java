/*
 * Turns a string into a black-on-white QR code bitmap: AndroidQREncode encodes the UTF-8 bytes
 * with a Qrcode set to version 10, level M and byte mode, and drawQRCode then paints the resulting
 * module matrix at 3 pixels per module.
 */
package com.elbefen.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.swetake.util.Qrcode;

public class QRCode {

	public static Bitmap AndroidQREncode(String strEncoding) {
		int qrcodeVersion = 10;

		try {
			Qrcode qrcode = new Qrcode();
			qrcode.setQrcodeErrorCorrect('M');
			qrcode.setQrcodeEncodeMode('B');
			qrcode.setQrcodeVersion(qrcodeVersion);
			byte[] bytesEncoding = strEncoding.getBytes("utf-8");
			// Empty input or any encoder failure returns null, which the share dialog passes
			// straight to setImageBitmap.
			if (bytesEncoding.length > 0) {
				boolean[][] bEncoding = qrcode.calQrcode(bytesEncoding);

				return drawQRCode(bEncoding);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static Bitmap drawQRCode(boolean[][] bRect) {
		int padding = 0;
		int width = 3;
		int colorFill = Color.parseColor("#000000");

		// The size comes from bRect.length alone, so the matrix must be square; a version 10
		// matrix of 57 modules gives a 171x171 bitmap.
		Bitmap b = Bitmap.createBitmap(bRect.length * width, bRect.length * width, Bitmap.Config.ARGB_8888);
		Canvas mCanvas01 = new Canvas(b);
		mCanvas01.drawColor(Color.parseColor("#ffffff"));

		Paint mPaint01 = new Paint();
		mPaint01.setStyle(Paint.Style.FILL);
		mPaint01.setColor(colorFill);
		mPaint01.setStrokeWidth(3);

		int vPoint = 0;
		int hPoint = 0;

		for (int i = 0; i < bRect.length; i++) {
			for (int j = 0; j < bRect.length; j++)
				if (bRect[j][i]) {
					// Entry [j][i] is column j, row i; with the zero padding and offsets it fills
					// pixels 3j to 3j+3, so [2][1] gives Rect(6,3,9,6).
					mCanvas01.drawRect(new Rect(j * width + hPoint + padding, i * width + vPoint + padding,
							j * width + hPoint + padding + width, i * width + vPoint + padding + width), mPaint01);
				}
		}

		return b;
	}
}
