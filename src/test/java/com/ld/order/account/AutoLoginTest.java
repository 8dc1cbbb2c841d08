/*
 * Checks that MainActivity logs in with credentials a former login left in UserPreferences, the
 * phone and the md5 of the password, and does it without any toast. The user is first registered
 * on the local server, so that the stored credentials match.
 */
package com.ld.order.account;

import android.os.Looper;

import com.ld.order.LocalServer;
import com.ld.order.MainActivity;
import com.ld.order.Wait;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.User;
import com.ld.order.util.CommonUtils;
import com.ld.order.util.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Test
    public void logsInOnResumeWithTheStoredCredentials() throws Exception {
        LocalServer.start();
        LoginTest.register("老张", "13800000201", "secret3");
        // Credentials as a former login stored them: the phone and the md5 of the password.
        User stored = new User();
        stored.phone = "13800000201";
        stored.password = CommonUtils.md5("secret3");
        UserPreferences.getInstance().saveUser(stored);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login answers on a background thread, so Wait idles the looper until the session
        // holds a user. The extra idle lets the menu refresh before the account row is read.
        Wait.until(() -> UserSession.getInstance().getUser() != null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("老张", UserSession.getInstance().getUser().nickname);
        assertEquals("老张", LoginTest.accountRowName(activity));
        // Silent: no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
