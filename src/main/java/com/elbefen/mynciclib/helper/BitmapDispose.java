/*
 * Static bitmap helpers: decoding a file at reduced size, cropping to a circle, drawing a Drawable
 * into a bitmap, saving as JPEG or PNG into a folder that is created if missing, and decoding from
 * a content Uri. Each method stands alone. Failures are printed and returned as null or false
 * instead of thrown, except in toRoundBitmap, which expects a bitmap that is not null.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapDispose {

    /**
     * 按最大宽度缩小采样读取图片文件, 文件无法解码时返回 null
     */
    public static Bitmap getBitmapWithWidth(String path, int maxWidth) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // outWidth stays -1 when the file is missing or is not an image.
            if (options.outWidth <= 0) {
                return null;
            }
            int sample = 1;
            // The sample size is a power of two. Example: a 3000 px wide image with maxWidth 800
            // goes 1 -> 2 (1500) -> 4 (750), so it decodes about 750 px wide, at most maxWidth.
            while (options.outWidth / sample > maxWidth) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 裁剪为圆形图片(取中间的正方形)
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);
        // Example: a 400x300 bitmap gives size 300, left 50 and top 0, so the middle 300x300
        // square is used.
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Starts fully transparent, so the corners outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the image only where the circle was drawn, so the circle has to be drawn
        // first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size),
                new Rect(0, 0, size, size), paint);
        return output;
    }

    public static Bitmap getBitmap_from_Resouce(int resId, Context context) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * 把 Drawable 画到一张新的位图上; 返回的是副本, 调用者可以回收它
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A drawable without an intrinsic size, such as a plain color, reports -1; a minimum of 1
        // px keeps createBitmap from failing.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // 显示中的 Drawable 的边界由 ImageView 管理, 画完后还原
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return bitmap;
    }

    public static boolean saveBitmap_JPEG(String path, Bitmap bitmap, int quality) {
        return saveBitmap(path, bitmap, Bitmap.CompressFormat.JPEG, quality);
    }

    public static boolean saveBitmap_PNG(String path, Bitmap bitmap, int quality) {
        // PNG is lossless, so quality has no effect here.
        return saveBitmap(path, bitmap, Bitmap.CompressFormat.PNG, quality);
    }

    private static boolean saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing folders are created first so that FileOutputStream can open the file.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // try-with-resources closes the stream whether compress succeeds or throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 通过 ContentResolver 读取 Uri 对应的图片, 失败时返回 null
     */
    public static Bitmap decodeUriAsBitmap(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // decodeStream gives null when the content is not an image.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
