/*
 * Drives an Android VideoView embedded in a zoomable layout, wiring its buttons, seek bar, loading
 * indicators and orientation changes to playback. User taps and MediaPlayer callbacks change view
 * visibility and post delayed messages to a main-thread Handler, which runs a 500 ms progress
 * loop, resizes the video for landscape or portrait, and hides or shows the control bar. A second
 * Handler ticks every second to turn received-byte counts into a speed label. The host must call
 * loadVideoUrl before the first play, since the URL is only read on first play and on error, and
 * must call onPause, onResume, onConfigurationChanged, onWindowFocusChanged and onDestroy.
 */
package com.elbefen.bjrs.videoview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.bjrs.R;
import com.elbefen.mynciclib.helper.CheckDispose;

public class VideoViewController {

    /**
     * Activity whose requested orientation, resources and window are read and changed; it is also
     * passed to the network check and to the toasts.
     */
    Activity context;

    public VideoViewZoomLayout mContentView;
    android.widget.VideoView videoView;
    private ProgressBar progressBar;
    private ImageButton playbtn;
    private ImageButton reloadbigbtn;
    private ImageButton fullscreen;
    private ImageButton playbigbtn;
    private RelativeLayout videolayout;
    private RelativeLayout myvideocontrol;
    private SeekBar seekbar;
    private TextView play_time;
    private TextView play_duration;
    private TextView hhgnews_network_speed;
    /**
     * Playback position in milliseconds, saved by onPause.
     */
    private int playedTime;
    /**
     * Message codes for handler: 101 drives the progress loop, 103 and 104 resize the video for
     * landscape and portrait, 107 hides the control bar and 108 shows it.
     */
    private final int UPLOAD_DATA101 = 101;
    private final int UPLOAD_DATA102 = 102;
    private final int UPLOAD_DATA103 = 103;
    private final int UPLOAD_DATA104 = 104;
    private final int UPLOAD_DATA105 = 105;
    private final int UPLOAD_DATA106 = 106;
    private final int UPLOAD_DATA107 = 107;
    private final int UPLOAD_DATA108 = 108;
    private final int UPLOAD_DATA109 = 109;
    /**
     * True until the first play(), which is the one call that hands videourl to the VideoView.
     */
    private boolean isfirst = true;
    /**
     * Set by loadVideoUrl and read by play() and by the error listener to reload the source.
     */
    private String videourl = "";

    /**
     * Views are looked up at once, so the zoom layout must already hold every id that
     * initHeadVideoView asks for.
     */
    public VideoViewController(Activity _context, VideoViewZoomLayout _mContentView) {
        this.context = _context;
        this.mContentView = _mContentView;
        initHeadVideoView();
    }

    void initHeadVideoView() {
        videoView = (android.widget.VideoView) mContentView.findViewById(R.id.videoview);
        playbtn = (ImageButton) mContentView.findViewById(R.id.playbtn);
        seekbar = (SeekBar) mContentView.findViewById(R.id.seekbar);
        play_time = (TextView) mContentView
                .findViewById(R.id.play_time);
        play_duration = (TextView) mContentView
                .findViewById(R.id.play_duration);
        fullscreen = (ImageButton) mContentView
                .findViewById(R.id.fullscreen);
        videolayout = (RelativeLayout) mContentView.findViewById(R.id.videolayout);
        myvideocontrol = (RelativeLayout) mContentView
                .findViewById(R.id.myvideocontrol);

        playbigbtn = (ImageButton) mContentView.findViewById(R.id.playbigbtn);
        reloadbigbtn = (ImageButton) mContentView.findViewById(R.id.reloadbigbtn);

        progressBar = (ProgressBar) mContentView.findViewById(R.id.progressBar);
        hhgnews_network_speed = (TextView) mContentView
                .findViewById(R.id.hhgnews_network_speed);

        videoView.setOnCompletionListener(onCompletionListener);
        videoView.setOnPreparedListener(onprepare);
        videoView.setOnErrorListener(onErrorListener);
        // Starts the one-second network speed tick, which re-posts itself until onDestroy.
        handler_timer.sendEmptyMessageDelayed(999, 1000);
        addListener();
    }

    private void addListener() {
        videoView.isPlaying();


        videoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Log.e("", "可见性：：：：：：：：：：" + visibility);
            }
        });


        // A tap on the video area toggles playback, then restarts the four-second timer that hides
        // the controls.
        videolayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickvideo();
                Delayedclose();
            }
        });

        View.OnClickListener playListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click();
                Delayedclose();
            }
        };
        playbigbtn.setOnClickListener(playListener);
        playbtn.setOnClickListener(playListener);

        // Restarts with start() and no new URI: after an error the error listener has already set
        // the source again, and after completion the loaded source is still in place.
        reloadbigbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Delayedclose();
                boolean isnet = CheckDispose.checkNetUsable(context);
                if (!isnet) {
                    Toast.makeText(context, "当前网络不可用!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    playbigbtn.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    hhgnews_network_speed.setVisibility(View.VISIBLE);
                    reloadbigbtn.setVisibility(View.GONE);
                    playbtn.setImageResource(R.drawable.video_stop);
                    videoView.start();
                    handler.sendEmptyMessage(UPLOAD_DATA101);
                }

            }
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Progress is a position in milliseconds, because onPrepared sets the maximum to
                // the video duration.
                videoView.seekTo(seekbar.getProgress());
                Delayedclose();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // Runs both for user drags and for each setProgress from the 101 loop, so the time
                // label follows playback.
                play_time.setText(getVideoTime(progress));
                // Any position past zero means frames are arriving, so the loading spinner and
                // speed label are hidden.
                if (progress >= 1) {
                    progressBar.setVisibility(View.GONE);
                    hhgnews_network_speed.setVisibility(View.GONE);
                }
            }
        });

        fullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Delayedclose();

                // The test reads the requested orientation rather than the current one, so the
                // first press always asks for landscape; the icon is swapped to match.
                if (context.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

                    context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    fullscreen.setImageResource(R.drawable.video_sharink);
                } else {
                    context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    fullscreen.setImageResource(R.drawable.video_fullscreen);
                }
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_DATA101: // 结束进度条
                    try {
                        // The indicators stay until the VideoView reports that it is playing, so a
                        // slow start keeps the spinner up.
                        if (progressBar.getVisibility() == View.VISIBLE
                                || playbigbtn.getVisibility() == View.VISIBLE) {
                            if (videoView.isPlaying()) {
                                progressBar.setVisibility(View.GONE);
                                hhgnews_network_speed.setVisibility(View.GONE);
                                playbigbtn.setVisibility(View.GONE);
                            }
                        }
                        seekbar.setProgress(videoView.getCurrentPosition());
                    } catch (Exception e) {
                        play_time.setText("00:00");
                    }

                    //循环定时
                    int i = videoView.getCurrentPosition();
                    seekbar.setProgress(i);
                    int m = videoView.getDuration();
                    int buff = videoView.getBufferPercentage();
                    // Turns the buffered percentage into milliseconds to match the seek bar scale:
                    // 40% of a 200000 ms video gives 80000.
                    buff = buff * m / 100;

                    seekbar.setSecondaryProgress(buff); // 设置缓冲的进度如果有需要的话可以加上，播放网络视频的时候。

                    // Clearing before reposting keeps a single 500 ms loop alive even when play()
                    // or the reload button sends 101 again.
                    handler.removeMessages(UPLOAD_DATA101);
                    handler.sendEmptyMessageDelayed(UPLOAD_DATA101, 500);
                    break;
                case UPLOAD_DATA103:
                    showVideo();
                    handler.sendEmptyMessageDelayed(UPLOAD_DATA106, 300);

                    break;
                case UPLOAD_DATA104:
                    hideVideo();
                    // After the portrait resize, the control bar is hidden 300 ms later through
                    // 107.
                    handler.sendEmptyMessageDelayed(UPLOAD_DATA107, 300);

                    break;
                case UPLOAD_DATA107:
                    myvideocontrol.setVisibility(View.GONE);

                    break;
                case UPLOAD_DATA108:
                    myvideocontrol.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only stores the URL and sizes the view; playback and source loading wait for the first
     * play().
     */
    public void loadVideoUrl(String Url) {
        videourl = Url;

        boolean screenup = checkScreenPORTRAIT();
        if (screenup) {
            handler.sendEmptyMessageDelayed(
                    UPLOAD_DATA104, 100);
            // In portrait the zoom layout opens its own video view; in landscape it is made
            // visible and filled through 103 instead.
            mContentView.openVideo();

        } else {
            mContentView.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(
                    UPLOAD_DATA103, 100);
        }

    }

    /**
     * Returns false only for landscape, so portrait and any other orientation value count as
     * upright.
     */
    private boolean checkScreenPORTRAIT() {
        boolean up = true;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横放
            up = false;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖放
            up = true;
        }
        return up;

    }

    private void showVideo() {
        // Resets the zoom layout's ratio to 1.0, which onConfigurationChanged later reads to
        // choose the top or bottom position.
        mContentView.ratio = 1.0f;
        FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) videolayout
                .getLayoutParams();
        // The display metrics are only logged; both the container and the VideoView are sized with
        // FILL_PARENT.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        linearParams.height = LayoutParams.FILL_PARENT;// 高度
        linearParams.width = LayoutParams.FILL_PARENT;// 宽度
        Log.e("tag", "showVideo dm.heightPixels=" + dm.heightPixels + "dm.widthPixels=" + dm.widthPixels);
        videolayout.setLayoutParams(linearParams);

        RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView
                .getLayoutParams();
        videoParams.height = LayoutParams.FILL_PARENT;// 高度
        videoParams.width = LayoutParams.FILL_PARENT;// 宽度
        videoView.setLayoutParams(videoParams);
    }

    /**
     * Applies the same FILL_PARENT sizes as showVideo, but leaves the zoom layout's ratio as it
     * is.
     */
    private void hideVideo() {
        FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) videolayout
                .getLayoutParams();

        linearParams.height = LayoutParams.FILL_PARENT;// 高度
        linearParams.width = LayoutParams.FILL_PARENT;// 宽度
        videolayout.setLayoutParams(linearParams);

        RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView
                .getLayoutParams();
        videoParams.height = LayoutParams.FILL_PARENT;// 高度
        videoParams.width = LayoutParams.FILL_PARENT;// 宽度
        videoView.setLayoutParams(videoParams);

    }

    /**
     * Formats milliseconds as [h:]mm:ss, with hours unpadded and left out when zero: 3725000 gives
     * "1:02:05", 65000 gives "01:05" and 0 gives "00:00".
     */
    public String getVideoTime(int dur) {
        String strTime = "";
        try {
            strTime = "";

            int duration = dur / 1000;
            if (duration / 3600 > 0) {
                strTime += duration / 3600 + ":";
                duration = duration % 3600;
            }
            if (duration / 60 > 0) {
                if (duration / 60 > 9) {
                    strTime += duration / 60 + ":";
                } else {
                    strTime += "0" + duration / 60 + ":";
                }

            } else {
                strTime += "00:";
            }
            if (duration % 60 > 9) {
                strTime += duration % 60;
            } else {
                strTime += "0" + duration % 60;
            }

        } catch (Exception e)

        {
            e.printStackTrace();
            strTime = "00:00";
        }

        return strTime;
    }

    /**
     * Passes the top edge of the window's visible frame, which is where content starts below any
     * system bar, to the zoom layout.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        Rect frame = new Rect();
        context.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        mContentView.settitleH(frame.top);
    }

    public void onConfigurationChanged(Configuration newConfig) {

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (videoView.getVisibility() == View.VISIBLE) {
                // The delay lets the new configuration settle before 103 fills the screen and
                // resets the ratio to 1.0.
                handler.sendEmptyMessageDelayed(UPLOAD_DATA103,
                        200);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (videoView.getVisibility() == View.VISIBLE) {
                handler.sendEmptyMessageDelayed(UPLOAD_DATA104,
                        200);
            }
        }

        // This runs before the delayed 103 or 104 fires, so it sees the ratio from before the
        // resize: 0.75 or above calls showViewOnUp and 0.5 calls showViewOnBottom.
        if (mContentView.ratio == 1f && mContentView.ratio == 0.5) {

        } else {
            if (mContentView.ratio >= 0.75) {

                mContentView.showViewOnUp();
            } else {

                mContentView.showViewOnBottom();
            }
        }

    }

    /**
     * Saves the position, pauses and shows the start icons, then stops the 500 ms progress loop so
     * the seek bar freezes until play() restarts it.
     */
    public void onPause() {

        playedTime = videoView.getCurrentPosition();
        videoView.pause();
        playbigbtn.setImageResource(R.drawable.video_start);
        playbtn.setVisibility(View.VISIBLE);
        Log.e("tag", "onPause onPause onPause");
        if (videoView.isPlaying()) {
            videoView.pause();
            playbigbtn.setVisibility(View.VISIBLE);
            playbtn.setImageResource(R.drawable.video_start);
            playbigbtn.setImageResource(R.drawable.video_start);
        }

        handler.removeMessages(UPLOAD_DATA101);
    }

    /**
     * Samples the received-traffic total once per second and shows the difference as a speed; each
     * tick removes any pending 999 before reposting, so there is one chain.
     */
    public Handler handler_timer = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 999:
                    handler_timer.removeMessages(999);
                    // Both values are in KB, so a rise from 5120 to 5170 within one tick shows
                    // "50k/s".
                    s_KB = (int) getUidRxBytes() - old_KB;
                    // On the first tick old_KB is still 0, so no value is shown until a baseline
                    // exists; if traffic counting is unsupported the baseline never forms.
                    if (old_KB > 0) {
                        hhgnews_network_speed.setText(s_KB + "k/s");
                    }
                    old_KB = (int) getUidRxBytes();
                    handler_timer.sendEmptyMessageDelayed(999, 1000);
                    break;
            }
        }
    };
    /**
     * Current per-tick difference and previous sample, both in KB and owned by handler_timer.
     */
    int s_KB = 0, old_KB = 0;

    /**
     * Posts a hide without clearing earlier ones, so any hide already pending still fires at its
     * own time.
     */
    private void closecontrol() {
        handler.sendEmptyMessageDelayed(
                UPLOAD_DATA107, 4000);
    }

    /**
     * Clears pending hides first, so the control bar disappears four seconds after the latest
     * interaction.
     */
    private void Delayedclose() {
        handler.removeMessages(UPLOAD_DATA107);
        handler.sendEmptyMessageDelayed(
                UPLOAD_DATA107, 4000);
    }

    /**
     * Shows the control bar after 100 ms; a pause from a video tap pairs it with Delayedclose so
     * the bar hides again.
     */
    private void showcontrol() {
        handler.sendEmptyMessageDelayed(
                UPLOAD_DATA108, 100);

    }

    /**
     * Stops the progress loop, shows the reload button and sets the same URL again so that the
     * reload button's start() has a source to play.
     */
    MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e("tag", "onError");
            try {
                handler.removeMessages(UPLOAD_DATA101);
                playbigbtn.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE); // 隐藏进度条
                hhgnews_network_speed.setVisibility(View.GONE);
                reloadbigbtn.setVisibility(View.VISIBLE);
                playbtn.setImageResource(R.drawable.video_start);
                videoView.setVideoURI(Uri.parse(videourl));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true marks the error as handled, so the completion listener is not called
            // for it.
            return true;
        }
    };
    /**
     * The reload button replaces the big play button at the end, and the progress loop stops.
     */
    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d("video", "onCompletion");
            playbigbtn.setVisibility(View.GONE);
            reloadbigbtn.setVisibility(View.VISIBLE);
            playbtn.setImageResource(R.drawable.video_start);
            handler.removeMessages(UPLOAD_DATA101);
        }
    };
    /**
     * Runs once the source is loaded, so it hides the loading indicators and sets up the seek bar
     * and duration label from the real duration.
     */
    MediaPlayer.OnPreparedListener onprepare = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.e("tag", "onPrepared onPrepared onPrepared");
            playbigbtn.setVisibility(View.GONE);
            // The seek bar's range becomes the duration in milliseconds, so progress values can go
            // straight to seekTo and getVideoTime.
            seekbar.setMax(videoView.getDuration());
            progressBar.setVisibility(View.GONE); // 隐藏进度条
            hhgnews_network_speed.setVisibility(View.GONE);
            reloadbigbtn.setVisibility(View.GONE);
            videoView.showContextMenu();
            play_time.setText("00:00");
            play_duration.setText(getVideoTime(videoView.getDuration()));
            handler.sendEmptyMessageDelayed(UPLOAD_DATA109, 500);
        }
    };

    /**
     * Shows the big start button without resuming, so playback continues only after a tap.
     */
    public void onResume() {
        playbigbtn.setImageResource(R.drawable.video_start);
        playbigbtn.setVisibility(View.VISIBLE);
    }

    /**
     * Clears pending messages of the UI handler and ends handler_timer's one-second loop; the
     * zoom layout calls it when it leaves its window.
     */
    public void onDestroy() {
        handler_timer.removeMessages(999);
        handler.removeMessages(UPLOAD_DATA101);
        handler.removeMessages(UPLOAD_DATA102);
        handler.removeMessages(UPLOAD_DATA103);
        handler.removeMessages(UPLOAD_DATA104);
        handler.removeMessages(UPLOAD_DATA105);
        handler.removeMessages(UPLOAD_DATA106);
        handler.removeMessages(UPLOAD_DATA107);
        handler.removeMessages(UPLOAD_DATA108);
        handler.removeMessages(UPLOAD_DATA109);

    }

    /**
     * The network check guards only the play buttons; a tap on the video area in clickvideo
     * toggles without it.
     */
    public void click() {
        boolean isnet = CheckDispose.checkNetUsable(context);
        if (!isnet) {
            Toast.makeText(context, "当前网络不可用!",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (videoView.isPlaying()) {
                pause();
            } else {
                play();
            }
        }

    }

    public void clickvideo() {
        Log.e("", "点击了视频");
        // The player decides: a tap pauses a playing video and starts any other.
        if (!videoView.isPlaying()) {
            play();
            closecontrol();

        } else {
            pause();
            showcontrol();
            Delayedclose();
        }
    }

    /**
     * Shows the spinner and speed label until the 101 loop or the seek bar sees progress, then
     * starts playback and the progress loop.
     */
    private void play() {
        if (isfirst) {
            isfirst = false;
            // Later calls resume the source already loaded instead of reloading it from the URL.
            videoView.setVideoURI(Uri.parse(videourl));
        }
        playbtn.setImageResource(R.drawable.video_stop);
        playbigbtn.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        hhgnews_network_speed.setVisibility(View.VISIBLE);
        reloadbigbtn.setVisibility(View.GONE);
        videoView.start();
        handler.sendEmptyMessage(UPLOAD_DATA101);
    }

    /**
     * Does not stop the 101 loop, so the seek bar and time label keep following seeks while
     * paused.
     */
    private void pause() {
        videoView.pause();
        playbigbtn.setVisibility(View.VISIBLE);
        playbtn.setImageResource(R.drawable.video_start);
        playbigbtn.setImageResource(R.drawable.video_start);
    }

    /**
     * The app's uid lookup only decides whether traffic counting is supported; the value returned
     * is the device-wide received total in KB, for example 5242880 bytes giving 5120, or 0 when
     * unsupported.
     */
    public long getUidRxBytes() {

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo("" + context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        return (TrafficStats.getUidRxBytes(ai.uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024));//转为KB

    }

    /**
     * Callback type kept in video_interface through set_video_interface.
     */
    public interface videoviewchange {
        public boolean viewchange(boolean isupper);
    }

    videoviewchange video_interface = null;

    /**
     * Replaces any earlier callback; passing null clears it.
     */
    public void set_video_interface(videoviewchange _video_interface) {
        video_interface = _video_interface;
    }
}
