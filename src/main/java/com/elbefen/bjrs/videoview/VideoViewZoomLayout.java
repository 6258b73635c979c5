/*
 * Hosts one child view (R.id.videolayout) that the user can drag down to shrink toward a half-size
 * dock, drag back up to full size, or swipe sideways while docked to stop the video and hide it.
 * Gestures write the child's offsets layl and layt and the static scale ratio, and onLayout turns
 * those three values into the child's bounds. onInterceptTouchEvent picks a direction from the
 * down point and onTouchEvent moves the child. On release a VideoScrollTask steps layt on a
 * background thread to the top or the dock while isanimrun swallows touches. settitleH must run
 * before any drag, and setActivity before playVideo or a sideways dismiss.
 */
package com.elbefen.bjrs.videoview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.elbefen.bjrs.R;
import com.elbefen.mynciclib.helper.DataDispose;

public class VideoViewZoomLayout extends FrameLayout {
    private final String TAG = "YoutubeLayout";
    public   View mainlayout;//主View
    private int screenHeight;
    private int screenWidth;
    private int mainlayoutH = 0;//主layout的高h;
    private int mainlayoutW = 0;//主layout的宽w;
    public int framelayoutH = 0;//framelayout的高;
    /**
     * Static, so every instance of this class shares one scale; 1 is full size and 0.5 is the
     * docked size, the only value at which a sideways swipe can start.
     */
    public static volatile float ratio = 1;//当前位置相对原始大小的比列
    private boolean isonTouch = false;;//是否正在触摸
    Configuration mConfiguration = null;//获取屏幕方向
    public VideoViewController videoController = null;//视频控制类

    /**
     * 用于手势操作的空间大小;margin
     */
    float layl = 0 ;
    /**
     * Top offset of the child; volatile because VideoScrollTask writes it on a background thread
     * while onLayout reads it on the UI thread.
     */
    volatile float layt = 0 ;
    float layr = 0 ;
    float layb = 0 ;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, the origin for both the 80px direction test
     * and the 100px dismiss test.
     */
    float downposX = 0;//坐标
    float downposY = 0;//坐标
    /**
     * Y轴移动;X轴移动
     */
    boolean ishslide = false;//垂直滑动
    /**
     * Both slide flags are cleared on ACTION_UP or ACTION_CANCEL in each of the two touch methods.
     */
    boolean iswslide = false;//水平滑动

    /**
     * Set in the VideoScrollTask constructor and cleared in its onPostExecute; while set, both
     * touch methods return true, so the animation cannot be dragged.
     */
    private boolean isanimrun = false;//是否动画正在执行;通过Y值的动画
    private Context context;

    public VideoViewZoomLayout(Context context) {
        super(context);
        init(context);
        this.context = context;
    }
    public VideoViewZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        this.context = context;
    }
    public VideoViewZoomLayout(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        this.context = context;
    }
    /**
     * The child starts at full screen width, scale 1 and a fixed 600dp height in pixels; because
     * ratio is static, creating any instance resets the scale for all of them.
     */
    private void init(Context context){
        DisplayMetrics dm =  getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        mainlayoutW = screenWidth;
        mainlayoutH = DataDispose.dip2px(context, 600);
        ratio = 1;
        layr = screenWidth;
        layb = mainlayoutH;

        // Orientation is read from this object in onLayout and onTouchEvent.
        mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
    }


    /**
     * The space the child may travel in; the docked top is framelayoutH - mainlayoutH/2, e.g. 1800
     * - 900 = 900 with framelayoutH=1800 and mainlayoutH=1800.
     */
    public void settitleH(int h){
        framelayoutH  = screenHeight - h;
    }
    public boolean getisonTouch(){
        return isonTouch;
    }

    @Override
    protected void onFinishInflate() {
        // mainlayout is assigned only here, so the layout must be inflated from XML with a child
        // of this id before any other method touches the child.
        mainlayout = findViewById(R.id.videolayout);
        mainlayout.setVisibility(VISIBLE);
    }

    public void setActivity(Activity activity){
        // The controller is created only here, and playVideo and the sideways dismiss both
        // dereference videoController, so this call must come first.
        videoController = new VideoViewController(activity,(VideoViewZoomLayout)findViewById(R.id.videozoomlayout));
    }
    public int getViewVisibility() {
        return mainlayout.getVisibility();
    }
    public void showViewOnBottom() {

    }
    public void showViewOnUp() {

    }
    public void playVideo(String url){
        videoController.loadVideoUrl(url);
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The controller's handlers re-post themselves; they end with the view.
        if (videoController != null) {
            videoController.onDestroy();
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // In landscape the child fills this layout and the offsets and ratio are ignored.
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            mainlayout.layout(0, 0, r - l, b - t);
        } else {//竖屏

            // The child's top-left corner follows layl/layt, and both sides scale by ratio. With a
            // width of 1080, mainlayoutH=1800 and ratio=0.5, the child is 540 wide and 900 tall.
            mainlayout.layout(
                    (int)layl,
                    (int)layt,
                    (int)(layl+ (r - l)*ratio),
                    (int) (layt +mainlayoutH*ratio));

        }

    }
    /**
     * 是否拦截该view的touch事件
     * @param ev
     * @return  true是拦截,否则将此事件分发下去
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean iscanintercept = false;
        // During a scroll animation every event is intercepted, so the children never see touches.
        if(isanimrun){
            return true;
        }
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 记录按下时的触摸点坐标
                isonTouch = true;
                downposX = ev.getRawX();
                downposY = ev.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL://被上一级View拦截时执行
            case MotionEvent.ACTION_UP:
                isonTouch = false;
                ishslide = false;
                iswslide = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveY = Math.abs(downposY - ev.getRawY());//Y轴移动
                float moveX = Math.abs(downposX - ev.getRawX());//X轴移动
                // A direction is chosen once movement passes 80px: vertical when it also beats the
                // horizontal move, e.g. down at y=300 and now at y=400 with x moved 30 gives
                // moveY=100, so vertical; horizontal only when docked at exactly ratio 0.5.
                if(moveY>80&&moveY>moveX){
                    ishslide = true;//进入垂直滚动
                }else if(moveX>80&&ratio==0.5){
                    iswslide = true;
                }
                break;
        }
        super.onInterceptTouchEvent(ev);
        // Once a slide flag is set, the rest of the gesture goes to this layout's onTouchEvent
        // instead of the children.
        if (ishslide || iswslide) {
            iscanintercept = true;
        }
        return iscanintercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if(isanimrun)return true;
        // In landscape the event is consumed without moving the child.
        if(mConfiguration.orientation==Configuration.ORIENTATION_LANDSCAPE)return true;
        int action = event.getAction();
        try{
            if(!iswslide){
                float eventX = event.getX();
                float eventY = event.getY();
            }
            if(ishslide){
                // The child's vertical centre follows the finger, and layt is then clamped to the
                // range 0 to framelayoutH - mainlayoutH/2.
                layt = (int) (event.getY()-mainlayout.getHeight()/2);
                if(layt<=0)layt = 0;
                if(layt+mainlayoutH/2>framelayoutH)layt = framelayoutH-mainlayoutH/2;
                // Ratio falls linearly from 1 at the top to 0.5 at the dock: with a range of 900,
                // layt=450 gives 1 - (450/900)/2 = 0.75.
                ratio = 1-((layt/(framelayoutH-mainlayoutH/2))/2f);
                requestLayout();
            }
            if(iswslide){
                // The child's horizontal centre follows the finger but never goes left of x=0, and
                // it fades with the finger's screen position: rawX=540 on a 1080px screen gives
                // alpha 0.5.
                layl = event.getRawX()- mainlayout.getWidth()/2;
                if(layl<0)layl = 0;
                Log.e("ttest", "layl="+layl);
                float per =  event.getRawX()/screenWidth;
                mainlayout.setAlpha(1-per);
                requestLayout();

            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        switch (action) {
            case MotionEvent.ACTION_CANCEL://被上一级View拦截时执行
            case MotionEvent.ACTION_UP:

                if(iswslide){
                    // A release more than 100px left or right of the down point stops and hides
                    // the video. A shorter swipe snaps back to x=0 at full opacity.
                    if(downposX- event.getRawX()>100){
                        videoController.videoView.stopPlayback();
                        mainlayout.setVisibility(GONE);
                        Animation an = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
                        mainlayout.startAnimation(an);
                    }else if(downposX- event.getRawX()<-100){
                        videoController.videoView.stopPlayback();
                        mainlayout.setVisibility(GONE);
                        Animation an = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
                        mainlayout.startAnimation(an);
                    }else{
                        layl = 0;
                        mainlayout.setAlpha(1);
                        requestLayout();
                    }

                }else
                if(ishslide){
                    Log.e("tag", "ratio="+ratio);
                    // Since 0.75 is the midpoint of the range, the child finishes its move toward
                    // the nearer end: at or above it the task runs up to full size, below it down
                    // to the dock.
                    if(ratio>=0.75){
                        new VideoScrollTask(true,false).execute();

                    }else{
                        new VideoScrollTask(false,false).execute();
                    }
                }
                ishslide = false;
                iswslide = false;
                isonTouch = false;
                break;
            case MotionEvent.ACTION_MOVE:

                break;
        }
        super.onTouchEvent(event);
        // On up or cancel the flags were cleared above, so the last event of a gesture returns
        // false; move events during a slide return true.
        if(ishslide||iswslide){
            handled = true;
        }
        return handled;


    }

    public void moveBottomToUp() {


    }

    public void moveUpToBottom() {

    }

    /**
     * 发送触摸状态广播
     * @param bl
     */
    private void sendOnTouchBoardCast(boolean bl) {
        // Puts "ontouch" under "action" and the flag under "isontouch"; its only caller is
        // onPostExecute, which passes false once an animation ends.
        Log.e("tag", "sendBoradCast touch="+bl);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.contentactivity");
        intent.putExtra("action", "ontouch");
        intent.putExtra("isontouch", bl);

        context.sendBroadcast(intent);
    }
    public void closeView() {
        // Animates the child down to the dock; the task's isclose flag hides it when the animation
        // finishes.
        new VideoScrollTask(false,true).execute();

    }
    public void openVideo() {
        // Only a hidden child has its horizontal offset reset to x=0; visibility is not changed
        // here.
        if(mainlayout.getVisibility()!=VISIBLE){
            layl = 0;
        }
    }
    /**
     * Class AsyncTask 用于上下滚动缩放视频
     */
    class VideoScrollTask extends AsyncTask<Integer, Integer, Integer> {
        private boolean bottomTotop = false;
        int perdistence = 0;
        boolean isclose = false;
        /**
         * isanimrun is set at construction, before execute, so touches are swallowed from the
         * moment the task is created.
         */
        public VideoScrollTask(boolean bottomTotop,boolean isclose) {
            this.bottomTotop = bottomTotop;
            // Step size per iteration, e.g. 1800/50 = 36px, with a 3ms sleep before each step.
            perdistence = framelayoutH/50;
            isanimrun = true;
            this.isclose = isclose;
        }
        @Override
        protected Integer doInBackground(Integer... params) {

            if(bottomTotop){
                while(true){
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Clamping lands layt exactly on 0, which ends the loop; every other step
                    // publishes progress so onProgressUpdate relayouts on the UI thread.
                    layt = (int) (layt - perdistence);
                    if(layt<=0)
                        layt = 0;

                    ratio = 1-((layt/(framelayoutH-mainlayoutH/2))/2f);
                    if(layt==0)break;
                    publishProgress();
                }
            }else{
                while(true){
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.e("ttest", "false layt="+layt+" ratio="+ratio+" framelayoutH="+framelayoutH+" screenHeight="+screenHeight+" mainlayoutH="+mainlayoutH);
                    layt = (int) (layt + perdistence);
                    // Clamping to the docked top lets the equality test below end the loop exactly
                    // at the dock.
                    if(layt+mainlayoutH/2>framelayoutH)
                        layt = framelayoutH-mainlayoutH/2;

                    ratio = 1-((layt/(framelayoutH-mainlayoutH/2))/2f);
                    if(layt==framelayoutH-mainlayoutH/2)break;
                    publishProgress();
                }
            }
            return 0;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            requestLayout();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread after the loop: re-enables touch, hides the child when
            // closing, broadcasts that touch has ended and lays out the final position.
            isanimrun = false;
            if(isclose)mainlayout.setVisibility(GONE);
            sendOnTouchBoardCast(false);
            requestLayout();

            super.onPostExecute(result);
        }
    }
}
