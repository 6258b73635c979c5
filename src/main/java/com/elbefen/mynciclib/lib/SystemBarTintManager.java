/*
 * Colours the status bar of an Activity. From Lollipop on, it sets the window's own status bar
 * colour and adjusts the DecorView's system UI flags. On KitKat it makes the bar translucent,
 * places one tagged colour view under it inside the DecorView, and pads the content so it clears
 * the bar. Below KitKat it does nothing. A colour whose alpha is 0 lets the content run under the
 * bar in both branches.
 */
package com.elbefen.mynciclib.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 状态栏着色. 只操作窗口和 DecorView, 所以在 setContentView 之前或之后调用都可以.
 * 颜色完全透明时内容布局延伸到状态栏下面.
 */
public class SystemBarTintManager {
    /**
     * Lets repeated calls find and recolour the one tint view instead of adding another on each
     * call.
     */
    private static final String TINT_VIEW_TAG = "SystemBarTintManager.tint";

    /**
     * @param color         状态栏颜色(ARGB)
     * @param darkStatusText true 时状态栏使用深色图标和文字(Android 6.0 及以上)
     */
    public static void setSystemTitleColor(Activity activity, int color, boolean darkStatusText) {
        Window window = activity.getWindow();
        // Only alpha exactly 0 counts as transparent: 0x00000000 qualifies, while 0x80FF0000, with
        // alpha 128, still keeps the content below the bar.
        boolean transparent = Color.alpha(color) == 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A leftover translucent flag would override setStatusBarColor, and the bar background
            // is drawn only when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            View decor = window.getDecorView();
            // Starts from the current flags so that bits set elsewhere survive; only the layout
            // bits and the light-bar bit are changed.
            int flags = decor.getSystemUiVisibility();
            if (transparent) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            } else {
                flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (darkStatusText) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    // Clearing the bit brings back light icons when a later call asks for them.
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
            }
            decor.setSystemUiVisibility(flags);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 4.4: 半透明状态栏, 在其下方放一块着色 View, 非透明色时内容向下让出状态栏高度
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decor = (ViewGroup) window.getDecorView();
            int barHeight = getStatusBarHeight(activity);
            View tint = decor.findViewWithTag(TINT_VIEW_TAG);
            if (tint == null) {
                tint = new View(activity);
                tint.setTag(TINT_VIEW_TAG);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, barHeight, Gravity.TOP);
                decor.addView(tint, params);
            }
            tint.setBackgroundColor(color);
            View content = decor.findViewById(android.R.id.content);
            if (content != null) {
                // The padding is reset on every call, so switching from a solid colour to a
                // transparent one removes it again.
                content.setPadding(0, transparent ? 0 : barHeight, 0, 0);
            }
        }
    }

    /**
     * 同 setSystemTitleColor, 颜色为颜色资源 id
     */
    public static void setSystemTitleColorResource(Activity activity, int colorResId, boolean darkStatusText) {
        setSystemTitleColor(activity, activity.getResources().getColor(colorResId), darkStatusText);
    }

    private static int getStatusBarHeight(Activity activity) {
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the platform's status_bar_height dimen; when it is absent the result is 0,
        // which gives a zero-height tint view and no padding.
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }
}
