/*
 * Builds a row of single-character EditTexts whose count is fixed at construction from box_count.
 * Each box's TextWatcher moves focus forward and calls checkComplete, and its key listener steps
 * back on delete. All of them read the shared boxes array, which the constructor fills before any
 * text can arrive. Only the constructor that takes an AttributeSet exists, so the view is created
 * by inflation or with attributes.
 */
package com.elbefen.mynciclib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elbefen.mynciclib.R;
import com.elbefen.mynciclib.helper.DataDispose;

/**
 * 短信验证码输入框: 一排每格一位的输入框, 格数由 XML 属性 box_count 指定(默认 4).
 * 输入一位后自动跳到下一格, 在空格上按删除键回到上一格; 所有格都填满时回调 Listener.onComplete.
 */
public class VerificationCodeInput extends LinearLayout {
    private static final int DEFAULT_BOX_COUNT = 4;
    /**
     * These sizes are in dp and are converted to pixels for each box with DataDispose.dip2px, so
     * they scale with screen density.
     */
    private static final int BOX_WIDTH_DP = 40;
    private static final int BOX_HEIGHT_DP = 48;
    private static final int BOX_MARGIN_DP = 5;

    public interface Listener {
        void onComplete(String code);
    }

    private final EditText[] boxes;
    private Listener listener;

    public VerificationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerificationCodeInput);
        int count = a.getInt(R.styleable.VerificationCodeInput_box_count, DEFAULT_BOX_COUNT);
        // The count is read before recycle, because a recycled TypedArray must not be read again.
        a.recycle();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        boxes = new EditText[count];
        for (int i = 0; i < count; i++) {
            boxes[i] = createBox(context, i);
            LayoutParams params = new LayoutParams(DataDispose.dip2px(context, BOX_WIDTH_DP), DataDispose.dip2px(context, BOX_HEIGHT_DP));
            int margin = DataDispose.dip2px(context, BOX_MARGIN_DP);
            params.setMargins(margin, 0, margin, 0);
            addView(boxes[i], params);
        }
    }

    private EditText createBox(Context context, final int index) {
        final EditText box = new EditText(context);
        box.setGravity(Gravity.CENTER);
        box.setSingleLine(true);
        box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        // LengthFilter(1) caps every box at one character, which is what makes one keystroke equal
        // one step forward.
        box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        box.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text comes from clearing, including setEmptyText and the delete handling
                // below; returning here keeps clearing from moving focus or reporting a code.
                if (s.length() == 0) {
                    return;
                }
                // The last box keeps focus, since it has no next box.
                if (index < boxes.length - 1) {
                    boxes[index + 1].requestFocus();
                }
                // Runs for every filled box, so the listener fires as soon as the final gap is
                // filled, in whatever order the boxes were filled, and fires again if a box is
                // retyped while all are full.
                checkComplete();
            }
        });
        box.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN counts, so one press steps back once rather than once each for
                // down and up. The current box must be empty; in a filled box the delete key
                // simply clears that box.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && box.getText().length() == 0 && index > 0) {
                    // Clearing the previous box triggers its watcher with empty text, which
                    // returns early, so focus is set only by the next line.
                    boxes[index - 1].setText("");
                    boxes[index - 1].requestFocus();
                    return true;
                }
                return false;
            }
        });
        return box;
    }

    /**
     * Builds the code from every box in order and stops at the first empty one; for example, boxes
     * 1, 2, 3, 4 give "1234", while 1, 2, empty, 4 gives no callback.
     */
    private void checkComplete() {
        StringBuilder code = new StringBuilder();
        for (EditText box : boxes) {
            if (box.getText().length() == 0) {
                return;
            }
            code.append(box.getText());
        }
        // Without a listener, a complete code is not reported anywhere.
        if (listener != null) {
            listener.onComplete(code.toString());
        }
    }

    public void setOnCompleteListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 清空所有格并让第一格获得焦点
     */
    public void setEmptyText() {
        for (EditText box : boxes) {
            box.setText("");
        }
        if (boxes.length > 0) {
            boxes[0].requestFocus();
        }
    }

    /**
     * 让第一个空格(都已填满时为最后一格)获得焦点并返回它
     */
    public View focus() {
        for (EditText box : boxes) {
            if (box.getText().length() == 0) {
                box.requestFocus();
                return box;
            }
        }
        // Reached only when every box holds a character.
        EditText last = boxes[boxes.length - 1];
        last.requestFocus();
        return last;
    }

    public void setInputType(int type) {
        for (EditText box : boxes) {
            box.setInputType(type);
        }
    }
}
