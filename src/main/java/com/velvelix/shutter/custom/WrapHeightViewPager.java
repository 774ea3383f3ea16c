/*
 * A ViewPager whose height is that of its tallest child instead of filling its parent. After the
 * normal measure, each child is measured again with no height limit, and the largest height
 * becomes the pager's height. Each measure pass then reports the final size to an optional
 * listener.
 */
package com.velvelix.shutter.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * For changing size of content layout of ViewPager
 */
public class WrapHeightViewPager extends ViewPager {

    public interface OnMeasureListener {
        public void onMeasured(int width, int height);
    }// end interface

    private OnMeasureListener onMeasureListener;

    public WrapHeightViewPager(Context context) {
        super(context);
    }

    public WrapHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = 0;
        int childCount = getChildCount();
        // Each child is measured with the pager's own width spec and an UNSPECIFIED height, so it
        // reports its natural height. For example, children of 300 and 450 give 450.
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec
                        .makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (child.getMeasuredHeight() > height) {
                    height = child.getMeasuredHeight();
                }// end if
            }// end for
        }// end if

        // With no children, or with all of them 0 tall, the height chosen by ViewPager.onMeasure
        // is kept.
        if (height > 0) {
            setMeasuredDimension(getMeasuredWidth(), height);
        }// end if

        // The listener is called on every measure pass, which can happen many times, with the size
        // that was actually set.
        if (onMeasureListener != null) {
            onMeasureListener.onMeasured(getMeasuredWidth(), getMeasuredHeight());
        }// end if
    }// end method onMeasure()

    public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
        this.onMeasureListener = onMeasureListener;
    }

}
