// Stand-in for the Umeng feedback SDK (not served by any registry): a developer's answer, which
// this stand-in never receives.
package com.umeng.fb.model;

/**
 * A message from the developer.
 */
public class DevReply extends Reply {

    public DevReply(String content) {
        super(content);
    }
}
