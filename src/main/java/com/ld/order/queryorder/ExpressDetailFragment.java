/*
 * Shows a parcel-tracking web page for the carrier type and post id passed in the fragment
 * arguments, and routes the activity's back key into the page's own history. onCreate reads both
 * arguments and registers this fragment as the back listener of its ExpressDetailActivity host.
 * onActivityCreated builds the WebView once the layout exists. Its WebViewClient keeps every
 * navigation inside the view until the page goes to the callback marker.
 */
package com.ld.order.queryorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ld.order.BaseActivity;
import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.log.Logger;

public class ExpressDetailFragment extends BaseFragment implements
        BaseActivity.BackPressListener {

    private static final Logger logger = Logger
            .forClass(ExpressDetailFragment.class);

    private String expressType;
    private String postId;
    private WebView webView;
    private TextView tipsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("快递详情");

        expressType = getArguments().getString("type");
        postId = getArguments().getString("post_id");

        ((ExpressDetailActivity) getActivity()).setBackPressListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_express_detail, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadExpressPage();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadExpressPage() {
        // The views are looked up here rather than in onCreate because the layout is only inflated
        // in onCreateView.
        tipsView = findView(R.id.tv_tips);
        webView = findView(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A URL containing the callback marker, which is the same text sent below as the
                // callbackurl parameter, leaves this screen through goBack and is not loaded.
                // Returning true in both branches means the WebView never navigates on its own.
                if (!TextUtils.isEmpty(url)
                        && url.contains("com.ld.order.callback")) {
                    goBack();
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Swaps the tips view out for the page whenever any page finishes loading,
                // including later navigations.
                tipsView.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // Type and post id are formatted in exactly as given, with no URL encoding, and a null
        // value becomes the text null.
        String url = String.format("http://m.kuaidi100.com/index_all.html?type=%s&postid=%s&callbackurl=%s",
                expressType, postId, "com.ld.order.callback");
        logger.warn("query express info. url = {}", url);
        webView.loadUrl(url);
    }

    @Override
    public boolean onBackPressed() {
        boolean pressed = false;
        // Returns true only when a page was popped from the WebView history; false reports that
        // the press was not consumed here.
        if (webView.canGoBack()) {
            webView.goBack();
            pressed = true;
        }
        return pressed;
    }
}
