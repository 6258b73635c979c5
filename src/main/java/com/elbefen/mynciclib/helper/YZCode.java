/*
 * Builds captcha images. createBitmap picks a fresh random code, stores it in the code field, and
 * draws it as skewed, coloured characters crossed by random lines. getCode then returns that
 * stored code for comparison with what the user typed. Because the two share that field, each new
 * image replaces the previous code, and getCode before any createBitmap returns an empty string.
 */
package com.elbefen.mynciclib.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图形验证码: createBitmap 每次生成新的随机验证码并画成图片, getCode 返回最近一张图片上的验证码
 */
public class YZCode {
    // 去掉了容易混淆的 0/O、1/I/L
    private static final char[] CHARS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ".toCharArray();
    private static final int CODE_LENGTH = 4;
    private static final int WIDTH = 200;
    private static final int HEIGHT = 70;
    private static final int FONT_SIZE = 48;
    private static final int LINE_COUNT = 4;

    private final Random random = new Random();
    private String code = "";

    public Bitmap createBitmap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(CHARS[random.nextInt(CHARS.length)]);
        }
        code = sb.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(FONT_SIZE);
        paint.setFakeBoldText(true);
        // step = 200 / 5 = 40, so each of the four characters gets a 40 px slot, with one slot to
        // spare for the random shifts.
        int step = WIDTH / (CODE_LENGTH + 1);
        for (int i = 0; i < CODE_LENGTH; i++) {
            paint.setColor(randomColor());
            // Skew ranges from -0.5 to 0.5 in steps of 0.1.
            paint.setTextSkewX((random.nextInt(11) - 5) / 10f);
            // Character i starts at 40i + 20 plus up to 19 px; for example, i = 3 lands between
            // 140 and 159, which leaves room before the 200 px edge.
            float x = step * i + step / 2f + random.nextInt(step / 2);
            // The baseline sits a third of the font size below the middle (35 + 16 = 51), with ±5
            // px of jitter.
            float y = HEIGHT / 2f + FONT_SIZE / 3f + random.nextInt(11) - 5;
            canvas.drawText(String.valueOf(code.charAt(i)), x, y, paint);
        }

        paint.setStrokeWidth(2);
        for (int i = 0; i < LINE_COUNT; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT),
                    random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }

    private int randomColor() {
        // Each channel stays below 150, so text and lines stay darker than the grey 238
        // background.
        return Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150));
    }
}
