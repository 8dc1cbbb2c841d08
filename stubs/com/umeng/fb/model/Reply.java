// Stand-in for the Umeng feedback SDK (not served by any registry): one feedback message.
package com.umeng.fb.model;

/**
 * A message of a Conversation and whether it has been sent.
 */
public class Reply {

    public enum STATUS {
        NOT_SENT, SENT
    }

    private final String content;
    private STATUS status = STATUS.NOT_SENT;

    public Reply(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public STATUS getStatus() {
        return status;
    }

    void setStatus(STATUS status) {
        this.status = status;
    }
}
