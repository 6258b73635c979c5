/*
 * Lets a caller-supplied view be dragged between full size at the top and a half-size dock at the
 * bottom, or swiped sideways while docked to blank and hide it. The offsets layl and layt and the
 * static ratio are written by gestures, by showViewOnBottom and showViewOnUp, and by a background
 * VideoScrollTask, and onLayout turns them into the child's bounds. onInterceptTouchEvent picks a
 * direction past 80px, onTouchEvent moves the child, and a release hands off to the task, during
 * which isanimrun swallows touches. setMainLayout and settitleH must be called before showing,
 * opening or dragging, and the child must be a WebView for dismissing and closing.
 */
package com.elbefen.bjrs.videoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elbefen.bjrs.R;
import com.elbefen.mynciclib.helper.DataDispose;

public class YoutubeLayout extends FrameLayout {
	private static final String TAG = "YoutubeLayout";
	private static final int MIN_FLING_VELOCITY = 400;
	public View mainlayout;//主View
	private int screenHeight;
	private int screenWidth;
	private int mainlayoutH = 0;//主layout的高h;
	private int mainlayoutW = 0;//主layout的宽w;
	private int framelayoutH = 0;//framelayout的高;
	/**
	 * Static, so shared by every instance; 1 is full size and 0.5 is the docked size.
	 */
	public static volatile float ratio = 1;//当前位置相对原始大小的比列
	/**
	 * Set from outside through setLANDSCAPET; this class does not read the device orientation
	 * itself.
	 */
	public boolean isLANDSCAPET = false;
	private boolean isonTouch = false;;//是否正在触摸

	/**
	 * 用于手势操作的空间大小;margin
	 */
	float layl = 0 ;
	volatile float layt = 0 ;
	float layr = 0 ;
	float layb = 0 ;
	float downposX = 0;//坐标
	float downposY = 0;//坐标
	/**
	 * Y轴移动;X轴移动
	 */
	boolean ishslide = false;//垂直滑动
	boolean iswslide = false;//水平滑动

	private boolean isanimrun = false;//是否动画正在执行;通过Y值的动画
	private Context context;

	public YoutubeLayout(Context context) {
		super(context);
		init(context);
		this.context = context;
	}
	public YoutubeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		this.context = context;
	}
	public YoutubeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		this.context = context;
	}
	private void init(Context context){
		DisplayMetrics dm =  getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		mainlayoutW = screenWidth;
		// The child is 200dp tall in pixels before scaling, and it starts at full width and scale
		// 1.
		mainlayoutH = DataDispose.dip2px(context, 200);
		ratio = 1;
		layr = screenWidth;
		layb = mainlayoutH;

	}


	public void settitleH(int h){
		// The docked top is framelayoutH - mainlayoutH/2, e.g. 1200 - 300 = 900 with
		// framelayoutH=1200 and mainlayoutH=600.
		framelayoutH  = screenHeight - h;
	}
	public void setLANDSCAPET(boolean l){
		isLANDSCAPET = l;
	}
	public boolean getisonTouch(){
		return isonTouch;
	}
	public void setMainLayout(View v){

		// The child is added to fill this layout, but in portrait onLayout overrides its position
		// and size from the offsets.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		v.setLayoutParams(params);
		addView(v);
		mainlayout = v;
		mainlayout.setVisibility(VISIBLE);
	}
	public int getViewVisibility() {
		return mainlayout.getVisibility();
	}
	public void showViewOnBottom() {
		// Jumps to the dock without animation: with the figures above layt=900 and the child is
		// drawn half size, 540x300 in a 1080px-wide layout.
		layt = framelayoutH-mainlayoutH/2;
		ratio = 0.5f;
		requestLayout();
	}
	public void showViewOnUp() {
		// Jumps to full size and also undoes a sideways dismiss by restoring opacity and
		// visibility; layl is left unchanged.
		layt = 0;
		ratio = 1f;

		mainlayout.setAlpha(1);
		mainlayout.setVisibility(VISIBLE);
		requestLayout();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// In landscape the child sits at the origin at its measured size, and the offsets are
		// ignored.
		if(isLANDSCAPET){
			mainlayout.layout(0, 0, mainlayout.getMeasuredWidth(), mainlayout.getMeasuredHeight());
		}else{
			mainlayout.layout(
					(int)layl,
					(int)layt,
					(int)(layl+(r-l)*ratio),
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
		// While an animation runs, every event is intercepted.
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
				// Vertical wins past 80px if it beats the horizontal move; a horizontal swipe
				// needs ratio to be exactly 0.5, the docked value.
				if(moveY>80&&moveY>moveX){
					ishslide = true;//进入垂直滚动
				}else if(moveX>80&&ratio==0.5){
					iswslide = true;
				}
                break;
        }
		super.onInterceptTouchEvent(ev);
		if (ishslide || iswslide) {
			iscanintercept = true;
		}
        return iscanintercept;
    }
    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if(isanimrun)return true;
		if(isLANDSCAPET)return true;
        int action = event.getAction();
    	try{
    		if(!iswslide){
    			float eventX = event.getX();
    			float eventY = event.getY();
    		}
    		if(ishslide){
    			// The child's vertical centre follows the finger, clamped between the top and the
    			// dock; ratio then runs from 1 at layt=0 to 0.5 at the dock, e.g. layt=450 of 900
    			// gives 0.75.
    			layt = (int) (event.getY()-mainlayout.getHeight()/2);
    			if(layt<=0)layt = 0;
    			if(layt+mainlayoutH/2>framelayoutH)layt = framelayoutH-mainlayoutH/2;
    			ratio = 1-((layt/(framelayoutH-mainlayoutH/2))/2f);
    			requestLayout();
    		}
			if(iswslide){
				// The child's horizontal centre follows the finger, no further left than x=0, and
				// fades as the finger moves right: rawX=270 on a 1080px screen gives alpha 0.75.
				layl = event.getRawX()- mainlayout.getWidth()/2;
				if(layl<0)layl = 0;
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
					// A release more than 100px left or right of the down point blanks the WebView
					// and hides it, with the same exit animation both ways; a shorter swipe snaps
					// back to x=0 at full opacity.
					if(downposX- event.getRawX()>100){
						((WebView)mainlayout).loadUrl("about:blank");
						mainlayout.setVisibility(GONE);
						Animation an = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
						mainlayout.startAnimation(an);
					}else if(downposX- event.getRawX()<-100){
						((WebView)mainlayout).loadUrl("about:blank");
						mainlayout.setVisibility(GONE);
						Animation an = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
						mainlayout.startAnimation(an);
					}else{
						layl = 0;
						mainlayout.setAlpha(1);
						requestLayout();
					}

				}else
                if(ishslide){
                	Log.e("tag", "ratio="+ratio);
                	// The release sends the child toward the nearer end, full size at or above
                	// ratio 0.75 and the dock below it.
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
		// Flags were cleared above on up or cancel, so only move events of a slide return true.
		if(ishslide||iswslide){
			handled = true;
		}
        return handled;


    }

	public void moveBottomToUp() {
		// Opacity is always restored, but the upward animation runs only from the exact docked
		// ratio 0.5.
		mainlayout.setAlpha(1);
		if(ratio==0.5){
			new VideoScrollTask(true,false).execute();
		}

	}

	public void moveUpToBottom() {
		// Starts a downward animation from wherever layt currently is.
		mainlayout.setAlpha(1);
		new VideoScrollTask(false,false).execute();
	}

	/**
	 * 发送触摸状态广播
	 * @param bl
	 */
	private void sendOnTouchBoardCast(boolean bl) {
		Log.e("tag", "sendBoradCast touch="+bl);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.contentactivity");
		intent.putExtra("action", "ontouch");
		intent.putExtra("isontouch", bl);

		context.sendBroadcast(intent);
	}
	public void closeView() {
		// Animates down to the dock; on completion the task blanks the WebView and hides it.
		new VideoScrollTask(false,true).execute();

	}
	public void openVideo() {
		// Only a hidden child is reopened: it is reset to x=0, shown, placed at the dock, then
		// animated up to full size.
		if(mainlayout.getVisibility()!=VISIBLE){
			layl = 0;
			mainlayout.setVisibility(VISIBLE);
			this.showViewOnBottom();
			this.moveBottomToUp();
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
		 * Setting isanimrun here blocks touches from construction until onPostExecute clears it.
		 */
		public VideoScrollTask(boolean bottomTotop,boolean isclose) {
			this.bottomTotop = bottomTotop;
			// Pixels moved per 3ms step, e.g. 1200/50 = 24px.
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
					Log.e("ttest", "true layt="+layt+" ratio="+ratio+" framelayoutH="+framelayoutH+" screenHeight="+screenHeight+" mainlayoutH="+mainlayoutH);
					// layt is clamped to exactly 0 so the loop ends there; each other step
					// publishes progress so the UI thread relayouts.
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
					// The clamp makes layt equal the docked top, which the equality test below
					// needs to end the loop.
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
			isanimrun = false;
			// On close the WebView is blanked and made opaque before hiding, so showViewOnUp or
			// openVideo later shows an opaque child.
			if(isclose){
				WebView wb = (WebView)mainlayout;
				wb.loadUrl("about:blank");
				wb.setAlpha(1);
				mainlayout.setVisibility(GONE);
			}
			sendOnTouchBoardCast(false);
			requestLayout();

			super.onPostExecute(result);
		}
	}
 
}
