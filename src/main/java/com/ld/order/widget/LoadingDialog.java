/*
 * Builds a progress dialog entirely in code. The constructor drops the title bar and lays out a
 * spinner and a text view in one horizontal row. setMessage can change the text at any time.
 * DialogBuilder keeps a message, and build creates the dialog with that message but doesn't show
 * it, so the caller must call show.
 */
package com.ld.order.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Untitled dialog with a spinning ProgressBar and a message beside it, built in code.
 */
public class LoadingDialog extends Dialog {

    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        // Must come before setContentView. Requesting a window feature after content is set throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Converted to pixels, so at density 2.0 this is 32 px.
        int padding = dp(context, 16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Reuses the padding value as the gap between the spinner and the text.
        params.leftMargin = padding;
        layout.addView(messageView, params);

        setContentView(layout);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    private static int dp(Context context, int value) {
        // The float result is truncated by the cast. For example, 16dp at density 1.33 is 21.28,
        // which gives 21.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Collects the message and builds the dialog with it.
     */
    public static class DialogBuilder {

        private Context context;

        /**
         * Stays null if never set, and setText(null) then shows an empty label.
         */
        private CharSequence message;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public LoadingDialog build() {
            // Each build makes a new dialog, so calling build twice gives two separate dialogs.
            LoadingDialog dialog = new LoadingDialog(context);
            dialog.setMessage(message);
            return dialog;
        }
    }
}
