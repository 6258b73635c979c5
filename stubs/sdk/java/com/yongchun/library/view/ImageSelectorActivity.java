// Stand-in for the yongchun image-picker library: a plain Activity that lists the device's
// images in a grid; a tap returns RESULT_OK with that image's path as the only entry of the
// "outputList" extra. It always picks one image (no camera, preview or crop of its own).
package com.yongchun.library.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ImageSelectorActivity extends Activity {

    public static final int REQUEST_IMAGE = 66;
    public static final String REQUEST_OUTPUT = "outputList";

    private static final int THUMB_SIZE = 240;

    private final ArrayList<String> images = new ArrayList<String>();
    private GridView grid;

    /**
     * maxSelectNum is ignored: one tap returns one image, whereas the library lets up to that many
     * be chosen.
     */
    public static void start(Activity activity, int maxSelectNum) {
        activity.startActivityForResult(new Intent(activity, ImageSelectorActivity.class), REQUEST_IMAGE);
    }

    /**
     * mode, showCamera, enablePreview and enableCrop are dropped, so even with enableCrop the
     * caller gets the uncropped path, unlike the library.
     */
    public static void start(Activity activity, int maxSelectNum, int mode, boolean showCamera,
            boolean enablePreview, boolean enableCrop) {
        start(activity, maxSelectNum);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        TextView empty = new TextView(this);
        empty.setText("没有找到图片");
        empty.setGravity(Gravity.CENTER);
        grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setEmptyView(empty);
        root.addView(grid);
        root.addView(empty);
        setContentView(root);

        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(ImageSelectorActivity.this);
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, THUMB_SIZE));
                }
                view.setImageBitmap(decodeAtLeast(images.get(position), THUMB_SIZE));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> selected = new ArrayList<String>();
                selected.add(images.get(position));
                setResult(RESULT_OK, new Intent().putExtra(REQUEST_OUTPUT, selected));
                finish();
            }
        });

        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            loadImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        loadImages();
    }

    /** The device's images, newest first. */
    private void loadImages() {
        images.clear();
        try {
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    images.add(cursor.getString(0));
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
    }

    /** The image at path, halved while its shorter side stays at least minSide; null when unreadable. */
    static android.graphics.Bitmap decodeAtLeast(String path, int minSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= minSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
