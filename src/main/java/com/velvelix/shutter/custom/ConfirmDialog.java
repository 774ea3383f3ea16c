/*
 * A themed two-button confirmation dialog. After onCreate inflates the layout, bindViews wires
 * both buttons to onClick and copies any stored title or message into it. Text is read only once,
 * on creation, so setMessage has to run before the dialog is first created or shown; later calls
 * change only the stored string. Either button closes the dialog and then calls its listener, if
 * one is set.
 */
package com.velvelix.shutter.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvelix.shutter.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    public interface ConfirmListener {
        public void onConfirm();
    }

    public interface CancelListener {
        public void onCancel();
    }

    private String title;
    private String message;
    private ConfirmListener confirmListener;
    private CancelListener cancelListener;
    private Button confirmButton;
    private Button cancelButton;

    public ConfirmDialog(Context context) {
        // Without an explicit theme, the dialog uses R.style.CustomDialog.
        this(context, R.style.CustomDialog);
    }

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_alert_dialog);
        // The buttons and text views exist only after setContentView, so binding has to come
        // second.
        bindViews();
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setMessage(int messageResId) {
        // The resource is resolved now, but the text only reaches the screen when bindViews runs.
        message = getContext().getString(messageResId);
    }

    private void bindViews() {
        confirmButton = (Button) findViewById(R.id.dialog_confirm_btn);
        cancelButton = (Button) findViewById(R.id.dialog_cancel_btn);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // A null or empty title keeps whatever text the layout itself defines.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.dialog_title)).setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            ((TextView) findViewById(R.id.dialog_message)).setText(message);
        }
    }// end method bindViews()

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm_btn:
                // The dialog is already dismissed when the callback runs, so the listener never
                // sees it on screen.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }// end if
                break;
            case R.id.dialog_cancel_btn:
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }// end if
                break;
        }
    }// end method onClick()

}
