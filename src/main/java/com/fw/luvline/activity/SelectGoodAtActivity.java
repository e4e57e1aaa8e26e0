package com.fw.luvline.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.luvline.R;

import java.util.ArrayList;

/**
 * Multi-select list of the "good at" items, each with its icon. The caller passes the whole list
 * (PersonGoodAtHelper.getSelectionList) with the member's current choices flagged; save returns the
 * same list, in the same order, with the new flags.
 */
public class SelectGoodAtActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * The caller sends these two keys in lower case, unlike InputTextActivity's EXTRA_TITLE and
     * EXTRA_ORGINAL_INPUT_TEXT.
     */
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_ORGINAL_INPUT_TEXT = "extra_orginal_input_text";
    public static final String EXTRA_SPECIAL_INTENT = "EXTRA_SPECIAL_INTENT";
    public static final String EXTRA_CALLBACL_TEXT = "EXTRA_CALLBACL_TEXT";

    private String mSpecialCallBack;
    private ArrayList<SelectionListObject> mItems;
    /**
     * The flags as they came in, to tell whether anything changed on save.
     */
    private boolean[] mOrgSelected;
    private SelectionAdapter mAdapter;

    /**
     * One row: the item's text, its icon resource and whether it is chosen. Parcelable so the list
     * travels in the intent both ways.
     */
    public static class SelectionListObject implements Parcelable {
        public String title;
        public int iconRes;
        public boolean isSelected;

        public SelectionListObject(String title, int iconRes, boolean selected) {
            this.title = title;
            this.iconRes = iconRes;
            this.isSelected = selected;
        }

        protected SelectionListObject(Parcel in) {
            title = in.readString();
            iconRes = in.readInt();
            isSelected = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeInt(iconRes);
            dest.writeByte((byte) (isSelected ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SelectionListObject> CREATOR = new Creator<SelectionListObject>() {
            @Override
            public SelectionListObject createFromParcel(Parcel in) {
                return new SelectionListObject(in);
            }

            @Override
            public SelectionListObject[] newArray(int size) {
                return new SelectionListObject[size];
            }
        };
    }

    @Override
    public int getContentView() {
        return R.layout.activity_select_good_at;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        mSpecialCallBack = getIntent().getStringExtra(EXTRA_SPECIAL_INTENT);
        mItems = getIntent().getParcelableArrayListExtra(EXTRA_ORGINAL_INPUT_TEXT);
        mOrgSelected = new boolean[mItems.size()];
        for (int i = 0; i < mItems.size(); i++) {
            mOrgSelected[i] = mItems.get(i).isSelected;
        }

        ListView listView = (ListView) findViewById(R.id.select_good_at_listview);
        mAdapter = new SelectionAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void init() {
        updateActionBarTitle(getIntent().getStringExtra(EXTRA_TITLE), null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SelectionListObject item = mItems.get(position);
        item.isSelected = !item.isSelected;
        mAdapter.notifyDataSetChanged();
    }

    private boolean isSameSelection() {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).isSelected != mOrgSelected[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_good_at, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_save:
                // As in InputTextActivity, an unchanged choice returns RESULT_CANCELED with no
                // extras, so the caller sends nothing to the server.
                if (isSameSelection()) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return true;
                }
                Intent intent = new Intent();
                intent.putExtra(EXTRA_SPECIAL_INTENT, mSpecialCallBack);
                intent.putParcelableArrayListExtra(EXTRA_CALLBACL_TEXT, mItems);
                setResult(RESULT_OK, intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private class SelectionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public SelectionListObject getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectGoodAtActivity.this).inflate(R.layout.view_select_good_at_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.select_good_at_item_icon);
                holder.title = (TextView) convertView.findViewById(R.id.select_good_at_item_txt);
                holder.tick = (ImageView) convertView.findViewById(R.id.select_good_at_item_tick);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SelectionListObject item = getItem(position);
            holder.icon.setImageResource(item.iconRes);
            holder.title.setText(item.title);
            holder.tick.setImageResource(item.isSelected ? R.drawable.tick_box_selected : R.drawable.tick_box);
            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView title;
            ImageView tick;
        }
    }
}
