// Stand-in for the SMSSDK verification-code library (not served by any registry): the callback
// registered with SMSSDK.
package cn.smssdk;

/**
 * Receives SMSSDK results, on a background thread.
 */
public class EventHandler {

    /**
     * @param event  SMSSDK.EVENT_GET_VERIFICATION_CODE or SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE
     * @param result SMSSDK.RESULT_COMPLETE or SMSSDK.RESULT_ERROR
     * @param data   on error a Throwable whose message is JSON with a "detail" field, else null
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
