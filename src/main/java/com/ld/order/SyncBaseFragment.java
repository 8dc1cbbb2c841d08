/*
 * Adds a sync action to a fragment's options menu and shows how a SyncManager sync is going.
 * Choosing the action starts syncAll only when a user is signed in. The shared listener shows a
 * progress dialog and a result toast unless the sync runs silently, and it broadcasts an update
 * action whenever a sync succeeds. The listener is added in onResume and removed in onDestroy.
 */
package com.ld.order;

import android.content.Intent;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.Result;
import com.ld.order.log.Logger;
import com.ld.order.server.SyncManager;

public abstract class SyncBaseFragment extends BaseFragment {
    private static final Logger LOG = Logger.forClass(SyncBaseFragment.class);

    /**
     * The silently flag from SyncManager decides whether any progress dialog or toast is shown.
     * The broadcast is sent either way.
     */
    private SyncManager.SyncListener syncListener = new SyncManager.SyncListener() {
        @Override
        public void onStart(boolean silently) {
            if (!silently) {
                showLoading("正在同步数据...");
            }
        }

        @Override
        public void onResult(Result result, boolean silently) {
            // The sync may finish after this screen is gone; isAdded keeps the UI calls from
            // running then.
            if (isAdded()) {
                if (!silently) {
                    dismissLoading();
                }
                // Only a non-null result with code 200 counts as success. Anything else is treated
                // as a failure.
                if (result != null && result.code == 200) {
                    if (!silently) {
                        showToast("同步完成", Toast.LENGTH_SHORT);
                    }
                    // Other screens listening for this action can reload their data once the sync
                    // has succeeded.
                    getActivity().sendBroadcast(new Intent("com.ld.order.ACTION_UPDATE"));
                } else {
                    if (!silently) {
                        showToast("同步失败，请重试", Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 0 is the value matched by case 0 in onOptionsItemSelected.
        menu.add(Menu.NONE, 0, Menu.NONE, "同步数据").setIcon(R.drawable.refresh_icon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case 0:
            if (UserSession.getInstance().getUser() != null) {
                SyncManager.getInstance().syncAll();
            } else {
                showToast("您尚未登录，请先登录", Toast.LENGTH_SHORT);
            }
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener stays until the screen is destroyed, so a sync that ends while paused
        // still closes the progress it showed.
        SyncManager.getInstance().addListener(syncListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the addListener call in onResume.
        SyncManager.getInstance().removeListener(syncListener);
    }
}
