/*
 * Collects feedback text and sends it through the feedback SDK's Conversation. The send item in
 * the options menu calls sendFeedback, which prefixes the text with the signed-in user's nickname
 * and QQ when there is a user, adds it as a user reply and starts a sync. syncListener then
 * reports the outcome: on success it clears the input and goes back, on failure it keeps the text.
 * Empty input only shows a prompt and sends nothing.
 */
package com.ld.order.feedback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.User;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.List;

public class FeedbackFragment extends BaseFragment {

	private EditText contentInput;
	private Conversation conversation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("用户反馈");
		conversation = new Conversation(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_feedback, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 0 is the id onOptionsItemSelected matches to send; any other id falls through to
		// the base class.
		menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.send))
			.setIcon(R.drawable.send_icon)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case 0:
			sendFeedback();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	private void initViews() {
		contentInput = findView(R.id.et_feedback);
	}
	
	private void sendFeedback() {
		// Trimmed, so input made only of spaces counts as empty and shows the prompt instead of
		// sending.
		String content = contentInput.getText().toString().trim();
		if (!TextUtils.isEmpty(content)) {
			StringBuilder builder = new StringBuilder();
			User user = UserSession.getInstance().getUser();
			// With a user, the message is the nickname label and nickname, the QQ label and qq, a
			// space, then the content label and text; without a user only the content part is
			// sent.
			if (user != null) {
				builder.append("昵称:").append(user.nickname)
						.append(" QQ:").append(user.qq).append(" ");
			}
			builder.append("内容:").append(content);
			conversation.addUserReply(builder.toString());
			conversation.sync(syncListener);

			// The keyboard is hidden as soon as the sync is started, without waiting for its
			// result.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
			}
		} else {
			showToastRes(R.string.input_feedback_content, Toast.LENGTH_SHORT);
		}
	}
	
	private Conversation.SyncListener syncListener = new Conversation.SyncListener() {

		@Override
		public void onSendUserReply(List<Reply> replyList) {
			// Success is judged only by the first reply having status SENT; a null or empty list
			// counts as failure and keeps the typed text for another try.
			if (replyList != null && replyList.size() > 0 && replyList.get(0).getStatus() == Reply.STATUS.SENT) {
				contentInput.setText("");
				showToast("发送成功", Toast.LENGTH_SHORT);
				goBack();
			} else {
				showToast("发送失败", Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onReceiveDevReply(List<DevReply> devReply) {
			
		}
		
	};

}
