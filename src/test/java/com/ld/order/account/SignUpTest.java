/*
 * Drives sign-up from the login panel's register link to AccountActivity (name, phone, SMS code),
 * then to PasswordActivity, which registers the user and logs in. requestCode and type are shared
 * with ResetPasswordTest. requestCode reads the code from the "SMSSDK" log tag instead of from a
 * message. The second test checks the refusals each screen makes on its own: a short phone, a
 * wrong code and unequal passwords. None of them may start the next screen or a session.
 */
package com.ld.order.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ld.order.LocalServer;
import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.Wait;
import com.ld.order.data.UserSession;
import com.ld.order.reg.AccountActivity;
import com.ld.order.reg.PasswordActivity;
import com.ld.order.util.CommonUtils;
import com.ld.order.util.UserPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /** The screen that registered an SMSSDK handler: destroyed after the test, as leaving it would. */
    private ActivityController<AccountActivity> screen;

    @After
    public void destroyScreen() {
        if (screen != null) {
            screen.destroy();
        }
    }

    /** Presses the send-code button, confirms the number and returns the logged SMS code. */
    static String requestCode(Activity activity) throws Exception {
        // Clearing the log first makes the wait below see only a line written for this request,
        // not one left over from an earlier call.
        ShadowLog.clear();
        activity.findViewById(R.id.btn_vertify).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The send button first asks for confirmation in a dialog; only its positive button sends
        // the code.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> !ShadowLog.getLogsForTag("SMSSDK").isEmpty());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
        String msg = logs.get(logs.size() - 1).msg;
        // The code is taken as the last four characters of the newest log line; for example, a
        // line ending in "4821" yields "4821".
        return msg.substring(msg.length() - 4);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signsUpFromTheLoginPanel() throws Exception {
        LocalServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        main.findViewById(R.id.tv_register).performClick();
        // The register link starts AccountActivity for a result. The record is kept so that the
        // result can later be handed back to main.
        ShadowActivity.IntentForResult toAccount = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AccountActivity.class.getName(), toAccount.intent.getComponent().getClassName());

        screen = Robolectric.buildActivity(AccountActivity.class, toAccount.intent).setup();
        AccountActivity account = screen.get();
        type(account, R.id.et_user_name, "新用户");
        // Typed with spaces, yet the session phone asserted below is "13800000301", so the spaces
        // are dropped on the way to the server.
        type(account, R.id.et_phone, "138 0000 0301");
        String code = requestCode(account);
        type(account, R.id.et_vertify_code, code);
        // Menu item 0 submits the screen. The code check answers off the main thread, so the test
        // waits until the next activity has been started.
        shadowOf(account).clickMenuItem(0);
        Wait.until(() -> shadowOf(account).peekNextStartedActivity() != null);
        Intent toPassword = shadowOf(account).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), toPassword.getComponent().getClassName());

        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, toPassword).setup().get();
        type(password, R.id.et_pwd01, "secret4");
        type(password, R.id.et_pwd02, "secret4");
        shadowOf(password).clickMenuItem(0);
        // Registration and login complete in the background; Wait idles until the session holds
        // the new user.
        Wait.until(() -> UserSession.getInstance().getUser() != null);

        assertEquals("13800000301", UserSession.getInstance().getUser().phone);
        assertEquals("新用户", UserSession.getInstance().getUser().nickname);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(CommonUtils.md5("secret4"), UserPreferences.getInstance().getPassword());
        assertTrue(password.isFinishing());
        // Both sign-up screens finish once the user is registered.
        assertTrue(account.isFinishing());

        // Main receives RESULT_CANCELED with no data and still shows the new user on its account
        // row, so the row does not depend on result data.
        shadowOf(main).receiveResult(toAccount.intent, Activity.RESULT_CANCELED, null);
        assertEquals("新用户", LoginTest.accountRowName(main));
        assertFalse(main.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void refusesAWrongCodeABadPhoneAndUnequalPasswords() throws Exception {
        LocalServer.start();
        screen = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity account = screen.get();
        type(account, R.id.et_user_name, "新用户");
        // Ten digits: the send button refuses it with a toast and opens no confirmation dialog.
        type(account, R.id.et_phone, "1380000030");
        account.findViewById(R.id.btn_vertify).performClick();
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());

        type(account, R.id.et_phone, "13800000302");
        String code = requestCode(account);
        // Same trick as in the reset test: a code guaranteed to differ from the one sent.
        type(account, R.id.et_vertify_code, code.equals("0000") ? "1111" : "0000");
        shadowOf(account).clickMenuItem(0);
        Wait.until(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Null means that the wrong code did not start PasswordActivity.
        assertNull(shadowOf(account).getNextStartedActivity());
        // The "验证中..." dialog closes with the answer.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // PasswordActivity is built directly with the "user_name" and "phone" extras it reads, so
        // that its own password check can be tested alone.
        Intent intent = new Intent().putExtra("user_name", "新用户").putExtra("phone", "13800000302");
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        type(password, R.id.et_pwd01, "secret5");
        type(password, R.id.et_pwd02, "secret6");
        shadowOf(password).clickMenuItem(0);
        // After idling, the session must still be empty, because unequal passwords send no
        // registration.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        assertNull(UserSession.getInstance().getUser());
    }
}
