/*
 * Shows one TextView inside a PopupWindow sized to its text. The constructor builds both, setText
 * and setTextSize change the text in place, and showPopup drops the bubble below the anchor only
 * while it is not already showing.
 */
package com.velvelix.shutter.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvelix.shutter.R;

/**
 * A small text bubble below its anchor. It takes no focus, so the screen under it stays usable.
 */
public class TipView {

    private final View anchor;
    private final TextView textView;
    private final PopupWindow popupWindow;

    public TipView(Context context, View anchor) {
        this.anchor = anchor;
        textView = new TextView(context);
        textView.setTextColor(context.getResources().getColor(R.color.white));
        textView.setBackgroundResource(R.color.textinfo_color);
        // Padding is in pixels: 12 left and right, 4 top and bottom.
        textView.setPadding(12, 4, 12, 4);
        popupWindow = new PopupWindow(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setTextSize(float size) {
        textView.setTextSize(size);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void showPopup() {
        // The check lets callers call this on every update without placing the bubble again.
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchor);
        }
    }

    public void hidePopup() {
        popupWindow.dismiss();
    }
}
