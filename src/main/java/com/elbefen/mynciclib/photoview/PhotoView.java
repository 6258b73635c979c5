/*
 * Adds only the two standard constructors to ImageView, so it can be created in code or inflated
 * from XML and behaves as a plain ImageView.
 */
package com.elbefen.mynciclib.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片预览页中显示大图的 ImageView
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
