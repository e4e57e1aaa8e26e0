package com.fw.luvline.utils;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A BaseAdapter over a list of T; subclasses supply getView. The changing methods (clear,
 * addAll, remove) call notifyDataSetChanged themselves. Not android.widget.ArrayAdapter.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {

    protected List<T> mItems;

    public ArrayAdapter() {
        this(null);
    }

    /**
     * Adapts the given list itself (not a copy); null starts with an empty list.
     */
    public ArrayAdapter(List<T> items) {
        mItems = items != null ? items : new ArrayList<T>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }
}
