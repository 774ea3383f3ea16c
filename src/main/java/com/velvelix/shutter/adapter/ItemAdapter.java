/*
 * Binds a list to rows of one layout: getView inflates a row only when no recycled view is passed
 * in, keeps a ViewHolder in its tag, and hands holder, position and item to the subclass's
 * bindItem.
 */
package com.velvelix.shutter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list whose rows are inflated from one layout and filled in by bindItem.
 */
public abstract class ItemAdapter<T> extends BaseAdapter {

    private final Context context;
    private final int layoutId;
    /**
     * The list is kept as passed, so getCount and getItem read its current contents.
     */
    private final List<T> items;

    public ItemAdapter(Context context, int layoutId, List<T> items) {
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a place in the list, not a particular
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its holder in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        bindItem((ViewHolder) convertView.getTag(), position, getItem(position));
        return convertView;
    }

    public abstract void bindItem(ViewHolder viewHolder, int position, T item);
}
