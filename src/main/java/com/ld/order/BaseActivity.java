package com.ld.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ld.order.app.AppManager;
import com.ld.order.log.Logger;
import com.umeng.analytics.MobclickAgent;

/**
 * Base activity hosting one fragment in the activity's content view. The intent's extras become
 * the fragment's arguments, and the action bar's up button goes back like the back key.
 */
public class BaseActivity extends SherlockFragmentActivity {

    private static final Logger logger = Logger.forClass(BaseActivity.class);

    /**
     * Asked first when back is pressed; returns true when it has consumed the press.
     */
    public interface BackPressListener {
        boolean onBackPressed();
    }

    private BackPressListener backPressListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("onCreate. [{}]", getClass().getSimpleName());

        // Paired with removeActivity in onDestroy, so AppManager.finishAll reaches this screen.
        AppManager.getInstance().addActivity(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.debug("onResume. [{}]", getClass().getSimpleName());

        MobclickAgent.onResume(this);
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

        logger.debug("onDestroy. [{}]", getClass().getSimpleName());

        AppManager.getInstance().removeActivity(this);
    }

    /**
     * Shows a new instance of the given fragment class in the activity's content view, with the
     * intent's extras as its arguments. After a recreation the restored fragment is kept.
     */
    protected void showFragment(Class<? extends Fragment> clazz) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(android.R.id.content) != null) {
            return;
        }

        logger.debug("show fragment. class={}", clazz.getName());

        Fragment fragment = Fragment.instantiate(this, clazz.getName(), getIntent().getExtras());
        fm.beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * Only one listener is held; a new one replaces the old, and null removes it.
     */
    public void setBackPressListener(BackPressListener listener) {
        backPressListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (backPressListener != null && backPressListener.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes back the same way as the back key, so the listener is asked first.
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
