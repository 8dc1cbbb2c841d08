/*
 * Hosts ExpressDetailFragment as the activity's content; start launches it from a fragment and
 * puts the given type and id into the "type" and "post_id" extras of the launching Intent.
 */
package com.ld.order.queryorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ld.order.BaseActivity;

public class ExpressDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(ExpressDetailFragment.class);
    }

    public static void start(Fragment fragment, String type, String id) {
        Intent intent = new Intent(fragment.getActivity(), ExpressDetailActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("post_id", id);
        fragment.startActivity(intent);
    }

}
