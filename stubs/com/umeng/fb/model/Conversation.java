// Stand-in for the Umeng feedback SDK (not served by any registry): there is no feedback
// server, so sync logs the user's replies and reports them sent.
package com.umeng.fb.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects user replies and "sends" them on sync.
 */
public class Conversation {

    private static final String TAG = "Conversation";

    public interface SyncListener {
        void onSendUserReply(List<Reply> replyList);

        void onReceiveDevReply(List<DevReply> devReply);
    }

    private final List<Reply> pending = new ArrayList<Reply>();

    public Conversation(Context context) {
    }

    public void addUserReply(String content) {
        pending.add(new Reply(content));
    }

    /**
     * Marks every pending reply sent and reports them to the listener before returning; no
     * developer replies are ever received.
     */
    public void sync(SyncListener listener) {
        List<Reply> sent = new ArrayList<Reply>(pending);
        pending.clear();
        for (Reply reply : sent) {
            Log.i(TAG, "feedback: " + reply.getContent());
            reply.setStatus(Reply.STATUS.SENT);
        }
        if (listener != null) {
            listener.onSendUserReply(sent);
            listener.onReceiveDevReply(new ArrayList<DevReply>());
        }
    }
}
