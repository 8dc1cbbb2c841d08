/*
 * Hosts ExpressComListFragment. start opens it for a result from a fragment and can add an express
 * number under the "express_no" extra.
 */
package com.ld.order.edit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.ld.order.BaseActivity;

/**
 * 选择快递公司页面
 */
public class ExpressComListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showFragment(ExpressComListFragment.class);
    }

    public static void start(Fragment fragment, int requestCode) {
        start(fragment, requestCode, null);
    }

    public static void start(Fragment fragment, int requestCode, String expressNo) {
        Intent intent = new Intent(fragment.getActivity(), ExpressComListActivity.class);

        // A null or empty number is left out of the intent completely.
        if (!TextUtils.isEmpty(expressNo)) {
            intent.putExtra("express_no", expressNo);
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
