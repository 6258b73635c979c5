// Stand-in for the yongchun image-picker library's crop screen: cuts the centre square out of
// the image at the "path" extra, saves it as a JPEG in the app's cache folder and returns
// RESULT_OK with its path in the "outputPath" extra (RESULT_CANCELED if the image cannot be read).
package com.yongchun.library.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCropActivity extends Activity {

    public static final int REQUEST_CROP = 69;
    public static final String OUTPUT_PATH = "outputPath";

    private static final int MAX_SIZE = 800;

    public static void startCrop(Activity activity, String path) {
        Intent intent = new Intent(activity, ImageCropActivity.class);
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No crop frame is shown and the result is set at once, whereas the library lets the user
        // place the crop.
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");

        Bitmap source = ImageSelectorActivity.decodeAtLeast(path, MAX_SIZE);
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        File out = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream stream = new FileOutputStream(out);
            try {
                square.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            } finally {
                stream.close();
            }
            setResult(RESULT_OK, new Intent().putExtra(OUTPUT_PATH, out.getPath()));
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
