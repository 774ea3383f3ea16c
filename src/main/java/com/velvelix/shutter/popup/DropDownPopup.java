/*
 * Base for a popup that opens below an anchor view and that a subclass fills by implementing
 * createContentView; pressing the menu key closes it while it is showing. createContentView runs
 * inside this constructor, so fields the subclass sets in its own constructor are still unassigned
 * when it is called.
 */
package com.velvelix.shutter.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public abstract class DropDownPopup {
    private PopupWindow popupWindow;

    public DropDownPopup(Context context) {
        View view = createContentView(context);
        // Lets the content view take focus, so it can receive the key events handled below.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_MENU) && (popupWindow.isShowing())) {
                    popupWindow.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });

        popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    protected abstract View createContentView(Context context);

    public void show(View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
