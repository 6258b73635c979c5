/*
 * A configurable modal dialog: the constructor picks a layout by style number, looks up its views,
 * and shows only the section that matches the function string. The sections are plain text, a
 * progress bar, progress text, a text input, a tappable list, an icon grid, or a caller-supplied
 * view. Callers fill the dialog through the setters before show(). Button taps go to a
 * BaseDialogListener along with the current input text, and list or grid taps go to a
 * BaseDialogChooseListener along with the item position. onStart and finish play the entry and
 * exit animations, and several setters check style_2 to change which views they reveal or hide.
 */
package com.elbefen.mynciclib.lib;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elbefen.mynciclib.R;
import com.elbefen.mynciclib.helper.DataDispose;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the sure and cancel buttons, so both buttons end up in
 * onClick.
 */
public class BaseDialog extends Dialog implements View.OnClickListener {
    /**
     * Always refers to this instance; the anonymous listeners pass it to the callbacks as the
     * dialog argument.
     */
    private Dialog dialog;
    /**
     * Style values for the first constructor; a value it does not match sets no content view, so
     * findViewId gets nulls and init throws on the first view it touches.
     */
    public static final int STYLE_COLOR_BLUE = 0;
    public static final int STYLE_COLOR_RED = 1;
    public static final int STYLE_COLOR_3BACFB = 2;
    public static final int STYLE_COLOR_11ABE9 = 3;
    public static final int STYLE_BOTTOM_WHITE = 4;
    public static final int STYLE_BOTTOM_TRAN_DARK = 5;
    public static final int STYLE_COLOR_RUNAPP = 21;
    public static final int STYLE_COLOR_BLUE_6995 = 22;
    public static final int STYLE_WHITE_COLOR_11ABE9 = 100;
    /**
     * Selects which section init reveals; both constructors overwrite the default, and a value
     * matching no case leaves every optional section hidden.
     */
    public String function = BaseDialog.DIALOG_BASE;
    /**
     * Stays 0, which is STYLE_COLOR_BLUE, in the constructor without a style argument, matching
     * the layout that constructor sets.
     */
    public int style_2 = 0;
    public TextView dialogtitle = null;
    public TextView content = null;
    public EditText intput_et = null;
    public Button dialogsure = null;
    public ImageView lineimg = null;
    public Button dialogcancel = null;
    public ProgressBar progressBar = null;
    public LinearLayout progresslayout = null;
    public LinearLayout buttonlayout = null;
    public TextView progresstextcontent = null;
    public LinearLayout dialogcontentlayout = null;
    public ImageView titleline = null;
    public LinearLayout layoutitem = null;
    public View dialog_mainview = null;
    public LinearLayout btn_cancel_lay = null;
    public LinearLayout btn_sure_lay = null;
    AnimationDrawable run_car_animation;

    public GridView share_grid_main = null;
    public LinearLayout share_grid_linear = null;
    /**
     * Labels shown by the grid, one per cell, held by reference from setgridviewadapter.
     */
    ArrayList<String> sharetype = new ArrayList<String>();
    LinearLayout dialog_voicesetting_layout;
    /**
     * Drawable resource ids, one per grid position; it must be at least as long as sharetype, or
     * getView throws for the extra positions.
     */
    ArrayList<Integer> list_item_value = new ArrayList<Integer>();
    /**
     * item_layout, textID and imgID are set by setgridviewadapter and read by
     * MyGridAdapter.getView to inflate cells and find their views.
     */
    int item_layout = 0;
    int textID = 0;
    int imgID = 0;
    /**
     * Shared by the grid and the list; whichever of setgridviewadapter or setChooseItem runs last
     * decides where taps from both go.
     */
    BaseDialogChooseListener dialogchooseListener;
    BaseDialogListener cdListener;
    LinearLayout dialog_choose_ll;
    ScrollView dialog_choose_sv;

    MyGridAdapter gridadapter;
    public Context context;
    /**
     * chooseItemTextSize is in sp and chooseItemHeight in dp; a height of 0 makes setChooseItem
     * use 50 dp rows.
     */
    public int chooseItemTextSize = 13;
    public int chooseItemHeight = 0;

    /**
     * Fields are assigned before setContentView and the three setup calls, because init reads
     * function, style_2 and cdListener.
     */
    public BaseDialog(Context context, String inittype, int style,
                      BaseDialogListener listener) {
        super(context, R.style.alert_dialog);
        this.context = context;
        dialog = this;
        // The translucent status bar flag is only applied on API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        function = inittype;
        style_2 = style;
        cdListener = listener;
        // STYLE_BOTTOM_WHITE and STYLE_BOTTOM_TRAN_DARK are the bottom sheets that slide in and out
        // in onStart and finish.
        if (style == STYLE_COLOR_BLUE) {
            setContentView(R.layout.dialog_layout_base);
        } else if (style == STYLE_COLOR_RED) {
            setContentView(R.layout.dialog_layout_d41112);
        } else if (style == STYLE_COLOR_3BACFB) {
            setContentView(R.layout.dialog_layout_027ed5);
        } else if (style == STYLE_COLOR_11ABE9) {
            setContentView(R.layout.dialog_layout_11abe9);
        } else if (style == STYLE_WHITE_COLOR_11ABE9) {
            setContentView(R.layout.dialog_layout_white_11abe9);
        } else if (style == STYLE_COLOR_RUNAPP) {
            setContentView(R.layout.dialog_layout_runapp);
        } else if (style == STYLE_COLOR_BLUE_6995) {
            setContentView(R.layout.dialog_layout_base_6995);
        } else if (style == STYLE_BOTTOM_WHITE) {
            setContentView(R.layout.dialog_layout_bottom_white);
        } else if (style == STYLE_BOTTOM_TRAN_DARK) {
            setContentView(R.layout.dialog_layout_bottom_tran_dark);
        }
        // findViewId must follow setContentView because it searches the layout just inflated, and
        // init and addListener need the views it finds.
        findViewId();
        init();
        addListener();
    }

    /**
     * Always uses the base layout, which corresponds to the default style_2 of 0.
     */
    public BaseDialog(Context context, String inittype, BaseDialogListener listener) {
        super(context, R.style.alert_dialog);
        this.context = context;
        dialog = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        function = inittype;
        cdListener = listener;
        setContentView(R.layout.dialog_layout_base);
        findViewId();
        init();
        addListener();
    }

    /**
     * Any id that is missing from the chosen layout gives null; among the views used later, only
     * titleline and lineimg are null-checked before use.
     */
    private void findViewId() {
        dialog_mainview = findViewById(R.id.dialog_mainview);
        btn_cancel_lay = (LinearLayout) findViewById(R.id.btn_cancel_lay);
        btn_sure_lay = (LinearLayout) findViewById(R.id.btn_sure_lay);
        layoutitem = (LinearLayout) findViewById(R.id.layoutitem);
        dialogtitle = (TextView) findViewById(R.id.dialogtitle);
        titleline = (ImageView) findViewById(R.id.titleline);
        content = (TextView) findViewById(R.id.dialogcontent);
        intput_et = (EditText) findViewById(R.id.intput_et);
        dialogsure = (Button) findViewById(R.id.dialogsure);
        lineimg = (ImageView) findViewById(R.id.lineimg);
        dialogcancel = (Button) findViewById(R.id.dialogcancel);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progresslayout = (LinearLayout) findViewById(R.id.progresslayout);
        buttonlayout = (LinearLayout) findViewById(R.id.buttonlayout);
        progresstextcontent = (TextView) findViewById(R.id.progresstextcontent);
        dialogcontentlayout = (LinearLayout) findViewById(R.id.dialogcontentlayout);
        dialog_choose_sv = (ScrollView) findViewById(R.id.dialog_choose_sv);
        dialog_choose_ll = (LinearLayout) findViewById(R.id.dialog_choose_ll);
        share_grid_main = (GridView) findViewById(R.id.share_gridview_main);
        share_grid_linear = (LinearLayout) findViewById(R.id.dialog_share_window);
    }

    /**
     * Hides every optional section first, then reveals only the one chosen by function, so exactly
     * one content area starts visible for a known function.
     */
    private void init() {
        progressBar.setVisibility(View.GONE);
        progresslayout.setVisibility(View.GONE);
        intput_et.setVisibility(View.GONE);
        // For the bottom white style, titleline keeps the visibility set in its layout.
        if (style_2 != STYLE_BOTTOM_WHITE) {
            if (null != titleline)
                titleline.setVisibility(View.GONE);
        }
        dialog_choose_sv.setVisibility(View.GONE);
        share_grid_linear.setVisibility(View.GONE);
        dialogcontentlayout.setVisibility(View.GONE);
        content.setVisibility(View.GONE);
        switch (function) {
            case BaseDialog.DIALOG_BASE:
                content.setVisibility(View.VISIBLE);
                buttonlayout.setVisibility(View.VISIBLE);
                break;
            case BaseDialog.DIALOG_PROGRESSBAR:
                progressBar.setVisibility(View.VISIBLE);
                buttonlayout.setVisibility(View.VISIBLE);
                break;
            case BaseDialog.DIALOG_PROGRESS:
                progresslayout.setVisibility(View.VISIBLE);
                break;
            case BaseDialog.DIALOG_INPUT:
                intput_et.setVisibility(View.VISIBLE);
                buttonlayout.setVisibility(View.VISIBLE);
                break;
            case BaseDialog.DIALOG_LIST_CHOOSE:
                // List mode hides the title and the buttons; setTitleText or setButtonText can
                // bring them back later.
                dialogtitle.setVisibility(View.GONE);
                if (null != titleline)
                    titleline.setVisibility(View.GONE);
                dialog_choose_sv.setVisibility(View.VISIBLE);
                dialog_choose_ll.setGravity(Gravity.CENTER);
                buttonlayout.setVisibility(View.GONE);
                break;
            case BaseDialog.DIALOG_CHOICE_MENU:
                share_grid_linear.setVisibility(View.VISIBLE);
                break;
            case BaseDialog.DIALOG_SELF_DEFINE:
                dialogcontentlayout.setVisibility(View.VISIBLE);
                buttonlayout.setVisibility(View.VISIBLE);
                break;
        }
        // Without a listener the buttons have nothing to report to
        if (null == cdListener) {
            buttonlayout.setVisibility(View.GONE);
        }
        // WRAP_CONTENT applied here is later replaced by show(), which sets the window to
        // MATCH_PARENT just before showing.
        ViewGroup.LayoutParams params = getWindow().getAttributes();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The content root captured here is the view that onStart animates with mModalInAnim for
        // the non-bottom styles.
        mDialogView = getWindow().getDecorView().findViewById(
                android.R.id.content);
        getWindow().setAttributes((WindowManager.LayoutParams) params);
        mModalInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(
                getContext(), R.anim.modal_in);
    }

    /**
     * With true, a touch on dialog_mainview calls finish; false installs nothing, so an earlier
     * touch listener stays in place.
     */
    public void setCanceledOnTouchOutside(boolean iscancel) {
        super.setCanceledOnTouchOutside(iscancel);
        if (null != dialog_mainview) {
            if (iscancel) {
                dialog_mainview.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        try {
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning false leaves the touch unconsumed; onTouch runs for every
                        // event of a gesture, so a single tap can call finish more than once.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * CENTER_VERTICAL drops horizontal centering, so the title starts at the 30 dp left padding
     * with 15 dp on top; the title line is shown except in list mode.
     */
    public void setTitleLeft() {
        dialogtitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogtitle.setPadding(DataDispose.dip2px(context, 30), DataDispose.dip2px(context, 15), 0, 0);
        if (DIALOG_LIST_CHOOSE.equals(function)) {
            if (null != titleline)
                titleline.setVisibility(View.GONE);
        } else {
            if (null != titleline)
                titleline.setVisibility(View.VISIBLE);
        }
    }

    public void showTitleLine(boolean isShow) {
        if (isShow) {
            if (null != titleline)
                titleline.setVisibility(View.VISIBLE);
        } else {
            if (null != titleline)
                titleline.setVisibility(View.GONE);
        }
    }

    /**
     * Both buttons use the dialog itself as listener, so onClick receives either one and tells
     * them apart by the view.
     */
    public void addListener() {
        dialogsure.setOnClickListener(this);
        dialogcancel.setOnClickListener(this);
    }

    /**
     * inititem is a layout resource, and imgdID and textdID are view ids inside it; the grid is
     * revealed whatever the function, and both lists are kept by reference, not copied.
     */
    public void setgridviewadapter(ArrayList<String> list_string, ArrayList<Integer> list_value, int inititem, int imgdID, int textdID, BaseDialogChooseListener dlistener) {
        share_grid_linear.setVisibility(View.VISIBLE);
        imgID = imgdID;
        textID = textdID;
        item_layout = inititem;
        list_item_value = list_value;
        sharetype = list_string;
        gridadapter = new MyGridAdapter(context, sharetype);
        share_grid_main.setAdapter(gridadapter);
        dialogchooseListener = dlistener;
        share_grid_main
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        try {
                            // Passes the dialog, the tapped cell and its position; an exception
                            // from the listener, or a null listener, is caught and printed.
                            dialogchooseListener.OnItemClick(dialog, view, position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Call before setChooseItem, since rows read these values only while they are being built.
     */
    public void setChoostItemTextSize(int value, int heightvalue) {
        chooseItemTextSize = value;
        chooseItemHeight = heightvalue;
    }

    /**
     * Appends one row per string to dialog_choose_ll without clearing it, so a second call adds
     * rows after the existing ones.
     */
    public void setChooseItem(String[] itemstring, int choose,
                              BaseDialogChooseListener dlistener) {
        dialogchooseListener = dlistener;
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The tag is the row index k, so the callback gets an index into itemstring
                    // that ignores the separator views.
                    Integer itemtag = (Integer) v.getTag();
                    dialogchooseListener.OnItemClick(dialog, v, itemtag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        for (int k = 0; k < itemstring.length; k++) {
            TextView textview = new TextView(context);
            textview.setTextColor(Color.parseColor("#575757"));
            textview.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

            if (chooseItemHeight == 0) {
                textview.setHeight(DataDispose.dip2px(context, 50));
            } else {
                textview.setHeight(DataDispose.dip2px(context, chooseItemHeight));
            }
            // With three items the rows get top, plain and below backgrounds; a single item gets
            // the top one, because k == 0 is tested first.
            if (k == 0) {
                textview.setBackgroundResource(R.drawable.dialog_listitem_top);
            } else if (k == itemstring.length - 1) {
                textview.setBackgroundResource(R.drawable.dialog_listitem_below);
            } else {
                textview.setBackgroundResource(R.drawable.dialog_listitem);
            }
            textview.setGravity(Gravity.CENTER);
            // Unlike setAllTextSize, the unit is stated explicitly here as sp.
            textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, chooseItemTextSize);
            textview.setText(itemstring[k]);
            textview.setTag(k);
            textview.setOnClickListener(listener);
            dialog_choose_ll.addView(textview);
            // Separator line between items
            if (k < itemstring.length - 1) {
                View separator = new View(context);
                separator.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
                separator.setBackgroundColor(Color.parseColor("#c8c8c8"));
                dialog_choose_ll.addView(separator);
            }
        }
    }

    /**
     * Extra behavior exists only for STYLE_BOTTOM_WHITE: true makes a click on dialog_mainview run
     * the slide-out finish, and false removes that listener.
     */
    public void setCancelable(boolean iscancel) {
        super.setCancelable(iscancel);
        if (STYLE_BOTTOM_WHITE == style_2) {
            if (iscancel) {
                findViewById(R.id.dialog_mainview).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {

                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                findViewById(R.id.dialog_mainview).setOnClickListener(null);
            }
        }
    }

    /**
     * Makes layoutitem fill its parent with a transparent background, so only its children are
     * drawn.
     */
    public void setNoBackground() {
        ViewGroup.LayoutParams params = layoutitem.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutitem.setLayoutParams(params);
        layoutitem.setBackgroundResource(R.color.color_transparent);
    }

    public void setNoTitle() {
        dialogtitle.setVisibility(View.GONE);
    }

    public void setTitleText(String title) {
        // For the bottom white style, setting a title also reveals the button row, even if init
        // hid it for lack of a listener.
        if (style_2 == STYLE_BOTTOM_WHITE) {
            buttonlayout.setVisibility(View.VISIBLE);
        }
        dialogtitle.setVisibility(View.VISIBLE);
        dialogtitle.setText(title);
    }

    public void setEditTextHint(String hint) {
        intput_et.setHint(hint);
    }

    public void setProgressText(String content) {
        progresstextcontent.setText(content);
    }

    /**
     * Reveals the content text whatever the function, so it can be added on top of another
     * section.
     */
    public void setContentText(String content) {
        this.content.setVisibility(View.VISIBLE);
        this.content.setText(content);
    }

    public void setIntpuEditText(String content) {
        intput_et.setText(content);
    }

    /**
     * Views go into dialogcontentlayout, which init only makes visible for DIALOG_SELF_DEFINE.
     */
    public void setSelfDefineView(View view) {
        dialogcontentlayout.addView(view);
    }

    /**
     * The one-argument setTextSize interprets size as sp on all four views.
     */
    public void setAllTextSize(int size) {
        dialogtitle.setTextSize(size);
        content.setTextSize(size);
        dialogsure.setTextSize(size);
        dialogcancel.setTextSize(size);
    }

    /**
     * A null or empty label hides that button, its wrapper and lineimg; for example, ("OK", "")
     * leaves only the sure button showing.
     */
    public void setButtonText(String ok, String cancel) {
        // The bottom styles reveal the button row here, even if init hid it because there was no
        // listener.
        if ((style_2 == STYLE_BOTTOM_WHITE) || (style_2 == STYLE_BOTTOM_TRAN_DARK)) {
            buttonlayout.setVisibility(View.VISIBLE);
        }
        if ((null == ok) || (ok.isEmpty())) {
            if (null != lineimg)
                lineimg.setVisibility(View.GONE);
            // The bottom white style uses INVISIBLE, so the hidden button keeps its space and the
            // other one does not move.
            if (style_2 == STYLE_BOTTOM_WHITE)
                dialogsure.setVisibility(View.INVISIBLE);
            else
                dialogsure.setVisibility(View.GONE);
            btn_sure_lay.setVisibility(View.GONE);
            // Of the style constants, only STYLE_WHITE_COLOR_11ABE9 falls in 100 to 199; for it,
            // the remaining button gets the dialog_white_btn background.
            if (style_2 >= 100 && style_2 < 200)
                dialogcancel.setBackgroundResource(R.drawable.dialog_white_btn);
        } else {
            btn_sure_lay.setVisibility(View.VISIBLE);
            dialogsure.setVisibility(View.VISIBLE);
            dialogsure.setText(ok);
        }
        if ((null == cancel) || (cancel.isEmpty())) {
            btn_cancel_lay.setVisibility(View.GONE);
            if (null != lineimg)
                lineimg.setVisibility(View.GONE);
            if (style_2 == STYLE_BOTTOM_WHITE)
                dialogcancel.setVisibility(View.INVISIBLE);
            else
                dialogcancel.setVisibility(View.GONE);
            if (style_2 >= 100 && style_2 < 200)
                dialogsure.setBackgroundResource(R.drawable.dialog_white_btn);
        } else {
            btn_cancel_lay.setVisibility(View.VISIBLE);
            dialogcancel.setVisibility(View.VISIBLE);
            dialogcancel.setText(cancel);
        }
    }

    /**
     * Takes a View visibility constant such as View.GONE and applies it as given.
     */
    public void setButtonLayoutVisibility(int value) {
        buttonlayout.setVisibility(value);
    }

    public void show() {
        // The window fills the screen before showing, which overrides the WRAP_CONTENT set in
        // init.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        super.show();
    }

    public void setProgressValue(int value) {
        progressBar.setProgress(value);
    }

    /**
     * Bottom styles slide layoutitem down by its current height over 300 ms and dismiss when the
     * slide ends; other styles dismiss at once, and any setup exception also falls back to
     * dismiss.
     */
    public void finish() {
        try {
            // Bottom styles slide the content down before dismissing
            if ((STYLE_BOTTOM_WHITE == style_2) || (STYLE_BOTTOM_TRAN_DARK == style_2)) {
                // Uses the laid-out height; an item 400 px tall moves from 0 to 400 px down before
                // dismissal.
                rheight = layoutitem.getHeight();
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, rheight);
                valueAnimator.setTarget(layoutitem);
                valueAnimator.setDuration(300).start();
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        layoutitem.setTranslationY((float) animation.getAnimatedValue());
                    }

                });
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            } else {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Set in init to the window's content view and used as the target of the modal-in animation.
     */
    public View mDialogView;

    public AnimationSet mModalInAnim;
    /**
     * Shared by onStart and finish; it holds the height that was last measured or read.
     */
    int rheight = 0;

    @Override
    protected void onStart() {
        // Bottom styles slide the content up; others use the modal-in animation
        if ((STYLE_BOTTOM_WHITE == style_2) || (STYLE_BOTTOM_TRAN_DARK == style_2)) {
            // Both specs are UNSPECIFIED, so measure reports the natural height before layout; the
            // item starts that far down and slides to 0 over 300 ms.
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            layoutitem.measure(w, h);
            rheight = layoutitem.getMeasuredHeight();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(rheight, 0);
            valueAnimator.setTarget(layoutitem);
            valueAnimator.setDuration(300).start();
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutitem.setTranslationY((float) animation.getAnimatedValue());
                }

            });
        } else {
            // mModalInAnim was loaded from R.anim.modal_in in init.
            mDialogView.startAnimation(mModalInAnim);
        }
        super.onStart();
    }

    /**
     * Dismisses the dialog whenever it stops; exceptions from dismiss are caught and printed.
     */
    @Override
    public void onStop() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both buttons arrive here; the listener gets the tapped view and the input text, which is
     * still read when the input box is hidden.
     */
    @Override
    public void onClick(View v) {
        if (null != cdListener) {
            cdListener.OnClick(dialog, v, intput_et.getText().toString());
        }
    }

    /**
     * Function values matched in the init switch; a String switch compares by equals, so equal
     * strings built elsewhere also match.
     */
    public static final String DIALOG_BASE = "base";
    public static final String DIALOG_PROGRESSBAR = "progressbar";
    public static final String DIALOG_PROGRESS = "progress";
    public static final String DIALOG_INPUT = "input";
    public static final String DIALOG_LIST_CHOOSE = "list_choose";
    public static final String DIALOG_CHOICE_MENU = "choice_menut";
    public static final String DIALOG_SELF_DEFINE = "self_define";

    /**
     * Holds only the labels itself; the cell layout, view ids and drawable ids are read from the
     * enclosing dialog's fields.
     */
    public class MyGridAdapter extends BaseAdapter {
        private Context context;
        ArrayList<String> sharetype;
        LayoutInflater inflater = getLayoutInflater();

        public MyGridAdapter(Context context, ArrayList<String> sharetype) {
            this.context = context;
            this.sharetype = sharetype;
        }

        @Override
        public int getCount() {
            return sharetype.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the label.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * View holder cached in each cell's tag, so a recycled cell skips the findViewById
         * lookups.
         */
        class additem {
            TextView share_item_tv;
            ImageView share_item_img;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            additem item = null;
            // A new cell is inflated from item_layout with no parent; a recycled cell reuses the
            // holder stored in its tag.
            if (convertView == null) {
                item = new additem();
                convertView = LayoutInflater.from(context).inflate(item_layout, null);
                item.share_item_tv = (TextView) convertView
                        .findViewById(textID);
                item.share_item_img = (ImageView) convertView
                        .findViewById(imgID);
                convertView.setTag(item);
            } else {
                item = (additem) convertView.getTag();
            }
            item.share_item_tv.setText(sharetype.get(position));
            // The icon is set as a background from list_item_value at the same position as the
            // label.
            item.share_item_img.setBackgroundResource(list_item_value
                    .get(position));
            return convertView;
        }
    }
}
