/*
 * Checks AuthUtil's request helpers. A request is read back from a Bundle under
 * WaUtils.KEY_REQUEST and is valid only when both token and signature are non-empty. A null Bundle
 * or request gives null or invalid. isSpecialMode accepts only certain modes.
 */
package cn.zaltalor.sdk.wiiauth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import cn.zaltalor.sdk.wiiauth.entities.AuthRequestContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthUtilTest {

    @Test
    public void requestRules() {
        AuthRequestContent request = new AuthRequestContent();
        request.setCertToken("tok");
        request.setMode(66);
        Bundle extras = new Bundle();
        extras.putParcelable(WaUtils.KEY_REQUEST, request);
        // Parsed from the Parcelable stored in extras under KEY_REQUEST.
        AuthRequestContent parsed = AuthUtil.getAuthRequest(extras);
        assertEquals("tok", parsed.getCertToken());
        assertFalse(AuthUtil.isRequestValid(parsed));   // no signature
        parsed.setCertTokenSignature("sig");
        assertTrue(AuthUtil.isRequestValid(parsed));
        // An empty token makes the request invalid even with a signature.
        parsed.setCertToken("");
        assertFalse(AuthUtil.isRequestValid(parsed));
        assertNull(AuthUtil.getAuthRequest(null));
        assertFalse(AuthUtil.isRequestValid(null));

        // Only the listed modes count as special; 145, between 144 and 146, does not.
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
