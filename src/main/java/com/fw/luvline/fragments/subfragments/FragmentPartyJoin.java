/*
 * Lists the people attending an event. onCreate reads the event id from the arguments, and
 * onActivityCreated sets up the list and requests the first page. Each successful page is parsed
 * with Gson and appended to the FriendAdapter. Tapping a row opens PersonDetailActivity for that
 * member.
 */
package com.fw.luvline.fragments.subfragments;

import android.content.Intent;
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

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class FragmentPartyJoin extends BaseFragment {
    /**
     * Argument key under which newInstance stores the event id and onCreate reads it back.
     */
    public static final String EXTRA_PARTY_ID = "ExtraPartyId";

    private ListView mListView;

    private FriendAdapter mFriendAdapter;

    private String mEventId;

    public static FragmentPartyJoin newInstance(String partyId) {
        FragmentPartyJoin fragment = new FragmentPartyJoin();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PARTY_ID, partyId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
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
        setup();
        // Passing null asks for the first page; setup must run first so the adapter exists when
        // the reply arrives.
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
                Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
                // The tapped row's member_id is read from the adapter and passed under the key
                // PersonDetailActivity is given.
                intent.putExtra("EXTRA_PEARSON_ITEM_ID", ((FriendListItemModel) parent.getAdapter().getItem(position)).member_id);
                startActivity(intent);
            }
        });
    }


    /**
     * A null page means page "1"; any other string is sent unchanged as the page number.
     */
    private void getDataFromInternet(String page) {
        String pageNo;
        if (page == null) {
            pageNo = "1";
        } else {
            pageNo = page;
        }
        BaseApi.Api api = FWApi.Apis.eventAttends;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        // The values are added in the order eventAttends expects: access token, event id, then
        // page number.
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add(mEventId);
        mBuilder.add(pageNo);

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(api.getApiUrlWithoutAppendCurrentTimeMillis());
        urlBuilder.append(mBuilder.createParamStringWithoutTimeMillis(api));
        // The query string carries the access token, so only the base URL is logged
        AppLog.e("urlBuilder : " + api.getApiUrlWithoutAppendCurrentTimeMillis());

        FWApi.get().getJsonObjectRequest(urlBuilder.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A success fills the list with the attendees; a non-success status only logs
                    // the server message. A response lacking "status", "list" or "msg" ends in the
                    // printed JSONException.
                    if (!FWApi.isSuccess(response.getString("status"))) {
                        AppLog.e(response.getString("msg"));
                    } else {
                        ArrayList<FriendListItemModel> attendees = new Gson().fromJson(response.getJSONArray("list").toString(),
                                new TypeToken<ArrayList<FriendListItemModel>>() {
                                }.getType());
                        // Entries are appended rather than replaced, so a second request adds to
                        // the rows already shown.
                        mFriendAdapter.appendData(attendees);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.e("Network Error");
                // Network failures log a message and show the shared network error without
                // changing the list.
                showNetworkError();
            }
        });
    }
}
