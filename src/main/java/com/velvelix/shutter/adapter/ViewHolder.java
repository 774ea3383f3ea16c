package com.velvelix.shutter.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * Holds one row's view and the children found in it, so each is looked up once.
 */
public class ViewHolder {

    private final View itemView;
    private final SparseArray<View> views = new SparseArray<View>();

    public ViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findView(int id) {
        View view = views.get(id);
        // A missing child is stored as null, which reads back as absent, so it is searched for
        // again on each call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
