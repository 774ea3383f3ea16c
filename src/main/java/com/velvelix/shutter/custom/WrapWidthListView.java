/*
 * A ListView whose width is set by its widest row and not by its parent. On each measure,
 * getContentWidth measures every adapter row. A non-empty width is raised to at least the first
 * value that BitmapUtils reports for bg_options. The result plus the left and right padding is
 * then forced as an exact width.
 */
package com.velvelix.shutter.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvelix.shutter.R;
import com.velvelix.shutter.util.BitmapUtils;

/**
 * ListView with wrap_content width instead of match_parent
 */
public class WrapWidthListView extends ListView {

    /**
     * This is cached after the first lookup. A looked-up value of 0 means it is fetched again on
     * every measure.
     */
    private int minWidth = 0;

    public WrapWidthListView(Context context) {
        super(context);
    }

    public WrapWidthListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapWidthListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int contentWidth = getContentWidth();
        if (minWidth == 0) {
            minWidth = BitmapUtils.getResourceSize(getContext().getResources(), R.drawable.bg_options)[0];
        }
        // An empty adapter gives 0, which is not raised. For example, rows of 120 and 180 with a
        // minimum of 200 and 8 padding per side give 216.
        if (contentWidth > 0 && contentWidth < minWidth) {
            contentWidth = minWidth;
        }

        // The parent's width spec is ignored.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(contentWidth + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getContentWidth() {

        View v = null;
        // An adapter must be set before the first measure pass.
        ListAdapter adapter = getAdapter();
        final int adapterCount = adapter.getCount();
        int contentWidth = 0;
        for (int position = 0; position < adapterCount; position++) {
            // One row view is reused as the convertView for every position, but each row is still
            // bound and measured on each pass.
            v = adapter.getView(position, v, this);
            v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            final int childWidth = v.getMeasuredWidth();
            contentWidth = Math.max(contentWidth, childWidth);
        }// end for
        return contentWidth;
    }// end method getContentWidth()

}
