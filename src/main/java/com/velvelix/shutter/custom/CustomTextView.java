/*
 * A TextView that applies the same thin asset font as CustomButton in each of its constructors. A
 * load failure goes to Crashlytics and leaves the default typeface.
 */
package com.velvelix.shutter.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadFont(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFont(context);
    }

    public CustomTextView(Context context) {
        super(context);
        loadFont(context);
    }

    private void loadFont(Context context) {
        try {
            // The asset is loaded once per view, with no caching. If the file can't be found, the
            // exception is caught below.
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/Helvetica LT 35 Thin.ttf");
            if (typeface != null) {
                setTypeface(typeface);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
