/*
 * Declares the callback for a dialog button tap, passing the dialog, the tapped view and the
 * entered text.
 */
package com.elbefen.mynciclib.lib;

import android.app.Dialog;
import android.view.View;

/**
 * BaseDialog 按钮点击回调; view 为被点击的按钮(R.id.dialogsure / R.id.dialogcancel), inputText 为输入框内容
 */
public interface BaseDialogListener {
    void OnClick(Dialog dialog, View view, String inputText);
}
