/*
 * Backs a RecyclerView with two collections: items, the array passed in or swapped by updateItems,
 * and shown, the rows actually bound. clearItems empties shown, and addRange copies a slice of
 * items back into it. A caller that wants new data shown therefore calls updateItems, then
 * clearItems, then addRange. Holders inflate a row once and are rebound by position from shown.
 */
package com.ralvatec.wifitrack;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abi.wifitrack.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of app icon and title for the main screen lists. updateItems only replaces the items, which
 * may happen off the UI thread; clearItems and addRange change what the list shows.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Binding never reads this array; only addRange copies from it, so a new array given to
     * updateItems shows nothing until addRange runs.
     */
    private AppInfo[] items;
    private final List<AppInfo> shown;

    public AppListAdapter(Context context, AppInfo[] items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        // Copied into a list of its own, so clearing shown leaves items intact.
        shown = new ArrayList<>(Arrays.asList(items));
    }

    public void updateItems(AppInfo[] items) {
        this.items = items;
    }

    public void clearItems() {
        shown.clear();
        notifyDataSetChanged();
    }

    /** Shows items start to start + count - 1 again. */
    public void addRange(int start, int count) {
        // start + count must not exceed items.length, or subList throws; with 10 items, start 8
        // and count 3 fail.
        shown.addAll(Arrays.asList(items).subList(start, start + count));
        notifyItemRangeInserted(start, count);
    }

    public int getCount() {
        return shown.size();
    }

    public View createView(ViewGroup parent) {
        return inflater.inflate(R.layout.app_list_item, parent, false);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(createView(parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppInfo app = shown.get(position);
        holder.icon.setImageDrawable(app.getIcon());
        holder.title.setText(app.getTitle());
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View row) {
            super(row);
            icon = row.findViewById(R.id.app_icon);
            title = row.findViewById(R.id.app_title);
        }
    }
}
