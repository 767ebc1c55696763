/*
 * Robolectric tests of the liveness activity's step flow. setUp fixes LiveConfig's counts and
 * installs a callback that records every (best, clip, pass) report. behindLicence builds the
 * activity, forces it past the refused licence check, optionally swaps in a stubbed engine, then
 * starts it and fires the sound-loaded event. Each test then calls the detection methods by hand
 * and advances the main looper's clock to reach the delays and timeouts. The assertions cover the
 * recorded reports and the page the pager shows.
 */
package cn.zaltalor.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import cn.cloudwalk.CloudwalkSDK;
import cn.zaltalor.sdk.wiiauth.R;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    /**
     * Each entry is {best image bytes, clipped image bytes, pass flag}, in the order they were
     * reported.
     */
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() {
        // LiveConfig is static and some tests change it, so it is reset before each test to 3
        // actions and an 8 s countdown.
        LiveConfig.liveCount = 3;
        LiveConfig.timerCount = 8;
        // The callback only records; tests read the reports after idling the looper.
        LiveConfig.mFrontLiveCallback = (best, clip, pass) -> results.add(new Object[]{best, clip, pass});
    }

    /**
     * onCreate's licence check is refused; the activity is then put where a passed init leaves it
     * (initRet 0, optionally the engine's verdict behind the licence) and resumed, intro done.
     */
    private LiveActivity behindLicence(CloudwalkSDK engine) {
        // create() alone runs onCreate, so the fields below are set before start and resume see
        // them.
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class).create();
        LiveActivity activity = controller.get();
        setField(activity, "initRet", 0);
        if (engine != null) {
            setField(activity, "cloudwalkSdk", engine);
        }
        // Reports made during the refused onCreate are dropped, so every test starts from an empty
        // list.
        results.clear();
        controller.start().resume();
        // Signals that the silent sound resource has loaded, then idles the looper so whatever the
        // activity posts in response runs before the test continues.
        shadowOf((SoundPool) getField(activity, "soundPool")).notifyResourceLoaded(R.raw.silent, true);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Exactly one report, and it failed; the list is cleared so the next phase of the test starts
     * empty.
     */
    private void assertFailedOnce() {
        assertEquals(1, results.size());
        assertFalse((Boolean) results.get(0)[2]);
        results.clear();
    }

    /**
     * For 2, 3 and 4 actions, samples the action choice 20 times and checks it gives distinct
     * actions, with one head turn (1000 or 1001) and one of eye or mouth (1004 or 1005).
     */
    @Test
    public void actionChoiceMixesAHeadTurnWithABlinkOrMouthAction() {
        for (int count = 2; count <= 4; count++) {
            LiveConfig.liveCount = count;
            LiveActivity activity = Robolectric.buildActivity(LiveActivity.class).create().get();
            // the prepare page, then one page per action
            assertEquals(count + 1, ((List<?>) getField(activity, "viewList")).size());
            for (int i = 0; i < 20; i++) {
                // getExecLive is private and refills execLiveList; repeating the call samples its
                // choice many times.
                ReflectionHelpers.callInstanceMethod(activity, "getExecLive");
                List<Integer> actions = getField(activity, "execLiveList");
                // The set size equals count only if no action repeats.
                assertEquals(count, new HashSet<>(actions).size());
                assertTrue(actions.contains(1000) || actions.contains(1001));
                assertTrue(actions.contains(1004) || actions.contains(1005));
            }
        }
    }

    /**
     * Expected tip string for an action code; any code other than 1000, 1001 and 1004 maps to the
     * mouth tip.
     */
    private static int tip(int action) {
        switch (action) {
            case 1000:
                return R.string.cloudwalk_live_headleft;
            case 1001:
                return R.string.cloudwalk_live_headright;
            case 1004:
                return R.string.cloudwalk_live_eye;
            default:
                return R.string.cloudwalk_live_mouth;
        }
    }

    /**
     * Page 0 is the prepare page, so page step shows action step-1; e.g. step 2 must show the tip
     * of the second chosen action.
     */
    private static void assertPage(LiveActivity activity, int step) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(step, pager.getCurrentItem());
        List<Integer> actions = getField(activity, "execLiveList");
        // Unchecked cast: the activity is expected to hold its pages as Views.
        View page = ((List<View>) getField(activity, "viewList")).get(step);
        assertEquals(activity.getString(tip(actions.get(step - 1))),
                ((TextView) page.findViewById(R.id.cloudwalk_face_step_tv)).getText().toString());
    }

    @Test
    public void stepsRunFromReadyThroughEachActionToTheVerifiedBestFace() {
        final byte[] best = {1};
        final byte[] clip = {2};
        // Stubbed engine: verification returns 0 and the two getters return marker arrays, so the
        // report can be matched byte for byte.
        LiveActivity activity = behindLicence(new CloudwalkSDK() {
            @Override
            public int cwVerifyBestImg() {
                return 0;
            }

            @Override
            public byte[] cwGetOriBestFace() {
                return best;
            }

            @Override
            public byte[] cwGetClipedBestFace() {
                return clip;
            }
        });
        activity.detectReady();
        // 600 ms after ready, the pager is on the first action page.
        ShadowLooper.idleMainLooper(600);
        assertPage(activity, 1);
        // only 600-605 advance
        activity.detectLivess(606, null);
        ShadowLooper.idleMainLooper(1100);
        assertPage(activity, 1);
        // The codes sent here do not depend on which actions were chosen, so any code in range is
        // expected to advance the page.
        activity.detectLivess(600, null);
        ShadowLooper.idleMainLooper(1100);
        assertPage(activity, 2);
        activity.detectLivess(603, null);
        ShadowLooper.idleMainLooper(1100);
        assertPage(activity, 3);
        // No report while actions remain.
        assertTrue(results.isEmpty());
        // Finishes the last of the 3 actions; 600 ms later the best face is verified and reported
        // once, with pass true.
        activity.detectLivess(605, null);
        ShadowLooper.idleMainLooper(600);
        assertEquals(1, results.size());
        assertArrayEquals(best, (byte[]) results.get(0)[0]);
        assertArrayEquals(clip, (byte[]) results.get(0)[1]);
        assertTrue((Boolean) results.get(0)[2]);
    }

    @Test
    public void withNoActionsTheReadyFaceIsVerifiedAtOnce() {
        // Zero actions means no action pages, so ready leads straight to verification.
        LiveConfig.liveCount = 0;
        LiveActivity activity = behindLicence(new CloudwalkSDK() {
            @Override
            public int cwVerifyBestImg() {
                return 0;
            }
        });
        activity.detectReady();
        ShadowLooper.idleMainLooper(600);
        assertEquals(1, results.size());
        assertTrue((Boolean) results.get(0)[2]);
    }

    @Test
    public void timeoutsAndBackReportAFailedPass() {
        // no face info within 6.5 s of the prepare stage
        behindLicence(null);
        // behindLicence(null) keeps the activity's own engine; 6500 ms with no detection call
        // produces one failed report.
        ShadowLooper.idleMainLooper(6500);
        assertFailedOnce();

        // a face tip cancels that timeout and shows on the prepare page
        LiveActivity activity = behindLicence(null);
        // Info code 2 is expected to show the too-far tip.
        activity.detectInfo(2);
        // 7000 ms passes the 6.5 s limit with no report, which shows the tip cancelled the prepare
        // timeout.
        ShadowLooper.idleMainLooper(7000);
        assertTrue(results.isEmpty());
        TextView tip = ((List<View>) getField(activity, "viewList")).get(0).findViewById(R.id.cloudwalk_face_info_txt);
        assertEquals(activity.getString(R.string.cloudwalk_tip_too_far), tip.getText().toString());

        // an action not done within timerCount seconds (the countdown starts 600 ms after ready)
        LiveConfig.timerCount = 3;
        activity = behindLicence(null);
        activity.detectReady();
        // 600 ms delay plus 2.9 s of a 3 s countdown: still no report.
        ShadowLooper.idleMainLooper(600 + 2900);
        assertTrue(results.isEmpty());
        // 200 ms more crosses the 3 s mark, so the action timeout reports one failure.
        ShadowLooper.idleMainLooper(200);
        assertFailedOnce();

        // Back reports a failed pass straight away, with no looper idling.
        behindLicence(null).onBackPressed();
        assertEquals(1, results.size());
        assertFalse((Boolean) results.get(0)[2]);
    }
}
