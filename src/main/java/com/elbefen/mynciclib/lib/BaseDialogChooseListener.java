/*
 * Declares the callback for an option chosen in a dialog's list or grid.
 */
package com.elbefen.mynciclib.lib;

import android.app.Dialog;
import android.view.View;

/**
 * BaseDialog 列表/宫格选项点击回调; position 为选项序号
 */
public interface BaseDialogChooseListener {
    void OnItemClick(Dialog dialog, View view, int position);
}
