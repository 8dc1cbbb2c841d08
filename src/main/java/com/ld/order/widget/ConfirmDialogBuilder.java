/*
 * Setters store the title, message, cancelable flag and confirm listener, and return the builder
 * for chaining. show passes the first three to an AlertDialog.Builder, then creates, shows and
 * returns the dialog. Those three are fixed when show runs. The listener field is read only at
 * click time, so a later setOnConfirmListener still takes effect.
 */
package com.ld.order.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds a confirm dialog with a cancel and a confirm button. Only the confirm button reaches the
 * listener, which gets the clicked button as its view; both buttons close the dialog.
 */
public class ConfirmDialogBuilder {

    private Context context;

    private CharSequence title;

    private CharSequence message;

    /**
     * True by default, so the back key dismisses the dialog unless this is set to false.
     */
    private boolean cancelable = true;

    private View.OnClickListener confirmListener;

    public ConfirmDialogBuilder(Context context) {
        this.context = context;
    }

    public ConfirmDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public ConfirmDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public ConfirmDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ConfirmDialogBuilder setOnConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
        return this;
    }

    public AlertDialog show() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (confirmListener != null) {
                            // which is the positive button here, since only that button carries
                            // this handler. With no listener set, the click just closes the
                            // dialog.
                            confirmListener.onClick(((AlertDialog) dialogInterface).getButton(which));
                        }
                    }
                })
                .create();
        dialog.show();
        // Returned so the caller can dismiss the dialog or keep a reference to it.
        return dialog;
    }
}
