/*
 * Runs a face liveness check on the camera preview and reports the outcome through
 * LiveConfig.mFrontLiveCallback before closing. Camera frames go into the Cloudwalk SDK, whose
 * callbacks drive a step counter. Step 0 waits for a usable face while an intro prompt plays, each
 * later step runs one action drawn at random from LiveConfig.totalLiveList, and the step equal to
 * totalStep verifies the best image. MainHandler sequences the steps with delayed messages,
 * TimerRunnable counts each action down and ends the session at zero, and ExitRunnable ends it
 * unless a face hint or the first action cancels it. onResume resets all of this, so each return
 * to the foreground starts again from step 0.
 */
package cn.zaltalor.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import cn.cloudwalk.CloudwalkSDK;
import cn.cloudwalk.callback.LivessCallBack;
import cn.zaltalor.live.camera.CameraPreview;
import cn.zaltalor.live.util.Utils;
import cn.zaltalor.live.view.CustomViewPager;
import cn.zaltalor.live.view.RoundProgressBarWidth;
import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuthConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveActivity extends Activity implements LivessCallBack, CameraPreview.CWPreviewCallback {
    private static final String TAG = "fdm";
    /**
     * Handler message codes; the values only need to differ from each other inside
     * MainHandler.handleMessage.
     */
    private static final int UPDATE_STEP = 101;
    private static final int UPDATE_LAYOUT = 124;
    private static final int PLAY_MAIN_END = 125;
    private static final int DETECT_READY = 126;
    private static final int UPDATE_PROGRESS = 106;
    /**
     * Keys into poolMap, one per voice prompt. MAIN is loaded first, so it gets sample id 1 in the
     * fresh pool, which is the id that playMain and the load listener expect.
     */
    private static final String MAIN = "MAIN";
    private static final String OPEN_MOUTH = "OPEN_MOUTH";
    private static final String HEAD_LEFT = "HEAD_LEFT";
    private static final String HEAD_RIGHT = "HEAD_RIGHT";
    private static final String EYE_BLINK = "EYE_BLINK";
    private static final String GOOD = "GOOD";
    private static final String TRY_AGAIN = "TRY_AGAIN";
    private static final String OPEN_MOUTH_WIDELY = "OPEN_MOUTH_WIDELY";
    private CameraPreview mPreview;
    private CloudwalkSDK cloudwalkSdk;
    private RoundProgressBarWidth mProgressBar;

    /**
     * Result of cwInit; non-zero means the licence check failed, and resetLive then closes the
     * activity instead of arming the SDK.
     */
    private int initRet;
    private CustomViewPager mViewPager;
    /**
     * Step counter: 0 while waiting for a face, n while running execLiveList entry n-1, and
     * totalStep once every action has passed. Increments are synchronized on LiveActivity.class
     * because SDK callbacks change it.
     */
    private int currentStep;
    /**
     * Number of pager pages, set in initView to 1 plus the number of actions; with 3 actions it is
     * 4.
     */
    private int totalStep;
    private List<Integer> execLiveList;
    /**
     * Time of the last detectInfo callback, used to throttle hint updates; 0 means no hint has
     * arrived since the activity was created.
     */
    private long mLastPrepareInfoTime = 0;
    /**
     * Set in onStop. onResume turns it into isRetryLive, and detectLivess ignores results while it
     * is set.
     */
    private boolean isStop;
    private ArrayList<View> viewList;
    /**
     * Becomes true when the last action passes, then is overwritten by the verify result in
     * checkLive; it is the pass flag handed to the finish callback.
     */
    private boolean isLivePass = false;
    /**
     * isPlayMain lets the intro play once per reset and isLoadMain records that its sample is
     * loaded. playMain needs both because either the load or resetLive can happen first.
     */
    private boolean isPlayMain = true;
    private boolean isLoadMain;
    /**
     * True only on a resume after onStop. In that case a 0 hint (face not in frame) does not
     * cancel the exit timeout, so a returning session still ends if no face is found.
     */
    private boolean isRetryLive = false;
    /**
     * Set once the intro prompt ends; detectReady waits for it before moving on. Volatile so the
     * handler's write is seen by detectReady.
     */
    private volatile boolean isStartDetectFace;
    private SoundPool soundPool;
    private MainHandler mMainHandler;
    private int currentStreamId;
    private Map<String, Integer> poolMap;
    /**
     * Delay in ms before ExitRunnable closes the activity. It is armed in onResume and cancelled
     * by a face hint or by the first action layout.
     */
    private final static long TIME_OUT = 6500L;
    /**
     * Countdown for the running action. It is replaced on each action start and disabled through
     * its flag rather than removed from the handler.
     */
    private TimerRunnable faceTimerRunnable;
    private ExitRunnable mExitRunnable = new ExitRunnable();

    /**
     * initSoundPool comes last because its load listener calls playMain, which posts to the
     * mMainHandler created in initCallBack. If the licence fails, finishLive finishes the activity
     * but the remaining setup still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloudwalk_activity_facedect);
        initSdk();
        initView();
        initCallBack();
        initSoundPool(this);
    }

    /**
     * The licence key comes from the launching intent under "lic_key"; a failed init reports
     * isLivePass as false through finishLive straight away.
     */
    private void initSdk() {
        cloudwalkSdk = new CloudwalkSDK();
        String licKey = getIntent().getStringExtra("lic_key");
        initRet = cloudwalkSdk.cwInit(this, licKey);
        if (initRet != 0) {
            Log.e(TAG, "授权失败");
            finishLive();
        }
    }

    /**
     * Loads every prompt into a pool of at most one stream, so starting any prompt ends the one
     * playing. When sound is off, the silent clip is loaded under every key so that lookups and
     * the load listener behave the same.
     */
    public void initSoundPool(Context ctx) {
        poolMap = new HashMap<String, Integer>();
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Only the first sample loaded, the intro, starts playback; the other load
                // completions are ignored.
                if (1 == sampleId) {
                    isLoadMain = true;
                    playMain();
                }
            }
        });
        if (WiiAuthConfig.isPlaySound()) {
            poolMap.put(MAIN, soundPool.load(ctx, R.raw.cloudwalk_main, 1));
            poolMap.put(OPEN_MOUTH, soundPool.load(ctx, R.raw.cloudwalk_live_mouth, 1));
            poolMap.put(HEAD_LEFT, soundPool.load(ctx, R.raw.cloudwalk_live_left, 1));
            poolMap.put(HEAD_RIGHT, soundPool.load(ctx, R.raw.cloudwalk_live_right, 1));
            poolMap.put(EYE_BLINK, soundPool.load(ctx, R.raw.cloudwalk_live_eye, 1));
            poolMap.put(GOOD, soundPool.load(ctx, R.raw.cloudwalk_good, 1));
            poolMap.put(TRY_AGAIN, soundPool.load(ctx, R.raw.cloudwalk_again, 1));
            poolMap.put(OPEN_MOUTH_WIDELY, soundPool.load(ctx, R.raw.cloudwalk_open_widely, 1));
        } else {
            poolMap.put(MAIN, soundPool.load(ctx, R.raw.silent, 1));
            poolMap.put(OPEN_MOUTH, soundPool.load(ctx, R.raw.silent, 1));
            poolMap.put(HEAD_LEFT, soundPool.load(ctx, R.raw.silent, 1));
            poolMap.put(HEAD_RIGHT, soundPool.load(ctx, R.raw.silent, 1));
            poolMap.put(EYE_BLINK, soundPool.load(ctx, R.raw.silent, 1));
            poolMap.put(GOOD, soundPool.load(ctx, R.raw.silent, 1));
            poolMap.put(TRY_AGAIN, soundPool.load(ctx, R.raw.silent, 1));
            poolMap.put(OPEN_MOUTH_WIDELY, soundPool.load(ctx, R.raw.silent, 1));
        }
    }

    /**
     * Plays the intro once both flags allow it, then schedules PLAY_MAIN_END, which opens face
     * detection: after 3000 ms with sound, or at once with the silent clip.
     */
    private void playMain() {
        if (isPlayMain && isLoadMain) {
            isPlayMain = false;
            // Sample id 1 is the intro, the first sample loaded.
            currentStreamId = 1;
            soundPool.play(currentStreamId, 1, 1, 0, 0, 1);
            if (WiiAuthConfig.isPlaySound()) {
                mMainHandler.sendEmptyMessageDelayed(PLAY_MAIN_END, 3000L);
            } else {
                mMainHandler.sendEmptyMessageDelayed(PLAY_MAIN_END, 0);
            }

        }
    }

    /**
     * Chooses the front camera if present, otherwise the back one, picks the actions, and inflates
     * one pager page per step. Page 0 is the face page whose text detectInfo edits, and page n
     * belongs to step n; with 2 actions totalStep ends at 3.
     */
    @SuppressLint("InflateParams")
    private void initView() {
        // Translucent bars let the layout reach under the navigation bar, which is why the step
        // texts get bottom padding when a bar is present.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        mPreview = findViewById(R.id.preview);
        mViewPager = findViewById(R.id.viewpager);
        mProgressBar = findViewById(R.id.cloudwalk_face_step_procress);
        mPreview.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        if (Utils.isHasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
            mPreview.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            mPreview.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        //获取执行活体数值的集合
        getExecLive();
        // getExecLive must run before this point because the loop below makes one page per chosen
        // action.
        LayoutInflater inflater = LayoutInflater.from(this);
        viewList = new ArrayList<>();
        View view = inflater.inflate(R.layout.cloudwalk_layout_facedect_step_start, null);
        TextView stepTV = view.findViewById(R.id.cloudwalk_face_info_txt);
        int scale = Utils.getScale(this);
        if (Utils.hasNavBar(this)) {
            Log.e(TAG, "hasNavigationBar");
            stepTV.setPadding(0, 0, 0, scale * 24);
        }
        viewList.add(view);
        totalStep++;//=1
        for (int i = 0, len = execLiveList.size(); i < len; i++) {
            view = inflater.inflate(R.layout.cloudwalk_layout_facedect_step, null);
            stepTV = view.findViewById(R.id.cloudwalk_face_step_tv);
            if (Utils.hasNavBar(this)) {
                stepTV.setPadding(0, 0, 0, scale * 24);
            }
            viewList.add(view);
            totalStep++;
        }
        // 初始化adapter
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(viewList);
        // The adapter only holds the blank pages; updateStepLayout fills each one in when its step
        // is reached.
        mViewPager.setAdapter(viewPagerAdapter);
    }

    /**
     * Registers this activity for camera frames and SDK callbacks and creates the handler that all
     * step sequencing goes through.
     */
    private void initCallBack() {
        mPreview.setCWPreviewCallback(this);
        cloudwalkSdk.cwLivessInfoCallback(this);
        mMainHandler = new MainHandler(this);
    }

    /**
     * Picks LiveConfig.liveCount actions by shuffling LiveConfig.totalLiveList in place and
     * copying its first entries. For a count of 2 to 4 it redraws until the pick holds one of
     * 1000/1001 and one of 1004/1005, as far as the full list offers each kind. For example, with
     * count 2 and list [1000, 1001, 1004, 1005], a draw of [1001, 1000] is rejected and [1004,
     * 1000] is kept. liveCount must not exceed the list size or subList throws. The
     * CopyOnWriteArrayList copy keeps execLiveList apart from later shuffles.
     */
    private void getExecLive() {
        if ((1 < LiveConfig.liveCount) && (LiveConfig.liveCount <= 4)) {
            boolean hasHeadLive = false;//判断集合中是否有头部活体
            boolean hasFaceLive = false;//判断集合中是否有眨眼或张嘴活体
            if (LiveConfig.totalLiveList.contains(1000)
                    || LiveConfig.totalLiveList.contains(1001)) {
                hasHeadLive = true;
            }
            if (LiveConfig.totalLiveList.contains(1005)
                    || LiveConfig.totalLiveList.contains(1004)) {
                hasFaceLive = true;
            }
            if (hasHeadLive && hasFaceLive) {
                boolean isResult;
                do {
                    isResult = true;
                    //对运动活体进行混排 并 根据数量取前几条
                    Collections.shuffle(LiveConfig.totalLiveList);
                    // Each draw must hold both kinds; the branch condition shows both exist in the
                    // list and the count is at least 2, so such a draw is possible.
                    execLiveList = new CopyOnWriteArrayList<>(LiveConfig.totalLiveList.subList(0, LiveConfig.liveCount));
                    if ((execLiveList.contains(1000) || execLiveList.contains(1001))
                            && (execLiveList.contains(1005) || execLiveList.contains(1004))) {
                        isResult = false;
                    }
                } while (isResult);
                return;
            } else if (hasHeadLive) {
                boolean isResult;
                do {
                    isResult = true;
                    //对运动活体进行混排 并 根据数量取前几条
                    Collections.shuffle(LiveConfig.totalLiveList);
                    execLiveList = new CopyOnWriteArrayList<>(LiveConfig.totalLiveList.subList(0, LiveConfig.liveCount));
                    if ((execLiveList.contains(1000) || execLiveList.contains(1001))) {
                        isResult = false;
                    }
                } while (isResult);
                return;
            } else if (hasFaceLive) {
                boolean isResult;
                do {
                    isResult = true;
                    Collections.shuffle(LiveConfig.totalLiveList);
                    execLiveList = new CopyOnWriteArrayList<>(LiveConfig.totalLiveList.subList(0, LiveConfig.liveCount));
                    if ((execLiveList.contains(1005) || execLiveList.contains(1004))) {
                        isResult = false;
                    }
                } while (isResult);
                return;
            } else {
                Collections.shuffle(LiveConfig.totalLiveList);
                execLiveList = new CopyOnWriteArrayList<>(LiveConfig.totalLiveList.subList(0, LiveConfig.liveCount));
            }
        } else {
            //对运动活体进行混排 并 根据数量取前几条
            Collections.shuffle(LiveConfig.totalLiveList);
            // Counts of 1 or above 4 skip the kind check. A count of 0 leaves no actions, so
            // finding the face alone completes the check.
            execLiveList = new CopyOnWriteArrayList<>(LiveConfig.totalLiveList.subList(0, LiveConfig.liveCount));
        }
    }

    /**
     * Sequencing after a step completes. Step 1 (face found) shows the first action at 250 ms and
     * starts it at 500 ms. Middle steps play GOOD, switch the page at 500 ms and start at 1000 ms.
     * The last step plays GOOD and verifies at 500 ms. With no actions, step 1 is the last step.
     */
    private void doNextStep() {
        int delay = 500;
        if (currentStep == 1 && totalStep != currentStep) {
            mMainHandler.sendEmptyMessageDelayed(UPDATE_LAYOUT, 250);
        } else if (totalStep == currentStep) {
            // Marking the pass here makes OnActionNotStandard leave the SDK alone; checkLive later
            // replaces this flag with the verify result.
            isLivePass = true;
            currentStreamId = poolMap.get(GOOD);
            if (soundPool != null) {
                soundPool.play(currentStreamId, 1, 1, 0, 0, 1);
            }
        } else {
            currentStreamId = poolMap.get(GOOD);
            if (soundPool != null) {
                soundPool.play(currentStreamId, 1, 1, 0, 0, 1);
            }
            mMainHandler.sendEmptyMessageDelayed(UPDATE_LAYOUT, 500);
            delay = 1000;
        }
        // When UPDATE_STEP arrives, MainHandler either starts execLiveList[currentStep - 1] or, on
        // the last step, verifies and finishes.
        mMainHandler.sendEmptyMessageDelayed(UPDATE_STEP, delay);
    }

    /**
     * Returns to step 0. It drops every queued message and runnable, including the exit timeout
     * and any countdown tick, clears the stored faces, replays the intro and rearms the SDK for
     * face detection. isStartDetectFace goes false so detectReady waits for the new intro to end.
     */
    private void resetLive() {
        mMainHandler.removeCallbacksAndMessages(null);

        isPlayMain = true;
        LiveConfig.bestFaceData = null;
        LiveConfig.clipBestFaceData = null;
        isLivePass = false;
        // Plays only if the intro sample has already loaded; otherwise the load listener starts
        // it.
        playMain();
        synchronized (LiveActivity.class) {
            currentStep = 0;
        }
        mViewPager.setCurrentItem(currentStep);
        mProgressBar.setVisibility(View.GONE);

        isStartDetectFace = false;
        if (initRet == 0) {
            cloudwalkSdk.cwClearBestFace();
            cloudwalkSdk.setWorkType(CloudwalkSDK.DetectType.LIVE_DETECT);
            cloudwalkSdk.cwResetLivenessTarget();
            cloudwalkSdk.setStageflag(1);
        } else {
            finishLive();
        }
    }

    /**
     * A resume after onStop is flagged as a retry. The exit timeout is posted after resetLive
     * because resetLive clears every queued runnable.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isStop) {
            isRetryLive = true;
        }
        isStop = false;
        resetLive();
        mPreview.cwStartCamera();
        mMainHandler.postDelayed(mExitRunnable, TIME_OUT);
    }

    /**
     * Each preview frame goes straight to the SDK, whose analysis produces the detect callbacks
     * below.
     */
    @Override
    public void onCWPreviewFrame(byte[] bytes, int width, int height, int rotation, int cameraId, int inCnt) {
        cloudwalkSdk.cwPushFrame(bytes, width, height, rotation, cameraId, inCnt);
    }

    /**
     * Halts the camera and countdown and drops queued messages so no step or timer fires in the
     * background; onResume then restarts from step 0.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mPreview.cwStopCamera();
        stopTimerRunnable();
        isStop = true;
        mMainHandler.removeCallbacksAndMessages(null);
        // currentStreamId holds a sample id, which SoundPool.stop does not take; the playing
        // prompt is paused instead, and resetLive plays the intro again on resume.
        soundPool.autoPause();
        mMainHandler.removeCallbacks(mExitRunnable);
    }

    /**
     * The preview callback is cleared before the SDK is destroyed so no frame is pushed into it
     * afterwards. soundPool is set to null after release, which the null check in doNextStep
     * relies on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPreview.setCWPreviewCallback(null);
        mMainHandler.removeCallbacksAndMessages(null);
        cloudwalkSdk.cwStopLivess();
        cloudwalkSdk.cwDestory();
        if (soundPool != null) {
            soundPool.setOnLoadCompleteListener(null);
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * Reports isLivePass as it stands, then lets the default back handling close the activity.
     */
    @Override
    public void onBackPressed() {
        finishLive();
        super.onBackPressed();
    }

    /**
     * Runs all step sequencing on the looper of the thread that created it, here the one running
     * onCreate. It holds the activity weakly so queued delayed messages do not keep a finished
     * activity alive; messages that arrive after the activity is gone are dropped.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<LiveActivity> mActivity;

        MainHandler(LiveActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final LiveActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case UPDATE_STEP:
                    // After the last action it verifies and reports. Otherwise it starts the
                    // action for the current step; for example, step 2 runs execLiveList.get(1).
                    if (activity.totalStep == activity.currentStep) {
                        activity.checkLive();
                        activity.finishLive();
                    } else {
                        activity.startLivenessDetect(activity.execLiveList.get(activity.currentStep - 1));
                    }
                    Log.e(TAG, "handleMessage: UPDATE_STEP");
                    break;
                case UPDATE_LAYOUT:
                    //切换页面
                    activity.updateStepLayout(activity.execLiveList.get(activity.currentStep - 1));
                    Log.e(TAG, "handleMessage: UPDATE_LAYOUT");
                    break;
                case PLAY_MAIN_END:
                    // The intro has ended, so detectReady may now advance.
                    activity.isStartDetectFace = true;
                    Log.e(TAG, "handleMessage: PLAY_MAIN_END");
                    break;
                case DETECT_READY:
                    // Drops duplicate polls so that only one 400 ms retry chain runs.
                    removeMessages(DETECT_READY);
                    if (activity.isStartDetectFace) {
                        activity.doNextStep();
                    } else {
                        sendEmptyMessageDelayed(DETECT_READY, 400);
                    }
                    Log.e(TAG, "handleMessage: DETECT_READY");
                    break;
                case UPDATE_PROGRESS:
                    // Seconds left in the countdown, boxed by TimerRunnable.
                    Integer time = (Integer) msg.obj;
                    activity.mProgressBar.setProgress(time);
                    Log.e(TAG, "handleMessage: UPDATE_PROGRESS");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Plays the spoken prompt for the action, then after 100 ms starts its countdown and SDK
     * detection. currentStreamId is set first so the timer records which prompt belongs to the
     * action. Codes other than 1000, 1001, 1004 and 1005 start nothing.
     */
    private void startLivenessDetect(final int livenessType) {
        switch (livenessType) {
            case 1000:
                currentStreamId = poolMap.get(HEAD_LEFT);
                soundPool.play(currentStreamId, 1, 1, 0, 0, 1);
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTimerRunnable(LiveConfig.timerCount);
                        cloudwalkSdk.cwStartLivess(livenessType);
                    }
                }, 100);
                break;
            case 1001:
                currentStreamId = poolMap.get(HEAD_RIGHT);
                soundPool.play(currentStreamId, 1, 1, 0, 0, 1);
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTimerRunnable(LiveConfig.timerCount);
                        cloudwalkSdk.cwStartLivess(livenessType);
                    }
                }, 100);
                break;
            case 1004:
                currentStreamId = poolMap.get(EYE_BLINK);
                soundPool.play(currentStreamId, 1, 1, 0, 0, 1);
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTimerRunnable(LiveConfig.timerCount);
                        cloudwalkSdk.cwStartLivess(livenessType);
                    }
                }, 100);
                break;
            case 1005:
                currentStreamId = poolMap.get(OPEN_MOUTH);
                soundPool.play(currentStreamId, 1, 1, 0, 0, 1);
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTimerRunnable(LiveConfig.timerCount);
                        cloudwalkSdk.cwStartLivess(livenessType);
                    }
                }, 100);
                break;
            default:
                break;
        }
    }

    /**
     * Prepares the page for the current step. It cancels the exit timeout, resets the progress
     * ring to the full count, sets the action's animation and text, and scrolls to the page. The
     * casts require the four drawables to be animation lists.
     */
    private void updateStepLayout(int livenessType) {
        Log.e(TAG, "updateStepLayout: " + livenessType);
        mMainHandler.removeCallbacks(mExitRunnable);
        //顺序跳转
        View layout = viewList.get(currentStep);
        // The page index equals the step number, so page 0 stays the face page.
        TextView stepTV = layout.findViewById(R.id.cloudwalk_face_step_tv);
        ImageView liveImage = layout.findViewById(R.id.cloudwalk_face_step_img);

        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setMax(LiveConfig.timerCount);
        mProgressBar.setProgress(LiveConfig.timerCount);

        switch (livenessType) {
            case 1000:
                liveImage.setImageResource(R.drawable.cloudwalk_left_anim);
                stepTV.setText(R.string.cloudwalk_live_headleft);
                ((AnimationDrawable) liveImage.getDrawable()).start();
                break;
            case 1001:
                liveImage.setImageResource(R.drawable.cloudwalk_right_anim);
                stepTV.setText(R.string.cloudwalk_live_headright);
                ((AnimationDrawable) liveImage.getDrawable()).start();
                break;
            case 1004:
                liveImage.setImageResource(R.drawable.cloudwalk_eye_anim);
                stepTV.setText(R.string.cloudwalk_live_eye);
                ((AnimationDrawable) liveImage.getDrawable()).start();
                break;
            case 1005:
                liveImage.setImageResource(R.drawable.cloudwalk_mouth_anim);
                stepTV.setText(R.string.cloudwalk_live_mouth);
                ((AnimationDrawable) liveImage.getDrawable()).start();
                break;
            default:
                break;
        }
        mViewPager.setCurrentItem(currentStep, true);
    }

    /**
     * Handles the result of an action. The SDK and countdown are stopped before the isStop check
     * so that a late result still halts them. States 600 to 605 count as a pass and advance the
     * step; other states are ignored here.
     */
    @Override
    public void detectLivess(int state, byte[] bytes) {
        cloudwalkSdk.cwStopLivess();
        stopTimerRunnable();
        if (isStop) {
            return;
        }
        switch (state) {
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
                synchronized (LiveActivity.class) {
                    currentStep++;
                }
                doNextStep();
                break;
            default:
                break;
        }
    }

    /**
     * Face-position hints. The work moves to the UI thread because it edits views and touches the
     * exit timeout.
     */
    @Override
    public void detectInfo(final int info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A 0 hint before any other hint is dropped and does not start the throttle clock.
                if (info == 0 && mLastPrepareInfoTime == 0) {
                    return;
                }
                // Any hint cancels the exit timeout, except a 0 hint during a retry, which leaves
                // it armed.
                if (!isRetryLive || info != 0) {
                    mMainHandler.removeCallbacks(mExitRunnable);
                    isRetryLive = false;
                }
                // The stamp is refreshed even when a hint is skipped. Hints at t, t+400 and t+1300
                // therefore show only the first, so a text change needs a quiet gap of more than 1
                // s.
                long cur = System.currentTimeMillis();
                /*** 距上次回调超过1秒才更新提示 */
                if ((cur - mLastPrepareInfoTime) <= 1000) {
                    mLastPrepareInfoTime = cur;
                    return;
                }
                mLastPrepareInfoTime = cur;

                // Hints only change the face page; during actions they affect only the timeout and
                // the throttle.
                if (currentStep != 0) {
                    return;
                }
                if (viewList != null && viewList.get(0) != null) {
                    TextView stepTV = viewList.get(0).findViewById(R.id.cloudwalk_face_info_txt);
                    if (stepTV == null) {
                        return;
                    }
                    switch (info) {
                        case 0://人脸没有在框内
                            stepTV.setText(R.string.cloudwalk_tip_not_center);
                            break;
                        case 20002:
                            stepTV.setText(R.string.cloudwalk_tip_no_face);
                            break;
                        case 2://太远
                            stepTV.setText(R.string.cloudwalk_tip_too_far);
                            break;
                        case 3://太近
                            stepTV.setText(R.string.cloudwalk_tip_too_close);
                            break;
                        case 10://人脸被遮挡
                            stepTV.setText(R.string.cloudwalk_tip_face_shield);
                            break;
                        case 4://人脸姿态大(人脸是否为正脸)
                            stepTV.setText(R.string.cloudwalk_tip_not_frontal);
                            break;

                        case 7://环境太亮
                            stepTV.setText(R.string.cloudwalk_tip_too_bright);
                            break;
                        case 6://环境太暗
                            stepTV.setText(R.string.cloudwalk_tip_too_dark);
                            break;
                        case 8:
                            stepTV.setText(R.string.cloudwalk_tip_not_center);
                            break;
                        case 5://人脸不稳定
                            stepTV.setText(R.string.cloudwalk_tip_not_stable);
                            break;
                        case 15:
                            stepTV.setText(R.string.cloudwalk_tip_glass);
                            break;
                        case 20007://授权不通过，没有该appid的权限
                            stepTV.setText(R.string.facedect_fail_appid);
                            break;
                        default:
                            // Unlisted codes leave the current text in place.
                            Log.e(TAG, "detectInfo default: " + info);
                            break;
                    }
                }
            }
        });
    }

    /**
     * The face has been found. This moves to step 1 and pauses SDK detection until the first
     * action starts it. If the intro is still playing, DETECT_READY polls every 400 ms until
     * PLAY_MAIN_END.
     */
    @Override
    public void detectReady() {
        Log.e(TAG, "detectReady");
        synchronized (LiveActivity.class) {
            currentStep++;
        }
        cloudwalkSdk.cwStopLivess();
        if (isStartDetectFace) {
            doNextStep();
        } else {
            mMainHandler.sendEmptyMessageDelayed(DETECT_READY, 400);
        }
    }

    /**
     * Nothing depends on this callback; completion is handled through detectLivess and the
     * handler.
     */
    @Override
    public void detectFinished() {
        Log.e(TAG, "detectFinished");

    }

    /**
     * During an action that has not yet passed, this stops SDK detection but not the countdown,
     * which keeps running down to its finish. It is ignored on step 0 and after the last action
     * passes.
     */
    @Override
    public void OnActionNotStandard(int i) {
        if (currentStep != 0) {
            if (!isLivePass) {
                if (cloudwalkSdk != null) {
                    cloudwalkSdk.cwStopLivess();
                }
            }
        }
        Log.e(TAG, "ActionNotStandard");
    }

    /**
     * Serves the pre-inflated pages. instantiateItem and destroyItem move the same views in and
     * out of the pager, and each page's key object is the view itself, which isViewFromObject
     * compares by identity.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public ViewPagerAdapter(List<View> listViews) {
            mListViews = listViews;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(mListViews.get(position));
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * Ticks once per second for an action. It posts the seconds left to the progress ring and
     * reschedules until the count falls below zero, then stops the SDK and finishes the activity.
     * With a count of 8, the ring shows 8 down to 0 and the finish comes on the ninth run, about 8
     * s after the start.
     */
    private static class TimerRunnable implements Runnable {
        private final WeakReference<LiveActivity> mActivity;
        int djsCount;
        /**
         * Cleared by stopTimerRunnable; a cleared flag makes the next run do nothing, which ends
         * the chain.
         */
        boolean flag = true;
        private final int oriCount;
        private final SoundPool sndPool;
        private final Map<String, Integer> poolMap;
        /**
         * Sample id of the action's prompt, used to pick the mid-count reminder.
         */
        private final int currentStreamID;

        TimerRunnable(int djsCount, LiveActivity activity, SoundPool sndPool, Map<String, Integer> poolMap, int currentStreamID) {
            this.djsCount = djsCount;
            oriCount = djsCount;
            mActivity = new WeakReference<>(activity);
            this.sndPool = sndPool;
            this.poolMap = poolMap;
            this.currentStreamID = currentStreamID;
        }

        boolean isFlag() {
            return flag;
        }

        void setFlag(boolean flag) {
            this.flag = flag;
        }

        @Override
        public void run() {
            LiveActivity liveActivity = mActivity.get();
            if (flag && liveActivity != null) {
                Message msg = liveActivity.mMainHandler.obtainMessage(UPDATE_PROGRESS, djsCount);
                msg.sendToTarget();
                djsCount--;
                if (djsCount >= 0) {
                    liveActivity.mMainHandler.postDelayed(liveActivity.faceTimerRunnable, 1000L);
                    // For counts of 7 or more, a reminder plays once when the count drops to half
                    // minus one; with 8 that is 3, right after 4 is shown. The mouth action gets
                    // the open-widely prompt and the other actions get the try-again prompt.
                    if (LiveConfig.timerCount >= 7) {
                        if (oriCount / 2 - 1 == djsCount) {
                            if (currentStreamID == poolMap.get(OPEN_MOUTH)) {
                                sndPool.play(poolMap.get(OPEN_MOUTH_WIDELY), 1, 1, 0, 0, 1);
                            } else {
                                sndPool.play(poolMap.get(TRY_AGAIN), 1, 1, 0, 0, 1);
                            }
                        }
                    }
                } else {
                    if (liveActivity.cloudwalkSdk != null) {
                        Log.e(TAG, "cwStopLivess");
                        liveActivity.cloudwalkSdk.cwStopLivess();
                    }
                    liveActivity.finishLive();
                }
            }
        }
    }

    /**
     * Captures currentStreamId, so it must be called after the action's prompt has been chosen;
     * the first tick runs at once.
     */
    private void startTimerRunnable(int timerCount) {
        faceTimerRunnable = new TimerRunnable(timerCount, LiveActivity.this, soundPool, poolMap, currentStreamId);
        mMainHandler.postDelayed(faceTimerRunnable, 0L);
    }

    /**
     * Disables the current timer rather than removing it; its queued tick then does nothing.
     */
    private void stopTimerRunnable() {
        if (faceTimerRunnable != null) {
            faceTimerRunnable.setFlag(false);
        }
    }

    /**
     * Verifies the SDK's best image, where 0 means a pass. The original and cropped best faces are
     * stored in LiveConfig for finishLive to report.
     */
    private void checkLive() {
        int verifyRet = cloudwalkSdk.cwVerifyBestImg();
        isLivePass = verifyRet == 0;

        LiveConfig.bestFaceData = cloudwalkSdk.cwGetOriBestFace();
        LiveConfig.clipBestFaceData = cloudwalkSdk.cwGetClipedBestFace();
    }

    /**
     * Posted by onResume with TIME_OUT; ends the session if nothing cancels it first.
     */
    private class ExitRunnable implements Runnable {

        @Override
        public void run() {
            finishLive();
        }
    }

    /**
     * Hands the stored faces and the pass flag to LiveConfig.mFrontLiveCallback, then closes. It
     * is reached on licence failure, timeout, countdown expiry, back press and after the last
     * step.
     */
    private void finishLive() {
        Log.e(TAG, "isLivePass: " + isLivePass);
        LiveConfig.mFrontLiveCallback.onFrontLivenessFinished(LiveConfig.bestFaceData, LiveConfig.clipBestFaceData, isLivePass);
        finish();
    }
}
