/*
 * Shows the attendee list of one event and opens a person's detail screen when a row is tapped.
 * Once the activity is created, the list and adapter are set up and page 1 of attendees is
 * requested with the access token and event id. A success response's "list" array is parsed into
 * FriendListItemModel objects on a background thread and appended to the adapter. Error statuses
 * and parse errors are only logged; network failures also show the shared network-error message.
 */
package com.fw.luvline.fragments.subfragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.adapter.FriendAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.fragments.BaseFragment;
import com.fw.luvline.model.FriendListItemModel;
import com.fw.luvline.utils.AppConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPartyParticpant extends BaseFragment {
    /**
     * Argument key written by newInstance and read in onCreate.
     */
    public static final String EXTRA_PARTY_ID = "ExtraPartyId";
    private ListView mListView;
    private FriendAdapter mFriendAdapter;
    private SyncData mSyncData;
    private String mEventId;

    public static FragmentPartyParticpant newInstance(String eventId) {
        FragmentPartyParticpant f = new FragmentPartyParticpant();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PARTY_ID, eventId);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_party_particpant, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EXTRA_PARTY_ID, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setup creates the adapter that the response handler appends to, so it has to run before
        // the request.
        setup();
        getDataFromInternet(null);
    }

    private void setup() {
        mListView = (ListView) getView().findViewById(R.id.listview);
        mFriendAdapter = new FriendAdapter(getActivity());
        mListView.setAdapter(mFriendAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLog.e("position : " + position);
                Intent i = new Intent(getActivity(), PersonDetailActivity.class);
                i.putExtra("EXTRA_PEARSON_ITEM_ID", ((FriendListItemModel) parent.getAdapter().getItem(position)).member_id);
                startActivity(i);
            }
        });
    }

    /**
     * Page numbers are passed as strings; a null page selects "1", so the initial call requests
     * the first page. Parameters are added in the order token, event id, page.
     */
    private void getDataFromInternet(final String page) {
        String pageNo = "1";
        if(page != null) {
            pageNo = page;
        }

        BaseApi.Api api = FWApi.Apis.eventAttends;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add(mEventId);
        mBuilder.add(pageNo);

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(api.getApiUrlWithoutAppendCurrentTimeMillis());
        urlBuilder.append(mBuilder.createParamStringWithoutTimeMillis(api));
        AppLog.e("urlBuilder : " + urlBuilder.toString());

        FWApi.get().getJsonObjectRequest(urlBuilder.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (FWApi.isSuccess(response.getString("status"))) {
                        new SyncData().execute(new JSONArray[]{
                                response.getJSONArray("list")
                        });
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
                showNetworkError();
            }
        });
    }

    /**
     * Parses the attendee array with Gson in doInBackground and hands the list to the adapter in
     * onPostExecute on the main thread.
     */
    private class SyncData extends AsyncTask<JSONArray, Void, ArrayList<FriendListItemModel>> {
        private ArrayList<FriendListItemModel> parse(JSONArray json) {
            Type type = new TypeToken<ArrayList<FriendListItemModel>>() {
            }.getType();
            return new Gson().fromJson(json.toString(), type);
        }

        @Override
        protected ArrayList<FriendListItemModel> doInBackground(JSONArray... params) {
            return parse(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<FriendListItemModel> friends) {
            // Appends rather than replaces, so a second response adds to the rows already shown.
            mFriendAdapter.appendData(friends);
        }
    }
}
