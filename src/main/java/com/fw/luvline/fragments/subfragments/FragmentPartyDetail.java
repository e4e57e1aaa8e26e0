/*
 * Shows one event's details: newInstance puts the event id in the arguments, onCreate reads it,
 * and onActivityCreated binds the views and starts the fetch. A successful JSON reply is turned
 * into an EventDetailModel on a SyncData background task, and onPostExecute fills the title,
 * content sections, image gallery and buttons, then shows the information container that setup
 * hid. The Save, Join and Invite buttons go through onClick: Save posts a bookmark toggle, Join
 * opens EventApplyActivity, and Invite opens InviteFriendActivity. onStop cancels a parse that is
 * still running and flags a reload that onStart performs, and a RESULT_OK reply for request code
 * 10030 fetches the details again.
 */
package com.fw.luvline.fragments.subfragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.EventApplyActivity;
import com.fw.luvline.activity.EventDetailActivity;
import com.fw.luvline.activity.InviteFriendActivity;
import com.fw.luvline.adapter.PartyGallerySlideFragmentAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.ScreenHelper;
import com.fw.luvline.fragments.BaseFragment;
import com.fw.luvline.model.EventDetailModel;
import com.fw.luvline.ui.NonSwipeViewPager;
import com.fw.luvline.ui.htmltextview.HtmlTextView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ViewPressEffectHelper;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPartyDetail extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key under which newInstance stores the event id and onCreate reads it back.
     */
    public static final String EXTRA_PARTY_ID = "ExtraPartyId";

    private LayoutInflater mInflater;
    private NonSwipeViewPager mViewPager;

    //view models
    private TextView mName;
    private TextView mDistinct;
    private LinearLayout mDataContainer;
    private Button mBtnSave;
    private Button mBtnJoin;
    private Button mBtnInvite;
    private TextView mTVattended;
    private TextView mTextViewEventSummary;

    /**
     * The parse task in flight, or null; getSyncData and onStop cancel it, and onPostExecute
     * clears it.
     */
    private SyncData mSyncData;
    /**
     * Set only when onStop cancels a running parse, so onStart fetches the data again instead of
     * leaving the screen half filled.
     */
    private boolean mReloadOnStart;
    /**
     * Filled by onPostExecute; updateFav, updateAttended, joinParty and the bookmark response all
     * read it.
     */
    private EventDetailModel mEventDetailModel;
    /**
     * Null when no id was passed; getDataFromInternet then sends no request.
     */
    private String mEventId;

    public static FragmentPartyDetail newInstance(String partyId) {
        FragmentPartyDetail fragment = new FragmentPartyDetail();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PARTY_ID, partyId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_party_deatil_about, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EXTRA_PARTY_ID, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept for addContainer, which inflates one section view for each detail entry.
        mInflater = LayoutInflater.from(getActivity());

        setup();
    }

    private void setup() {

        // Hidden until the first parse finishes; onPostExecute makes it visible again.
        getView().findViewById(R.id.view_event_information_container).setVisibility(View.GONE);

        mViewPager = (NonSwipeViewPager) getView().findViewById(R.id.gallery);

        ViewGroup.LayoutParams ParamsForMainImage = mViewPager.getLayoutParams();
        ParamsForMainImage.width = ViewGroup.LayoutParams.MATCH_PARENT;
        ParamsForMainImage.height = AppConfig.getGalleryHeight();
        mViewPager.setLayoutParams(ParamsForMainImage);

        // A negative margin pulls neighbouring pages closer so they overlap. For example, with a
        // 1080 px screen and a 600 px gallery height the margin is -(1080 - 600) * 2 / 3 = -320
        // px.
        mViewPager.setPageMargin(-(ScreenHelper.getScreenWidth() - AppConfig.getGalleryHeight()) * 2 / 3);

        mName = (TextView) getView().findViewById(R.id.findfriend_top_item_name);
        mDistinct = (TextView) getView().findViewById(R.id.findfriend_top_item_distance);
        mDataContainer = (LinearLayout) getView().findViewById(R.id.detail_content_container);

        mBtnSave = (Button) getView().findViewById(R.id.btn_party_save);
        mBtnSave.setOnClickListener(this);
        mBtnJoin = (Button) getView().findViewById(R.id.btn_party_confirm);
        mBtnJoin.setOnClickListener(this);
        mBtnInvite = (Button) getView().findViewById(R.id.btn_party_invite_friend);
        mBtnInvite.setOnClickListener(this);
        mTVattended = (TextView) getView().findViewById(R.id.textview_attended);

        ViewPressEffectHelper.attach(mBtnJoin);
        ViewPressEffectHelper.attach(mBtnInvite);
        ViewPressEffectHelper.attach(mBtnSave);

        mTextViewEventSummary = (TextView) getView().findViewById(R.id.textview_party_summary);
        // Called only after every view field is bound, because the response path writes to those
        // fields.
        getDataFromInternet();
    }

    private void getDataFromInternet() {

        if (mEventId != null) {
            BaseApi.Api api = FWApi.Apis.eventDetail;
            BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder();
            // The values are added in the order the eventDetail API expects: access token first,
            // then event id.
            mBuilder.add(AppConfig.getAccessToken()).add(mEventId);
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(api.getApiUrlWithoutAppendCurrentTimeMillis())
                    .append(mBuilder.createParamStringWithoutTimeMillis(api));
            // The query string carries the access token, so only the base URL is logged
            AppLog.e("urlBuilder : " + api.getApiUrlWithoutAppendCurrentTimeMillis());

            FWApi.get().getJsonObjectRequest(urlBuilder.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // On success, the "detail" object is parsed off the main thread. Otherwise
                        // only the server message is logged, and a missing key ends in the printed
                        // JSONException.
                        if (FWApi.isSuccess(response.getString("status"))) {
                            getSyncData(response.getJSONObject("detail"));
                        } else {
                            AppLog.e(response.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppLog.e("Network Error");
                    showNetworkError();
                }
            });
        }
    }

    private void getSyncData(JSONObject json) {
        // Cancelling the older task means only the newest response updates the views; a cancelled
        // AsyncTask does not run onPostExecute.
        if (mSyncData != null) {
            mSyncData.cancel(true);
            mSyncData = null;
        }
        mSyncData = new SyncData();
        mSyncData.execute(json);
    }

    public EventDetailActivity getParent() {
        return (EventDetailActivity) getActivity();
    }

    /**
     * A bookmark value of 1 gives the filled "saved" style. Any other value, including 0, gives
     * the outlined "save" style.
     */
    private void updateFav() {
        if (mEventDetailModel.bookmark == 1) {
            mBtnSave.setBackgroundResource(R.drawable.btn_green);
            mBtnSave.setTextColor(getResources().getColor(R.color.white));
            mBtnSave.setText(R.string.party_saved);
        } else {
            mBtnSave.setBackgroundResource(R.drawable.btn_green_normal);
            mBtnSave.setTextColor(getResources().getColor(R.color.l_green));
            mBtnSave.setText(R.string.party_save);
        }
    }

    private void updateAttended() {
        //party full
        int remainingCount = mEventDetailModel.event.people_number - mEventDetailModel.event.attend_count;
        // Seats left are people_number minus attend_count. For example, 20 - 20 = 0 makes the
        // event full, which hides Join, Invite and the gap between them.
        if (remainingCount <= 0) {
            mTVattended.setText(R.string.party_full);
            mTVattended.setVisibility(View.VISIBLE);
            mBtnJoin.setVisibility(View.GONE);
            mBtnInvite.setVisibility(View.GONE);
            getView().findViewById(R.id.view_party_btn_gap).setVisibility(View.GONE);
        } else if (mEventDetailModel.event.once.equalsIgnoreCase("no") || mEventDetailModel.attended != 1) {
            mTVattended.setVisibility(View.GONE);
            mBtnJoin.setVisibility(View.VISIBLE);
        } else {
            mTVattended.setVisibility(View.VISIBLE);
            mBtnJoin.setVisibility(View.GONE);
        }
    }

    private String getRemaining(int remind_day) {
        String result = "";
        // Integer division picks the unit. For example, 200 days gives 0 years and the text "200"
        // plus the day string, while 400 days gives 1 year and the text "1" plus the year string,
        // dropping the leftover 35 days.
        int year = remind_day / 365;
        if (year < 1) {
            result = remind_day % 365 + getString(R.string.daytxt);
        } else {
            result = Math.abs(remind_day / 365) + getString(R.string.year);
        }
        return result;
    }

    private void setupEventInfo(String title, int remind_day) {
        // The prefix and remaining-time text are joined before HTML parsing, so markup in the
        // string resources takes effect.
        mDistinct.setText(Html.fromHtml(getString(R.string.remaining) + getRemaining(remind_day)));
        mName.setText(title);
    }

    private void addContainer(String title, String birthday, String content) {
        View v = mInflater.inflate(R.layout.view_person_content_item, null, false);
        View header = v.findViewById(R.id.header);
        TextView txt1 = (TextView) header.findViewById(R.id.txt1);
        txt1.setText(title);
        // A null second value hides the second header text; onPostExecute always passes null here.
        if (birthday == null) {
            header.findViewById(R.id.txt2).setVisibility(View.GONE);
        } else {
            TextView txt2 = (TextView) header.findViewById(R.id.txt2);
            txt2.setText(birthday);
        }
        HtmlTextView ht = (HtmlTextView) v.findViewById(R.id.content);

        ht.setHtmlFromString(content, false);
        // The edit icon in the shared item layout is hidden because these sections are read-only.
        header.findViewById(R.id.img_edit).setVisibility(View.GONE);

        mDataContainer.addView(v);
    }

    private void inviteFriend() {
        Intent intent = new Intent(getActivity(), InviteFriendActivity.class);
        intent.putExtra("EXTRA_EVENT_ID", mEventId);
        startActivity(intent);
    }

    private void joinParty() {
        AppLog.d("mEventDetailModel.event.number_every_time : " + mEventDetailModel.event.number_every_time);
        Intent intent = new Intent(getActivity(), EventApplyActivity.class);
        intent.putExtra("EXTRA_EVENTID", mEventId);
        intent.putExtra("EXTRA_EVENTNAME", mEventDetailModel.event.title);
        // Double.parseDouble throws NumberFormatException if fee is not a numeric string.
        intent.putExtra("EXTRA_AMOUNT", Double.parseDouble(mEventDetailModel.event.fee));
        intent.putExtra("EXTRA_PAYMENT_METHOD", mEventDetailModel.event.payment_method);
        // A per-purchase limit of 0 means no fixed limit, so the maximum becomes the seats left.
        // For example, 20 people and 12 attending gives 8; otherwise number_every_time itself is
        // used.
        int max_qty_bought = mEventDetailModel.event.number_every_time == 0 ? mEventDetailModel.event.people_number - mEventDetailModel.event.attend_count : mEventDetailModel.event.number_every_time;
        intent.putExtra("EXTRA_MAX_QUANTITY_BOUGHT", max_qty_bought);
        // The activity starts the request with code 10030, the same code onActivityResult checks
        // before reloading.
        getParent().startActivityForResult(intent, 10030);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_party_confirm:
                joinParty();
                break;
            case R.id.btn_party_save:
                updateFavToServer();
                break;
            case R.id.btn_party_invite_friend:
                inviteFriend();
                break;
        }
    }

    private void updateFavToServer() {
        BaseApi.Api api = FWApi.Apis.eventBookMark;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add(mEventId);
        FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (FWApi.isSuccess(response.getString("status"))) {
                        AppLog.e("update Success");
                        // The server returns the new bookmark state in "now", so each tap toggles
                        // and the button follows the server's value, not a local flip.
                        mEventDetailModel.bookmark = response.getInt("now");
                        updateFav();
                    } else {
                        AppLog.e(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.e("Network Error");
                showNetworkError();
            }
        });
    }

    private class SyncData extends AsyncTask<JSONObject, Void, EventDetailModel> {

        @Override
        protected EventDetailModel doInBackground(JSONObject... jsons) {
            return parse(jsons[0]);
        }

        @Override
        protected void onPostExecute(EventDetailModel result) {
            // Cleared first, so onStop does not try to cancel a task that has already finished.
            mSyncData = null;
            // The fragment's view may be gone by the time parsing finishes; touching views then
            // would fail.
            if (getView() == null) {
                return;
            }
            mEventDetailModel = result;
            if (mEventDetailModel != null) {
                setupEventInfo(mEventDetailModel.event.title, mEventDetailModel.event.remind_day);
                // Drop sections from a previous load so a refresh does not duplicate them
                mDataContainer.removeAllViews();
                for (int i = 0; i < mEventDetailModel.details.size(); i++) {
                    addContainer(mEventDetailModel.details.get(i).title, null, mEventDetailModel.details.get(i).content);
                }
                // A new adapter is built on each load, so the gallery always shows the latest
                // image list.
                mViewPager.setAdapter(new PartyGallerySlideFragmentAdapter(getChildFragmentManager(),
                        mEventDetailModel.images));

                updateAttended();
                updateFav();
                // The summary text is set only when the count is non-zero, so it keeps its layout
                // default otherwise.
                if (mEventDetailModel.attendCount != 0) {
                    mTextViewEventSummary.setText(String.format(getString(R.string.party_bought), mEventDetailModel.attendCount));
                }
            }
            // Shown even when parsing produced no model, in which case the container appears with
            // empty fields.
            getView().findViewById(R.id.view_event_information_container).setVisibility(View.VISIBLE);
        }

        private EventDetailModel parse(JSONObject json) {
            Gson gson = new Gson();
            return gson.fromJson(json.toString(), EventDetailModel.class);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is reset before fetching so only one reload follows each interrupted parse.
        if (mReloadOnStart) {
            mReloadOnStart = false;
            getDataFromInternet();
        }
    }

    @Override
    public void onStop() {
        // Only a running parse is cancelled; a network request already sent still delivers its
        // response.
        if (mSyncData != null) {
            mSyncData.cancel(true);
            mSyncData = null;
            mReloadOnStart = true;
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, or request codes other than 10030, are ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 10030:
                        onRefresh();
                        break;
                }
                break;
        }
    }

    /**
     * Fetches the data again; a new response replaces any parse that has not yet finished.
     */
    public void onRefresh() {
        getDataFromInternet();
    }
}
