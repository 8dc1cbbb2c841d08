/*
 * Hosts the main screen: a sliding menu behind a tabbed content fragment, with a login panel added
 * on top of the menu. onCreate wires the menu, the tab fragment's page listener and the menu's
 * close listener, which share currentPage to keep the sliding gesture on only for the first tab.
 * loginListener is registered with the shared RequestManager in onCreate and removed in onDestroy.
 * Each onResume calls autoLogin, which starts a login when no user is in the session. The listener
 * then updates the menu's account state, stores the user on a 200 code and calls syncAfterLogin.
 */
package com.ld.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.Result;
import com.ld.order.log.Logger;
import com.ld.order.request.LoginView;
import com.ld.order.request.RequestManager;
import com.ld.order.request.RequestTask;
import com.ld.order.setting.AppUpdateManager;
import com.ld.order.server.SyncManager;
import com.ld.order.util.CommonUtils;
import com.ld.order.util.UserPreferences;
import com.ld.order.widget.ToastUtils;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends SlidingFragmentActivity {

    private static final Logger logger = Logger.forClass(MainActivity.class);

    private MenuFragment menuFragment;

    private AppUpdateManager updateManager;

    /**
     * Last page index reported by the tab fragment. It starts at 0, the first tab, where sliding
     * is enabled, and the menu close listener reads it.
     */
    private int currentPage = 0;

    /**
     * Login/logout panel which can be showed on the [Main] page.
     */
    private LoginView statusPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);

        setBehindContentView(R.layout.menu_frame);
        final SlidingMenu slidingMenu = getSlidingMenu();
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                // menuFragment is assigned further down in onCreate; this runs only when the menu
                // opens, after onCreate has returned, so the field is set by then.
                menuFragment.refreshMenu();
            }
        });
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {

                // Re-applies the page rule after the menu closes. The home button enables sliding
                // before opening the menu, so without this, sliding would stay on for pages other
                // than 0.
                if (currentPage == 0) {
                    slidingMenu.setSlidingEnabled(true);
                } else {
                    slidingMenu.setSlidingEnabled(false);
                }

            }
        });

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        menuFragment = new MenuFragment();
        menuFragment.setClickListener(new MenuFragment.MenuClickListener() {
            @Override
            public void onItemClick(int position) {

                UserSession session = UserSession.getInstance();
                // A menu click while logged out only shows the login panel; for a logged-in user
                // this listener does nothing.
                if(session.getUser() == null) {

                    statusPanel.show();

                }
            }
        });

        fragmentTransaction.replace(R.id.menu_frame, menuFragment);

        OrderTabsFragment tabsFragment = new OrderTabsFragment();
        tabsFragment.setOnPageSelectedListener(new OrderTabsFragment.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Example: selecting tab 2 stores 2 and turns the sliding gesture off; returning
                // to tab 0 turns it back on.
                if (position == 0) {
                    slidingMenu.setSlidingEnabled(true);
                } else {
                    slidingMenu.setSlidingEnabled(false);
                }
            }
        });
        fragmentTransaction.replace(R.id.content_frame, tabsFragment);

        // The menu and the content fragment are put in place by one transaction.
        fragmentTransaction.commit();

        // customize the SlidingMenu
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.sliding_menu_shade);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // The menu opens by itself only after a version change, and only while addIfAbsent reports
        // the key as new. post queues showMenu so that it runs after onCreate has finished.
        if (CommonUtils.checkVersionUpdated(this)) {

            // check if we should show the sliding menu
            if (CommonUtils.addIfAbsent("SlidingMenu.show")) {

                slidingMenu.post(new Runnable() {
                    @Override
                    public void run() {
                        slidingMenu.showMenu(false);
                    }
                });

            }
        }

        // Paired with removeListener in onDestroy.
        RequestManager.getInstance().addListener(loginListener);

        // Created hidden and added to the sliding menu's view. The menu click listener and onKeyUp
        // use it.
        statusPanel = new LoginView(this);
        statusPanel.setVisibility(View.GONE);

        slidingMenu.addView(statusPanel);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs only on a fresh start, not on recreation. In that case updateManager stays null,
        // which onDestroy checks.
        if (savedInstanceState == null) {
            updateManager = new AppUpdateManager(this);
            updateManager.checkUpdate();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.debug("onResume. [{}]", getClass().getSimpleName());

        MobclickAgent.onResume(this);

        autoLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();

        logger.debug("onPause. [{}]", getClass().getSimpleName());

        MobclickAgent.onPause(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (updateManager != null) {
            updateManager.release();
        }

        RequestManager.getInstance().removeListener(loginListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branch order matters: requestCode 4 with a user in the session wins whatever resultCode
        // is. resultCode 2 is checked only otherwise, and every other result goes to the
        // superclass.
        if (requestCode == 4 &&
                UserSession.getInstance().getUser() != null) {

            // update account state to logged in
            menuFragment.updateAccountState(2);
            statusPanel.hide();

        } else if (resultCode == 2) {

            // user logout.
            menuFragment.updateAccountState(0);

            // Shown by setting visibility directly, while the other paths use show() and hide().
            statusPanel.setVisibility(View.VISIBLE);

        } else {

            super.onActivityResult(requestCode, resultCode, data);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            // If the menu is open, this closes it. Otherwise it pops one back stack entry, or,
            // with an empty back stack, it enables sliding and opens the menu; the close listener
            // later restores the per-page setting.
            case android.R.id.home: {

                SlidingMenu menu = getSlidingMenu();
                if (menu.isMenuShowing()) {

                    toggle();

                } else {

                    FragmentManager fm = getSupportFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    } else {
                        menu.setSlidingEnabled(true);
                        toggle();
                    }

                }

            }
            break;

            default: {
                result = super.onOptionsItemSelected(item);
            }
            break;

        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;

        // The back key closes a visible login panel and returns true to consume the event; any
        // other key, or a hidden panel, gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && statusPanel.getVisibility() == View.VISIBLE) {

            statusPanel.hide();

        } else {

            result = super.onKeyUp(keyCode, event);

        }

        return result;
    }

    /**
     * Login if auto-login enabled.
     */
    private void autoLogin() {
        // Runs on every resume. It does nothing when a user is already in the session or when
        // either stored value is empty.
        UserSession session = UserSession.getInstance();
        if (session.getUser() == null) {
            final String phone = UserPreferences.getInstance().getPhone();
            final String password = UserPreferences.getInstance().getPassword();

            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {

                RequestManager requestManager = RequestManager.getInstance();
                requestManager.requestWithMode(phone, password, true);

            }
        }
    }

    /**
     * Instance initialisers run before onCreate, so this listener already exists when onCreate
     * registers it.
     */
    private RequestTask.RequestListener loginListener = new RequestTask.RequestListener() {
        @Override
        public void onStart() {

            // update account state to logging in
            menuFragment.updateAccountState(1);

        }

        @Override
        public void onFinish(Result data, boolean isError) {

            // Success needs a non-null result with code 200; a null result or any other code
            // counts as failure. isError only suppresses the toast: the account state is updated
            // in both branches either way.
            if (data != null && data.code == 200) {

                // Login successfully.
                UserSession session = UserSession.getInstance();
                session.setUser(data.user);

                // update account state to logged in
                menuFragment.updateAccountState(2);

                if (!isError) {
                    ToastUtils.showToast(MainActivity.this, "登录成功", Toast.LENGTH_SHORT);
                }

                // Called after the session user has been set, so syncAfterLogin's user check
                // passes here.
                syncAfterLogin();

            } else {

                // update account state to logged out
                menuFragment.updateAccountState(0);

                if (!isError) {
                    ToastUtils.showToast(MainActivity.this, "登录失败", Toast.LENGTH_SHORT);
                }

            }

        }
    };

    /*
     * Sync operations to perform after user login.
     */
    private void syncAfterLogin() {

        UserPreferences preferences = UserPreferences.getInstance();

        // Syncs only when the auto-sync preference is on and a user is in the session.
        if (preferences.isAutoSync() && UserSession.getInstance().getUser() != null) {

            SyncManager.getInstance().syncAllForced();

        }

    }

}
