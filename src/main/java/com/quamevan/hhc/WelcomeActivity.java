/*
 * Shows a splash screen, then opens SelectActivity. onCreate first refreshes bundled docs when
 * AssetsManager reports a change. If the welcome file already exists it shows it as an image at
 * once, then shows a progress dialog. A runnable on mHandler then checks for the welcome file
 * every 200 ms. When found, an image stays for 2 s before moving on, and a video moves on when it
 * finishes playing. After 10 missed checks, or with an empty name, it moves on at once. onDestroy
 * drops pending callbacks so none of these runs after the screen is gone.
 */
package com.quamevan.hhc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/**
 * 欢迎界面显示
 */

public class WelcomeActivity extends MyBaseActivity {


    private ProgressDialog mProcessDialog = null; //进度框
    /**
     * Interval for the first check and for every re-check of the welcome file.
     */
    private long WAIT_WELCOME_DELAY = 200; //200ms
    private long START_MAIN_DELAY = 2000; //2s
    private Handler mHandler = new Handler();
    private int mWaitCount; //等待10次,2s

    /**
     * 创建欢迎页面
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        final String welcomeName = HhcApp.getWelcomeName();

        final ImageView imgView = (ImageView) findViewById(R.id.imgWelcome);
        final VideoView videoView = (VideoView) findViewById(R.id.videoWelcome);
        final MediaController mController = new MediaController(this);

        //拷贝数据
        if (AssetsManager.manufactorChanged() || AssetsManager.timeStampChanged()) {
            AssetsManager.copyDocs();
        }

        // An empty name skips this early display, and the first scheduled check then goes straight
        // to SelectActivity.
        if (welcomeName.length() > 0) {
            String docDir = String.valueOf(HhcApp.getDocDir());
            // The name is appended to the doc directory with no separator added between them.
            String path = new StringBuilder(docDir).append(welcomeName).toString();
            Uri imagepath = Uri.fromFile(new File(path));
            if (fileIsExists(imagepath.getPath())) {
                imgView.setImageURI(imagepath);
            }
        }

        // Dismissed once the welcome file is found, or before the empty-name and timeout paths
        // finish.
        mProcessDialog = ProgressDialog.show(this, "", getString(R.string.initializing));

        // Reset before the first post, so the ten-try limit counts only checks made by this
        // screen.
        mWaitCount = 0;
        final Runnable waitWelcome = new Runnable() {
            public void run() {
                if (welcomeName.length() > 0) {
                    String docDir = String.valueOf(HhcApp.getDocDir());
                    String path = new StringBuilder(docDir).append(welcomeName).toString();
                    Uri imagepath = Uri.fromFile(new File(path));
                    if (fileIsExists(imagepath.getPath())) {   //欢迎页存在
                        if (mProcessDialog != null) {
                            mProcessDialog.dismiss();
                        }
                        // The exact file name picks the display: "welcome.jpg" is shown for
                        // START_MAIN_DELAY, while "welcome.mp4" plays and moves on at completion.
                        if (welcomeName.equals("welcome.jpg")) {

                            imgView.setImageURI(imagepath);

                            // 2s后激活
                            final Runnable startMain = new Runnable() {
                                public void run() {
                                    startActivity(new Intent(WelcomeActivity.this,
                                            SelectActivity.class));
                                    finish();
                                }
                            };
                            // Posted on mHandler so that onDestroy's removeCallbacksAndMessages
                            // can cancel it.
                            mHandler.postDelayed(startMain, START_MAIN_DELAY);
                        } else if (welcomeName.equals("welcome.mp4")) {
                            videoView.setVideoURI(imagepath);
                            mController.setMediaPlayer(videoView);
                            videoView.setMediaController(mController);
                            videoView.start();
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    startActivity(new Intent(WelcomeActivity.this,
                                            SelectActivity.class));
                                    finish();
                                }
                            });
                        }
                    } else {
                        // Trace: the first check runs at 200 ms, and each miss adds one. The tenth
                        // miss, about 2 s in, reaches 10 and leaves instead of re-posting.
                        mWaitCount++;
                        if (mWaitCount >= 10) { //超时退出
                            mProcessDialog.dismiss();
                            startActivity(new Intent(WelcomeActivity.this, SelectActivity.class));
                            finish();
                        } else {
                            // Re-posts this same runnable, so only one check is pending at a time.
                            mHandler.postDelayed(this, WAIT_WELCOME_DELAY);
                        }
                    }
                } else {
                    mProcessDialog.dismiss();
                    startActivity(new Intent(WelcomeActivity.this, SelectActivity.class));
                    finish();
                }
            }
        };
        mHandler.postDelayed(waitWelcome, WAIT_WELCOME_DELAY);
    }

    @Override
    protected void onDestroy() {
        // A screen left before its delayed checks run starts nothing afterwards.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 文件是否存在
     */
    private boolean fileIsExists(String filePath) {
        // Any exception, such as the NullPointerException that new File(null) throws, leaves the
        // result false.
        boolean result = false;
        try {
            File f = new File(filePath);
            if (f.exists()) {
                result = true;
            }
        } catch (Exception e) {

        }

        return result;
    }
}
