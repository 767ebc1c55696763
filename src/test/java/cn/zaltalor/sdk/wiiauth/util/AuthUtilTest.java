package cn.zaltalor.sdk.wiiauth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.zaltalor.sdk.wiiauth.WiiAuth;
import cn.zaltalor.sdk.wiiauth.entities.AuthRequestContent;
import cn.zaltalor.sdk.wiiauth.entities.AuthResultContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthUtilTest {

    @Test
    public void resultsReachTheHostOnBothChannels() {
        WiiAuth.initSDK(RuntimeEnvironment.getApplication());
        final List<Intent> received = new ArrayList<>();
        WiiAuth.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, WaUtils.getWaIntentFilter());

        AuthUtil.sendAuthResult("tok", 110);
        AuthUtil.sendNiaAuthResultWithMessage("tok-nia", 10006, "不支持的活体检测类型");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, received.size());
        assertEquals(WaUtils.getWaReceiverAction(), received.get(0).getAction());
        AuthResultContent id = received.get(0).getParcelableExtra(WaUtils.getKeyResult());
        assertEquals(110, id.getRetCode());
        assertEquals("tok", id.getCertToken());
        assertFalse(WaUtils.getWaReceiverAction().equals(received.get(1).getAction()));
        AuthResultContent nia = received.get(1).getParcelableExtra(WaUtils.getKeyResult());
        assertEquals(10006, nia.getRetCode());
        assertEquals("不支持的活体检测类型", nia.getRetMessage());
    }

    @Test
    public void requestRules() {
        AuthRequestContent request = new AuthRequestContent();
        request.setCertToken("tok");
        request.setMode(66);
        Bundle extras = new Bundle();
        extras.putParcelable(WaUtils.KEY_REQUEST, request);
        AuthRequestContent parsed = AuthUtil.getAuthRequest(extras);
        assertEquals("tok", parsed.getCertToken());
        assertFalse(AuthUtil.isRequestValid(parsed));   // no signature
        parsed.setCertTokenSignature("sig");
        assertTrue(AuthUtil.isRequestValid(parsed));
        parsed.setCertToken("");
        assertFalse(AuthUtil.isRequestValid(parsed));
        assertNull(AuthUtil.getAuthRequest(null));
        assertFalse(AuthUtil.isRequestValid(null));

        for (int mode : new int[]{144, 146, 160, 162, 192, 194}) {
            request.setMode(mode);
            assertTrue(AuthUtil.isSpecialMode(request));
        }
        for (int mode : new int[]{18, 66, 145, 0}) {
            request.setMode(mode);
            assertFalse(AuthUtil.isSpecialMode(request));
        }
    }
}
