/*
 * Fetches a ranked list of members with a POST request that carries the access token, and shows
 * them in a vertical RecyclerView. SyncData parses the list off the main thread into DataModel
 * objects, each holding a member and its images, then swaps them into the adapter. Each row shows
 * a rank title, name with age, distance and likes above a horizontal pager of the member's images.
 * That pager's fragments come from the child fragment manager, so each pager needs its own view
 * id. SpecialPageChangeListener stops the list from taking touches while a pager is moving.
 * Tapping a row opens PersonDetailActivity for that member.
 */
package com.fw.luvline.fragments.subfragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.adapter.FindFriendTopGallerySlideAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.ScreenHelper;
import com.fw.luvline.fragments.BaseHomeActivityFragment;
import com.fw.luvline.model.Images;
import com.fw.luvline.model.MemberDetail;
import com.fw.luvline.ui.NonSwipeViewPager;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.MixPanelHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFindFriendTop extends BaseHomeActivityFragment {

    private RecyclerView mRecyclerView;
    private FindFriendTopRecycleListViewAdapter mAdapter;

    public FragmentFindFriendTop() {
    }

    public static FragmentFindFriendTop newInstance() {
        return new FragmentFindFriendTop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.fragment_findfriend_top, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setup must run before getDataFromInternet so that mAdapter exists when SyncData delivers
        // its result; getView is available here because onCreateView has already returned.
        setup();
        getDataFromInternet();
    }

    private void setup() {
        mAdapter = new FindFriendTopRecycleListViewAdapter(
                R.layout.view_findfriend_top_item,
                new OnViewHolderClickListener<DataModel>() {

                    @Override
                    public void onItemClick(View view, DataModel object) {
                        // Logs the member id and username of the tapped row before opening the
                        // profile.
                        MixPanelHelper.get().event("FIND_FRIEND - TOP - OPEN USER",new MixPanelHelper.MixJsonBuilder().add("MEMBER_ID",object.member.member_id).add("UserName", object.member.username));

                        Intent intent = new Intent(getActivity(),
                                PersonDetailActivity.class);
                        // The member id from the row's DataModel is passed under the key that
                        // PersonDetailActivity reads.
                        intent.putExtra("EXTRA_PEARSON_ITEM_ID",
                                object.member.member_id);
                        getParent().startNewActivity(intent);
                    }
                });
        mRecyclerView = (RecyclerView)getView().findViewById(R.id.recyclerView);
        mRecyclerView.setAdapter(mAdapter);
        // Rows never change the RecyclerView's own size, so it can skip re-measuring itself when
        // items change.
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRecyclerView.setItemAnimator(new DefaultItemAnimator() {
        });
    }

    private void getDataFromInternet() {
        BaseApi.Api api = FWApi.Apis.getTop;

        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());

        // Unlike the GET request in the random tab, this sends the parameter values as a POST
        // through the API descriptor.
        FWApi.get().postJsonObjectRequest(api, mBuilder.create(),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            if (FWApi.isSuccess(response.getString("status"))) {
                                // Only a success status parses the list; otherwise the server
                                // message is logged and the list is left unchanged.
                                new SyncData().execute(response
                                        .getJSONArray("list"));
                            }
                            else {

                                AppLog.e(response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppLog.e("Network Error");
                        showNetworkError();
                        showNetworkError();
                    }
                });
    }

    private class SyncData extends
            AsyncTask<JSONArray, Void, ArrayList<DataModel>> {
        /**
         * The TypeToken keeps the generic list type, so Gson fills each entry's member and images
         * fields by name.
         */
        private ArrayList<DataModel> parse(JSONArray json) {
            Type type = new TypeToken<ArrayList<DataModel>>() {
            }.getType();
            Gson gson = new Gson();
            return gson.fromJson(json.toString(), type);
        }

        @Override
        protected ArrayList<DataModel> doInBackground(JSONArray... params) {
            return parse(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<DataModel> d) {
            // replaceData only swaps the list reference, so this full notify is what makes the
            // RecyclerView rebind every row.
            mAdapter.replaceData(d);
            mAdapter.notifyDataSetChanged();
        }

    };

    private class FindFriendTopRecycleListViewAdapter
            extends
            RecyclerView.Adapter<FindFriendTopRecycleListViewAdapter.ViewHolder>
            implements View.OnClickListener {
        private List<DataModel> items = new ArrayList<DataModel>();
        private int itemLayout;
        private OnViewHolderClickListener<DataModel> itemClickListener;

        public FindFriendTopRecycleListViewAdapter(
                int itemLayout,
                OnViewHolderClickListener<DataModel> vhClickListener) {
            this.itemLayout = itemLayout;
            this.itemClickListener = vhClickListener;
        }

        // to replace data
        public void replaceData(ArrayList<DataModel> d) {
            // The given list becomes the adapter's backing list itself, and callers must notify
            // the adapter afterwards.
            items = d;
        }

        public void add(DataModel item, int position) {
            // position must be between 0 and the current size inclusive, and only that one
            // insertion is announced for animation.
            items.add(position, item);
            notifyItemInserted(position);
        }

        public void remove(DataModel item) {
            int position = items.indexOf(item);
            // The item must be in the list: indexOf returns -1 when it is absent, and remove(-1)
            // throws.
            items.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // Reads the DataModel that onBindViewHolder stored in the row view's tag.
                final DataModel status = (DataModel)v.getTag();
                itemClickListener.onItemClick(v, status);
            }
        }

        @Override
        public FindFriendTopRecycleListViewAdapter.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    itemLayout, parent, false);
            // Each holder gets the same click listener, which it calls with the row view and its
            // bound DataModel.
            ViewHolder viewHolder = new ViewHolder(v, itemClickListener);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder mViewHolder, int position) {
            DataModel data = items.get(position);
            // The tag is read back by ViewHolder.onClick, so a click always reports the data bound
            // most recently to that row.
            mViewHolder.itemView.setTag(data);
            // each pager needs its own id for its child fragments
            mViewHolder.mViewPager.setId(2131623963 + position);

            // Shows the 1-based rank followed by AppConfig.suffixes at index position + 1; for
            // example, row 0 shows "1" plus suffixes[1]. The array needs at least getItemCount() +
            // 1 entries.
            mViewHolder.mTitle
                    .setText((position + 1) + AppConfig.suffixes[position + 1]);
            mViewHolder.mDistance.setText(data.member.distinct);
            mViewHolder.total_like.setText(data.member.like);
            // An age of 0 is left out, so the line shows the username alone; an age of 25 gives
            // the username followed by ", 25".
            mViewHolder.mName.setText(data.member.username
                    + (data.member.age != 0 ? (", " + data.member.age) : ""));


            // When the member has no images, a one-entry list is built with a time-based id and a
            // fixed URL, so the pager still gets one page for this member.
            if (data.images.size() == 0) {
                ArrayList<Images> fakeData = new ArrayList<Images>();
                fakeData.add(new Images(System.currentTimeMillis() + "",
                        "http://www.dummysite12345678.com/"));
                mViewHolder.mViewPager
                        .setAdapter(new FindFriendTopGallerySlideAdapter(
                                getChildFragmentManager(), data.member.member_id,fakeData));
            }
            else {
                mViewHolder.mViewPager
                        .setAdapter(new FindFriendTopGallerySlideAdapter(
                                getChildFragmentManager(), data.member.member_id,data.images));
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener {
            private NonSwipeViewPager mViewPager;
            private TextView mTitle, mName, mDistance, total_like;
            private ImageView mGalleryLine;

            private OnViewHolderClickListener<DataModel> mListener;

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    final DataModel status = (DataModel)itemView.getTag();
                    mListener.onItemClick(itemView, status);
                }
            }

            public ViewHolder(
                    View itemView,
                    OnViewHolderClickListener<DataModel> l) {
                super(itemView);
                this.mListener = l;
                // The whole row is clickable; the pager and text views inside it are located once
                // here instead of on every bind.
                itemView.setOnClickListener(this);

                mViewPager = (NonSwipeViewPager)itemView
                        .findViewById(R.id.findfriend_top_item_vp);
                total_like = (TextView)itemView.findViewById(R.id.total_like);
                mTitle = (TextView)itemView
                        .findViewById(R.id.findfriend_top_item_title);
                mName = (TextView)itemView
                        .findViewById(R.id.findfriend_top_item_name);
                mDistance = (TextView)itemView
                        .findViewById(R.id.findfriend_top_item_distance);
                mGalleryLine = (ImageView)itemView
                        .findViewById(R.id.galley_line);
                // Multiplying by black removes every colour channel and then adds the theme grey,
                // so the line image draws in solid grey whatever its own colours are.
                ColorFilter filter = new LightingColorFilter(Color.BLACK,
                        getResources().getColor(R.color.apptheme_grey));
                mGalleryLine.setColorFilter(filter);

                View v = itemView.findViewById(R.id.top_container);

                // The same LayoutParams object is given to both the pager and top_container, so
                // both get full width and the gallery height.
                ViewGroup.LayoutParams lpp = mViewPager.getLayoutParams();
                lpp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lpp.height = AppConfig.getGalleryHeight();

                mViewPager.setLayoutParams(lpp);
                // A negative margin pulls neighbouring pages into view; for example, with a screen
                // width of 1080 and a gallery height of 600, the margin is -(480 * 2 / 3) = -320
                // pixels.
                mViewPager.setPageMargin(-(ScreenHelper.getScreenWidth() - AppConfig
                        .getGalleryHeight()) * 2 / 3);
                v.setLayoutParams(lpp);

                mViewPager
                        .setOnPageChangeListener(new SpecialPageChangeListener());
                // Keeps up to three pages on each side of the current one alive, so the pages
                // peeking in through the negative margin stay built.
                mViewPager.setOffscreenPageLimit(3);
            }
        }
    }

    private class SpecialPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int i, float v, int i2) {}

        @Override
        public void onPageSelected(int i) {}

        @Override
        public void onPageScrollStateChanged(int state) {
            // While a pager is dragging or settling, the RecyclerView and its parents are told not
            // to intercept touches, so vertical scrolling cannot take over a horizontal swipe.
            // Interception is allowed again once the pager is idle.
            boolean disallowIntercept = (state != ViewPager.SCROLL_STATE_IDLE);
            mRecyclerView.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    /**
     * View click listener.
     */
    public interface OnViewHolderClickListener<T> {
        /**
         * Receives the clicked row view and the DataModel that was bound to it.
         */
        public void onItemClick(View view, T data);
    }

    private class ListItemClickListener implements android.view.View.OnClickListener {
        private String id;

        public ListItemClickListener(String memberid) {
            id = memberid;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(),
                    PersonDetailActivity.class);
            intent.putExtra("EXTRA_PEARSON_ITEM_ID", id);
            getParent().startNewActivity(intent);
            // Applies the slide_in and stack_push animations to the switch into the detail screen.
            getParent().overridePendingTransition(
                    R.anim.slide_in,
                    R.anim.stack_push);
        }

    }

    /**
     * Gson builds one of these for each entry of the server's list, filling member and images from
     * the keys of the same name.
     */
    private class DataModel {
        public MemberDetail member;
        public ArrayList<Images> images;

    }
}
