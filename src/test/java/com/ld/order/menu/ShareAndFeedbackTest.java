/*
 * Robolectric checks of two side-menu entries. Share opens a chooser around a plain-text send
 * intent, and feedback opens FeedbackActivity, whose send action logs the text under the
 * "Conversation" tag, shows a toast and closes the screen. openFeedback goes through the menu and
 * builds the activity from the captured intent. send types the text and fires the first options
 * item, and lastFeedback reads the newest log line so the tests can check what was sent.
 */
package com.ld.order.menu;

import android.content.Intent;
import android.widget.EditText;

import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.User;
import com.ld.order.feedback.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareAndFeedbackTest {

    @Test
    public void shareOffersTheAppTextInAChooser() {
        MainActivity activity = SideMenu.start().get();
        SideMenu.click(activity, SideMenu.SHARE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("www.orderapp.example"));
    }

    @Test
    public void feedbackSendsTheTextAndLeaves() {
        FeedbackActivity feedback = openFeedback();
        send(feedback, "希望能导出订单");
        assertEquals("feedback: 内容:希望能导出订单", lastFeedback());
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackNeedsTextAndNamesTheLoggedInUser() {
        FeedbackActivity feedback = openFeedback();
        // Text of only spaces counts as empty: a toast asks for content, nothing is logged and the
        // activity stays open.
        send(feedback, "   ");
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("Conversation").isEmpty());
        assertFalse(feedback.isFinishing());

        User user = new User();
        user.nickname = "阿宝";
        user.qq = "10001";
        UserSession.getInstance().setUser(user);
        send(feedback, "好用");
        // With a user in the session, the nickname and QQ come before the content; with none, as
        // in the test above, only the content is sent.
        assertEquals("feedback: 昵称:阿宝 QQ:10001 内容:好用", lastFeedback());
    }

    private static FeedbackActivity openFeedback() {
        MainActivity activity = SideMenu.start().get();
        SideMenu.click(activity, SideMenu.FEEDBACK);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    /** Types the text and taps the send action. */
    private static void send(FeedbackActivity feedback, String text) {
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText(text);
        // Item 0 of the options menu is the send action; idling the looper then lets the send
        // finish.
        shadowOf(feedback).clickMenuItem(0);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the newest log entry under the Conversation tag; it throws if nothing was logged.
     */
    private static String lastFeedback() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Conversation");
        return logs.get(logs.size() - 1).msg;
    }
}
