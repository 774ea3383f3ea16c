/*
 * A themed, centred progress dialog that sets its layout in the constructor, so the message view
 * exists right away. Because of that, setMessage can change the text at any time, before or after
 * the dialog is shown.
 */
package com.velvelix.shutter.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.velvelix.shutter.R;

public class ProgressDialog extends Dialog {

    private TextView messageView;

    public ProgressDialog(Context context) {
        this(context, R.style.CustomDialog);
    }

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.custom_progress_dialog);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        messageView = (TextView) findViewById(R.id.message);
    }

    public void setMessage(String message) {
        // The guard covers a layout that has no R.id.message view.
        if (messageView != null)
            messageView.setText(message);
    }
}
