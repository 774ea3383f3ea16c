/*
 * A FrameLayout that is always as tall as it is wide. It takes its width from the parent's spec
 * and then measures itself and its children with that width as an exact size in both directions.
 */
package com.velvelix.shutter.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(final Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        // getDefaultSize returns the spec size for EXACTLY and AT_MOST and returns 0 for
        // UNSPECIFIED. So with an unspecified width, the square comes out as 0 by 0.
        setMeasuredDimension(
                getDefaultSize(0, widthSpec),
                getDefaultSize(0, heightSpec));

        // For example, an AT_MOST 720 width gives a measured width of 720, and the children are
        // then measured at exactly 720 by 720.
        final int squareSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        super.onMeasure(squareSpec, squareSpec);
    }
}
