/*
 * Shows one event's notice (title, text and an optional image) with its comment thread, and lets
 * the user post new comments. After the views are wired, the notice is fetched and its JSON
 * "detail" is parsed off the main thread by SyncData, which stores the model and then requests the
 * first comment page. Each comment page is parsed by SyncCommentData, which either replaces or
 * extends the adapter depending on mLastCommentID. That cursor is shared by the first load, the
 * load-more header and the reload after a post. Comment loading and posting do nothing until the
 * notice model has arrived, because both need its topic id.
 */
package com.fw.luvline.fragments.subfragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.adapter.EventCommentAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.StringUtils;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.fragments.BaseFragment;
import com.fw.luvline.model.EventCommentModel;
import com.fw.luvline.model.EventNoticeDetail;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.ui.WrappedListView;
import com.fw.luvline.ui.roundedImageView.RoundedImageView;
import com.fw.luvline.utils.AppConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPartyNotice extends BaseFragment {
    /**
     * Argument key under which newInstance stores the event id that onCreate reads back.
     */
    public static final String EXTRA_PARTY_ID = "ExtraPartyId";
    private WrappedListView mListView;
    private EditText mInputText;

    private RoundedImageView mEventImg;
    private TextView mNoticeNone;
    private ScrollView mNoticeScrollView;
    private TextView mTitle;
    private TextView mContent;
    private CircleImageView mSelfIcon;

    private EventCommentAdapter mAdapter;
    private String mEventId;
    /**
     * Server "msg" value marking a topic with no comments; such a response leaves the adapter,
     * total and load-more button untouched.
     */
    private final String EMPTY_TOPIC = "EMPTY_TOPIC";
    private Button btnLoadMore;

    /**
     * Comment total from the last successful page response; it is compared with the adapter count
     * to decide whether more pages remain.
     */
    private int mTotalComment = 0;
    /**
     * Paging cursor sent as the last-id parameter. "0" means start over, so SyncCommentData clears
     * the adapter before adding a page fetched with it; otherwise it holds the id of the first
     * comment in the most recently added (reversed) page.
     */
    private String mLastCommentID = "0";

    /**
     * Stays null until SyncData finishes; loadEventTopic and sendComment return early while it is
     * null.
     */
    private EventNoticeDetail mEventNoticeModel;

    /**
     * Puts the event id in the fragment's arguments, where onCreate reads it back, rather than
     * passing it through a constructor.
     */
    public static FragmentPartyNotice newInstance(String eventId) {
        FragmentPartyNotice f = new FragmentPartyNotice();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PARTY_ID, eventId);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_party_notice, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the argument is missing.
        mEventId = getArguments().getString(EXTRA_PARTY_ID, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setup must run first because the network callbacks write to the views and adapter it
        // creates.
        setup();
        getDataFromInternet(null);
    }

    private void setup() {
        mNoticeNone = (TextView) getView().findViewById(R.id.fragment_party_notice_no_notice);
        mNoticeScrollView = (ScrollView) getView().findViewById(R.id.fragment_party_notice_scrollview);
        mListView = (WrappedListView) getView().findViewById(R.id.fragment_party_listview);

        mInputText = (EditText) getView().findViewById(R.id.fragment_party_inputbox);
        // The send action posts non-empty text. It reports the action as handled even when the
        // text is empty, so an empty send is swallowed instead of falling through to default
        // handling.
        mInputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (!TextUtils.isEmpty(mInputText.getText().toString())) {
                        sendComment(mInputText.getText().toString());
                    }
                    handled = true;
                }
                return handled;
            }
        });

        mTitle = (TextView) getView().findViewById(R.id.fragment_party_title);
        mContent = (TextView) getView().findViewById(R.id.fragment_party_content);
        mEventImg = (RoundedImageView) getView().findViewById(R.id.fragment_party_img);
        mEventImg.setDefaultImageResId(R.drawable.img_landing_placeholder);
        mEventImg.setErrorImageResId(R.drawable.img_landing_placeholder);
        mEventImg.setBlurEffect(false);

        mSelfIcon = (CircleImageView) getView().findViewById(R.id.notice_self_icon);
        mSelfIcon.setDefaultImageResId(R.drawable.img_person_placeholder);
        mSelfIcon.setErrorImageResId(R.drawable.img_person_placeholder);
        // Shows the user's own profile picture from the cached member detail; the placeholders set
        // above cover loading and failure.
        mSelfIcon.setImageUrl(AppConfig.sSelfMemberDetail.profile_image, VolleyImageLoaderHelper.get());


        mAdapter = new EventCommentAdapter(getActivity());
        // Load-more control added as a list header so it sits above the comment rows;
        // SyncCommentData sets its visibility after each page.
        btnLoadMore = new Button(getActivity());
        btnLoadMore.setBackgroundResource(android.R.color.transparent);
        btnLoadMore.setText("Load More");
        btnLoadMore.setOnClickListener(new LoadMore());
        mListView.addHeaderView(btnLoadMore);
        mListView.setAdapter(mAdapter);
    }

    private void showLoadMoreButton(int visible) {
        btnLoadMore.setVisibility(visible);
    }

    private class LoadMore implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Sends the current cursor; if it is still "0" the resulting page replaces the list
            // instead of extending it.
            loadEventTopic(mLastCommentID);
        }
    }

    /**
     * Fetches the notice for mEventId, with the token and event id appended to the API base URL. A
     * success status hands "detail" to SyncData. An error status or a network failure hides the
     * scroll view and shows the "no notice" text instead.
     */
    private void getDataFromInternet(final String page) {
        BaseApi.Api api = FWApi.Apis.eventChat;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add(mEventId);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(api.getApiUrlWithoutAppendCurrentTimeMillis());
        urlBuilder.append(mBuilder.createParamStringWithoutTimeMillis(api));
        AppLog.e("urlBuilder : " + urlBuilder.toString());

        FWApi.get().getJsonObjectRequest(urlBuilder.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Parsing moves to a background task; the views are updated in its
                    // onPostExecute on the main thread.
                    if (FWApi.isSuccess(response.getString("status"))) {
                        new SyncData().execute(new JSONObject[]{
                                response.getJSONObject("detail")
                        });
                    } else {
                        mNoticeScrollView.setVisibility(View.GONE);
                        mNoticeNone.setVisibility(View.VISIBLE);
                        AppLog.e(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged, and the views keep their layout state.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppLog.e("Network Error");
                showNetworkError();
                mNoticeScrollView.setVisibility(View.GONE);
                mNoticeNone.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Requests one comment page for the notice's topic, keyed by lastId. State changes only on a
     * success response whose msg is not EMPTY_TOPIC: the total is stored first, then the "list"
     * array is parsed by SyncCommentData.
     */
    private void loadEventTopic(final String lastId) {
        // This guard also makes the load-more button do nothing before the notice has loaded.
        if (mEventNoticeModel == null) {
            return;
        }
        BaseApi.Api api = FWApi.Apis.eventComments;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken())
                .add(mEventNoticeModel.event_topic_id)
                .add(lastId);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(api.getApiUrlWithoutAppendCurrentTimeMillis());
        urlBuilder.append(mBuilder.createParamStringWithoutTimeMillis(api));
        AppLog.e("urlBuilder : " + urlBuilder.toString());

        FWApi.get().getJsonObjectRequest(urlBuilder.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (FWApi.isSuccess(response.getString("status"))) {
                        if (response.getString("msg").equalsIgnoreCase(EMPTY_TOPIC)== false) {
                            // Stored before the page is parsed, so onPostExecute compares the
                            // adapter count against this response's total.
                            mTotalComment = response.getInt("total");
                            //数据存在 做处理
                            new SyncCommentData().execute(new JSONArray[]{
                                    response.getJSONArray("list")
                            });
                        }
                    } else {
                        AppLog.e(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppLog.e("Network Error");
            }
        });
    }

    /**
     * Posts msg to the notice's topic. On success the cursor is reset to "0" and the first page is
     * reloaded, so SyncCommentData clears the adapter and rebuilds it from a fresh page instead of
     * merging into the old paging. The input is then emptied and the keyboard hidden. Failures are
     * only logged and keep the typed text.
     */
    private void sendComment(String msg) {

        if (mEventNoticeModel == null) {
            return;
        }
        BaseApi.Api api = FWApi.Apis.eventPost;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken())
                .add(msg)
                .add(mEventNoticeModel.event_topic_id);

        FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (FWApi.isSuccess(response.getString("status"))) {
                        mLastCommentID = "0";
                        loadEventTopic(mLastCommentID);
                        mInputText.setText("");
                        closeKeyoboard(mInputText);
                    } else {
                        AppLog.e(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppLog.e("Network Error");
            }
        });
    }

    /**
     * Parses one page of comments off the main thread, then merges it into the adapter on the main
     * thread.
     */
    private class SyncCommentData extends AsyncTask<JSONArray, Void, ArrayList<EventCommentModel>> {
        private ArrayList<EventCommentModel> parse(JSONArray json) {
            Type type = new TypeToken<ArrayList<EventCommentModel>>() {
            }.getType();
            ArrayList<EventCommentModel> data = new Gson().fromJson(json.toString(), type);
            // Reverses the server order; the element that ends up first supplies the next cursor.
            Collections.reverse(data);
            return data;
        }

        @Override
        protected ArrayList<EventCommentModel> doInBackground(JSONArray... params) {
            return parse(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<EventCommentModel> comments) {
            AppLog.e("## SyncCommentData : " + comments.size());
            // A cursor of "0" marks a fresh load (first page or after posting), so the old rows
            // are dropped before adding.
            if (mLastCommentID.equalsIgnoreCase("0")) {
                mAdapter.clear();
            }
            // An empty page keeps the cursor unchanged, so pressing load more again repeats the
            // same request.
            if (comments.size()>0) {
                mLastCommentID = "" + comments.get(0).event_comment_id;
                AppLog.e("mLastCommentID :" + mLastCommentID);
                mAdapter.append(comments);
            }

            // Example: with a total of 25 and 20 rows shown the button stays visible; once 25 rows
            // are loaded it is hidden.
            showLoadMoreButton(mAdapter.getCount() >= mTotalComment ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Parses the notice detail off the main thread, then fills the header views and starts comment
     * loading.
     */
    private class SyncData extends AsyncTask<JSONObject, Void, EventNoticeDetail> {
        private EventNoticeDetail parse(JSONObject json) {
            return new Gson().fromJson(json.toString(), EventNoticeDetail.class);
        }

        @Override
        protected EventNoticeDetail doInBackground(JSONObject... params) {
            return parse(params[0]);
        }

        @Override
        protected void onPostExecute(EventNoticeDetail detail) {
            mNoticeScrollView.setVisibility(View.VISIBLE);
            mNoticeNone.setVisibility(View.GONE);

            // Must be stored before the loadEventTopic call below, whose guard requires it.
            mEventNoticeModel = detail;
            mTitle.setText(detail.title);
            mContent.setText(detail.content);
            if (!StringUtils.isNullOrEmpty(detail.getImage())) {
                mEventImg.setImageUrl(detail.getImage(), VolleyImageLoaderHelper.get());
            } else {
                // Without an image URL the image view is removed from the layout instead of
                // showing the placeholder.
                mEventImg.setVisibility(View.GONE);
            }

            // The cursor is normally still "0" here, so this fetches the first comment page and
            // clears the adapter.
            loadEventTopic(mLastCommentID);
        }
    }
}
