/*
 * A drop-down popup that shows a list of MenuItem titles. createContentView builds the item list,
 * the adapter and the ListView together, so no addItem call may run before that hook has run.
 * Selected items are drawn in the info colour and all others in white. A tap passes the item and
 * its index to the listener and then dismisses the popup. Only the two-argument addItem tells the
 * adapter about the change; after the other overloads, call refresh to redraw and to scroll to the
 * selected row.
 */
package com.velvelix.shutter.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvelix.shutter.R;
import com.velvelix.shutter.adapter.ItemAdapter;
import com.velvelix.shutter.adapter.ViewHolder;
import com.velvelix.shutter.popup.DropDownPopup;

import java.util.ArrayList;

public class OptionMenu extends DropDownPopup {

    private Context context;

    private ListView listView;
    private ArrayList<MenuItem> items;
    private ItemAdapter<MenuItem> adapter;
    private ItemClickListener itemClickListener;
    private int selectedIndex;

    public OptionMenu(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected View createContentView(Context context) {

        // The layout is inflated without a parent, so no root layout params are applied.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_menu, null);
        items = new ArrayList<>();
        // The adapter wraps the same list that addItem appends to, so a notify is enough to show
        // new rows.
        adapter = new ItemAdapter<MenuItem>(context, R.layout.custom_menu_item, items) {
            @Override
            public void bindItem(ViewHolder h, int position, MenuItem item) {

                TextView tvTitle = (TextView) h.findView(R.id.textview);
                // Each row shows only its title. The MenuItem goes on the tag, and description and
                // resId travel with it for the click listener.
                tvTitle.setTag(item);
                tvTitle.setText(item.title);
                if (item.selected) {
                    tvTitle.setTextColor(context.getResources().getColor(R.color.textinfo_color));
                } else {
                    tvTitle.setTextColor(context.getResources().getColor(R.color.white));
                }
            } // bindItem()
        }; // adapter

        listView = (ListView) view.findViewById(R.id.menu_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is looked up by its position in the adapter, which equals its index in
                // items.
                MenuItem item = adapter.getItem(position);
                if (itemClickListener != null)
                    itemClickListener.onItemClick(view, item, position);
                // The listener runs before dismiss, so it is called while the popup is still
                // showing.
                dismiss();
            }
        });

        return view;
    }

    public void addItem(String title, int resId) {
        items.add(new MenuItem(title, resId));
        adapter.notifyDataSetChanged();
    }

    public void addItem(String title, int resId, boolean selected) {
        items.add(new MenuItem(title, resId, selected));
        // This records the index of the newest selected item; for example, adding a selected item
        // to a list of 3 sets index 3. When several items are selected, the last one added wins,
        // and with none selected the index stays at 0.
        if (selected)
            selectedIndex = items.size() - 1;
    }

    public void addItem(Integer resId, String description, boolean selected) {
        // A null resource id adds nothing.
        if (resId != null) {
            // The title is taken from the string resource, and resId keeps the id itself.
            items.add(new MenuItem(context.getString(resId), description, resId, selected));
            if (selected)
                selectedIndex = items.size() - 1;
        }
    }

    public void refresh() {
        // This scrolls the list to the last item added as selected and then redraws the rows to
        // match the current list.
        listView.setSelection(selectedIndex);
        adapter.notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener l) {
        this.itemClickListener = l;
    }

    public static class MenuItem {
        public String title;
        public String description;
        public int resId;
        public boolean selected;

        public MenuItem(String title, int resId) {
            this.title = title;
            this.resId = resId;
        }

        public MenuItem(String title, int resId, boolean selected) {
            this.title = title;
            this.resId = resId;
            this.selected = selected;
        }

        public MenuItem(String title, String description, int resId, boolean selected) {
            this.title = title;
            this.description = description;
            this.resId = resId;
            this.selected = selected;
        }
    }

    public interface ItemClickListener {
        public void onItemClick(View view, MenuItem item, int index);
    }
}
