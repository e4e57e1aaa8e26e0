/*
 * Shows and edits a person's profile detail screen. It fetches one person record by id from the
 * getDetail API, parses it off the main thread into a PersonModel through SyncData, then fills a
 * name, points and likes header and a stack of section rows. Each row's edit button opens an
 * activity for a result, or a date picker dialog. The result is posted to an update API, and on
 * success refresh fetches again and rebuilds every row. The profile picture always comes from the
 * shared static AppConfig.sSelfMemberDetail, and setup must bind the views before the first fetch
 * runs.
 */
package com.fw.luvline.fragments.subfragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.ImageUploadActivity;
import com.fw.luvline.activity.InputTextActivity;
import com.fw.luvline.activity.SelectGoodAtActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.StringUtils;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.datamanager.CommonController;
import com.fw.luvline.fragments.BaseFragment;
import com.fw.luvline.model.PersonModel;
import com.fw.luvline.ui.BlurNetworkImageView;
import com.fw.luvline.ui.WrappedGridView;
import com.fw.luvline.ui.hdoenhof.CircleImageView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.DateHelper;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.fw.luvline.utils.PersonGoodAtHelper;
import com.fw.luvline.utils.SimpleBackgroundTask;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created through newInstance. onCreate reads the id from the arguments, and
 * onActivityCreated binds the views and starts the first fetch.
 */
public class FragmentProfile_Detail extends BaseFragment {

    /**
     * Argument key under which newInstance stores the person id that onCreate reads back.
     */
    public static final String EXTRA_PEARSON_ITEM_ID = "EXTRA_PEARSON_ITEM_ID";
    /**
     * While this is null, getDataFromInternet returns at once and no request is made.
     */
    private String mId = null;
    private CircleImageView mProfilePic;
    private LinearLayout mDataContainer;
    /**
     * Replaced on each successful parse. The birthday edit listener reads it when clicked, so it
     * sees the latest fetch rather than the one present when the row was built.
     */
    private PersonModel mPearsonData;
    private TextView mName, total_pts, total_likes;
    private LayoutInflater mInflater;
    private ImageView mEditBirthday, mProfileEdit;
    /**
     * The parse task in flight, if any. A newer response cancels it and replaces it, and
     * SyncData.onSuccess sets it back to null.
     */
    private SyncData mSyncData;
    private RelativeLayout mProfilePicContainer;
    private ProgressBar mLoadingBar;
    private BlurNetworkImageView bg_profile_pic;

    /**
     * The id goes into the arguments bundle so that it survives when the framework recreates the
     * fragment.
     */
    public static FragmentProfile_Detail newInstance(String id) {
        FragmentProfile_Detail instance = new FragmentProfile_Detail();
        Bundle args = new Bundle();
        args.putString(EXTRA_PEARSON_ITEM_ID, id);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_person_deatil_about, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is only filled when the fragment was built with newInstance.
        mId = getArguments().getString(EXTRA_PEARSON_ITEM_ID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.e("### Profile Detail onActivityCreated ");
        super.onActivityCreated(savedInstanceState);
        // Kept because addContainer and addImageContainer inflate rows later, inside asynchronous
        // callbacks.
        mInflater = LayoutInflater.from(getActivity());
        // setup calls getView, which is available here because onCreateView has already returned
        // the layout.
        setup();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.e("Request code " + requestCode + " , result code " + resultCode);
        // Results that are not RESULT_OK are ignored. Three request codes are routed: the text
        // edit, the good-at selection (3738, the same number InputImageOnClickListener uses) and
        // the image upload.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == InputTextActivity.FIXED_INPUT_TEXT_RESULT_CODE) {

                // Reads the section type and the edited text, under the same extra keys
                // InputTextOnClickListener sends.
                String special_txt = data.getStringExtra("EXTRA_SPECIAL_INTENT");
                String output_txt = data.getStringExtra("EXTRA_CALLBACL_TEXT");

                updateSelfContent(special_txt, output_txt);

            } else if (requestCode == 3738) {
                Bundle extras = data.getExtras();
                // The edited selection list comes back whole. GoodAtAnaysis reduces it to the
                // selected positions before posting.
                ArrayList<SelectGoodAtActivity.SelectionListObject> d = extras
                        .getParcelableArrayList("EXTRA_CALLBACL_TEXT");
                new GoodAtAnaysis().execute(d);
            } else if (requestCode == REQUEST_CODE_UPLOAD_IMAGE) {
                // The new picture is read from the shared AppConfig member detail, not from this
                // fragment's model, once that is fetched again. Other screens are told through the
                // refresh listener.
                CommonController.getBasicInfo(new CommonController.OnApiListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        setupPersonalImage(AppConfig.sSelfMemberDetail.profile_image);
                    }

                    @Override
                    public void onFail(Object obj) {
                    }
                });
                // Static listener shared across screens. It is null when no screen has registered
                // one.
                if (AppConfig.sOnPersonalDataRefreshListener != null) {
                    AppConfig.sOnPersonalDataRefreshListener.onRefresh();
                }
            }
        }

    }

    /**
     * Converts the returned selection list into the string positions of the entries that are
     * selected. For example, flags [false, true, false, true] give {"1", "3"}. The index in the
     * list, not any field of the entry, is what gets sent to the server.
     */
    private class GoodAtAnaysis extends
            AsyncTask<ArrayList<SelectGoodAtActivity.SelectionListObject>, Void, String[]> {

        @Override
        protected String[] doInBackground(ArrayList<SelectGoodAtActivity.SelectionListObject>... params) {
            ArrayList<String> output = new ArrayList<String>();
            for (int i = 0; i < params[0].size(); i++) {
                if (params[0].get(i).isSelected) {
                    output.add(Integer.toString(i));
                }
            }
            // The array is empty when nothing is selected. updateSelfGoodAt then posts no indexed
            // entries.
            String[] array = output.toArray(new String[output.size()]);
            return array;
        }

        @Override
        protected void onPostExecute(String[] strings) {
            // Runs on the UI thread once the background pass has finished.
            updateSelfGoodAt(strings);
        }
    }

    /**
     * Binds every view, sizes the picture area and starts the first fetch. getDataFromInternet
     * uses mLoadingBar, so it must come last.
     */
    private void setup() {

        mLoadingBar = (ProgressBar) getView().findViewById(R.id.loadingbar);

        total_pts = (TextView) getView().findViewById(R.id.total_pts);
        total_likes = (TextView) getView().findViewById(R.id.total_like);

        mProfilePicContainer = (RelativeLayout) getView().findViewById(R.id.profile_container);
        ViewGroup.LayoutParams llp = mProfilePicContainer.getLayoutParams();
        llp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The container is the gallery height plus two margin dimensions. With a gallery height of
        // 600 px and margins of 20 px and 10 px, the container would be 630 px, leaving room below
        // the 600 px picture.
        llp.height = AppConfig.getGalleryHeight()
                + getResources().getDimensionPixelSize(R.dimen.margin_common_thirtytwo)
                + getResources().getDimensionPixelSize(R.dimen.margin_common_twofour);
        mProfilePicContainer.setLayoutParams(llp);

        mProfileEdit = (ImageView) getView().findViewById(R.id.profilePic_edit);
        mProfileEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfilePic();
            }
        });

        mProfilePic = (CircleImageView) getView().findViewById(R.id.profilePic);
        mProfilePic.setErrorImageResId(R.drawable.img_landing_placeholder);
        mProfilePic.setDefaultImageResId(R.drawable.img_landing_placeholder);
        bg_profile_pic = (BlurNetworkImageView) getView().findViewById(R.id.bg_profile_pic);
        ViewGroup.LayoutParams lp = mProfilePic.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The picture fills the width and is exactly the gallery height, so it sits inside the
        // taller container.
        lp.height = AppConfig.getGalleryHeight();
        mProfilePic.setLayoutParams(lp);

        mName = (TextView) getView().findViewById(R.id.findfriend_top_item_name);
        mDataContainer = (LinearLayout) getView().findViewById(R.id.detail_content_container);

        mEditBirthday = (ImageView) getView().findViewById(R.id.findfriend_top_item_edit);
        mEditBirthday.setVisibility(View.VISIBLE);

        getDataFromInternet();
    }

    /**
     * Called after each successful update. It fetches the person again, and SyncData.onSuccess
     * rebuilds all rows.
     */
    @Override
    public void refresh() {
        super.refresh();
        getDataFromInternet();
    }

    /**
     * Parses the "person" JSON into a PersonModel in onRun off the UI thread. onSuccess then runs
     * on the UI thread and rebuilds the header and the section rows from the new model.
     */
    private class SyncData extends SimpleBackgroundTask<PersonModel> {
        private PersonModel parse(JSONObject json) {
            return new Gson().fromJson(json.toString(), PersonModel.class);
        }

        /**
         * Builds the month number, the month string, the day number and the day string.
         * Calendar.MONTH is zero-based, hence the +1: a 5 March birthday gives "3", the month
         * text, "5", then the day text. It returns "" if an IllegalStateException is thrown.
         */
        private String getMpnthDay(String dateString) {
            String s = "";
            try {
                long timestamp = DateHelper.getTimeStamp(dateString);
                Calendar calendar = Calendar.getInstance(Locale.TAIWAN);
                calendar.setTimeInMillis(timestamp);
                s = calendar.get(Calendar.MONTH) + 1 + getResources().getString(R.string.month)
                        + calendar.get(Calendar.DAY_OF_MONTH) + getResources().getString(R.string.daytxt);
            } catch (IllegalStateException ex) {

            }
            return s;
        }

        private SyncData(Activity activity) {
            super(activity);
        }

        @Override
        protected PersonModel onRun(Object... voids) {
            // The first argument is the JSONObject that getDataFromInternet passed to execute.
            return parse((JSONObject) voids[0]);
        }

        @Override
        protected void onSuccess(PersonModel d) {
            mPearsonData = d;
            // Old rows are removed first so that repeated refreshes do not stack duplicate
            // sections.
            mDataContainer.removeAllViews();
            setupPearsonInfo();
            // Row building needs getString and resources, so it is skipped while the fragment is
            // detached or being removed. The picture and the loading bar are also left alone in
            // that case.
            if (!isDetached() && !FragmentProfile_Detail.this.isRemoving()) {
                // Without a detail object, only the name, points and likes are shown. The picture
                // is still set and the loading bar is still hidden below.
                if (mPearsonData.detail != null) {
                    // The birthday row shows "month day , age" as its second header line. Its edit
                    // button is rewired to open the date picker, replacing the text input listener
                    // that addContainer attached.
                    addContainer(getString(R.string.person_birthday),
                            getMpnthDay(mPearsonData.basic.birthday) + " , "
                                    + mPearsonData.basic.age,
                            null).findViewById(R.id.img_edit).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showDatePickerDialog(v, mPearsonData.basic.birthday);
                                }
                            }
                    );
                    // A missing section still gets a row keyed by its type number, so the user can
                    // fill it. getHeader turns "1" to "4" into titles.
                    if (mPearsonData.detail.type_1 != null) {
                        addContainer(mPearsonData.detail.type_1.type, null,
                                mPearsonData.detail.type_1.content);
                    } else {
                        addContainer("1", null, null);
                    }

                    if (mPearsonData.detail.type_2 != null) {
                        addContainer(mPearsonData.detail.type_2.type, null,
                                mPearsonData.detail.type_2.content);
                    } else {
                        addContainer("2", null, null);
                    }

                    if (mPearsonData.detail.type_3 != null) {
                        // Section 3 is shown as an icon grid built from its char_list ids instead
                        // of as text.
                        addImageContainer(mPearsonData.detail.type_3.type, mPearsonData.detail.type_3.char_list);
                    } else {
                        addImageContainer("3", null);
                    }

                    if (mPearsonData.detail.type_4 != null) {
                        addContainer(mPearsonData.detail.type_4.type, null,
                                mPearsonData.detail.type_4.content);
                    } else {
                        addContainer("4", null, null);
                    }

                }
                // The picture comes from the shared member detail in AppConfig, not from
                // mPearsonData.
                setupPersonalImage(AppConfig.sSelfMemberDetail.profile_image);
                mLoadingBar.setVisibility(View.GONE);
            }

            // Cleared so that the next response has no finished task to cancel.
            mSyncData = null;
        }
    }

    /**
     * Loads the same url into the circular picture and its blurred background, both through the
     * shared Volley image loader.
     */
    private void setupPersonalImage(String url) {
        AppLog.e("## setup Personal Image " + url);
        mProfilePic.setImageUrl(url, VolleyImageLoaderHelper.get());
        bg_profile_pic.setImageUrl(url, VolleyImageLoaderHelper.get());
    }

    /**
     * Builds the GET url from positional parameters: the access token first, then the id. The
     * loading bar shown here is hidden only by SyncData.onSuccess.
     */
    private void getDataFromInternet() {
        if (mId == null) {
            return;
        }
        mLoadingBar.setVisibility(View.VISIBLE);
        final BaseApi.Api api = FWApi.Apis.getDetail;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add(mId);

        final String url = api.getApiUrlWithoutAppendCurrentTimeMillis()
                + mBuilder.createParamStringWithoutTimeMillis(api);
        AppLog.e("urlBuilder : " + url);
        FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (FWApi.isSuccess(response.getString("status"))) {
                        // Any earlier parse task is cancelled and dropped before the new one
                        // starts.
                        if (mSyncData != null) {
                            mSyncData.cancel(true);
                            mSyncData = null;
                        }
                        mSyncData = new SyncData(getActivity());
                        // Only the "person" object is handed to the task, where onRun receives it
                        // as voids[0].
                        mSyncData.execute(response.getJSONObject("person"));
                    } else {
                        // A failure status only logs the server message, and the screen is left as
                        // it was.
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
            }
        });
    }

    private void setupPearsonInfo() {
        mName.setText(mPearsonData.basic.username);
        total_pts.setText(mPearsonData.basic.point);
        total_likes.setText(mPearsonData.basic.like);
    }

    public static final int REQUEST_CODE_UPLOAD_IMAGE = 3040;

    /**
     * Maps a section type to its localized title. Unknown types return "", for example "7", and so
     * does a fragment that is not added. addContainer then falls back to showing the raw type.
     */
    private String getHeader(String type) {
        if (!isAdded())
            return "";

        if (type.equalsIgnoreCase("1")) {
            return getResources().getString(R.string.person_status);
        } else if (type.equalsIgnoreCase("2")) {
            return getResources().getString(R.string.person_about);
        } else if (type.equalsIgnoreCase("3")) {
            return getResources().getString(R.string.person_goodat);
        } else if (type.equalsIgnoreCase("4")) {
            return getResources().getString(R.string.person_like);
        }
        return "";
    }

    /**
     * Inflates one text section row, adds it to the container and returns it so the caller can
     * rewire its edit button. A null birthday hides the second header line, and null or empty
     * content hides the body. The edit button opens InputTextActivity with the type, the title and
     * the current text.
     */
    private View addContainer(String type, String birthday, String content) {
        View v = mInflater.inflate(R.layout.view_person_content_item, mDataContainer, false);

        View headerView = v.findViewById(R.id.header);
        ((TextView) headerView.findViewById(R.id.txt1))
                .setText(StringUtils.isNullOrEmpty(getHeader(type)) ? type : getHeader(type));
        if (birthday == null) {
            ((TextView) headerView.findViewById(R.id.txt2)).setVisibility(View.GONE);
        } else {
            ((TextView) headerView.findViewById(R.id.txt2)).setText(birthday);
        }

        if (!StringUtils.isNullOrEmpty(content)) {
            ((TextView) v.findViewById(R.id.content)).setText(content);
        } else {
            ((TextView) v.findViewById(R.id.content)).setVisibility(View.GONE);
        }

        headerView.findViewById(R.id.img_edit).setOnClickListener(
                new InputTextOnClickListener(type, getHeader(type), content));

        mDataContainer.addView(v);

        return v;
    }

    /**
     * Inflates a grid section row. Its title comes straight from getHeader with no raw-type
     * fallback. The grid lists the icon and text models for the given ids, and the edit button
     * passes the full selection list to SelectGoodAtActivity.
     */
    private void addImageContainer(String type, ArrayList<String> personGoodAtID) {
        View v = mInflater.inflate(R.layout.view_person_content_item_gridview, mDataContainer, false);

        View headerView = v.findViewById(R.id.header);
        ((TextView) headerView.findViewById(R.id.txt1)).setText(getHeader(type));
        ((TextView) headerView.findViewById(R.id.txt2)).setVisibility(View.GONE);

        final WrappedGridView mGridView = ((WrappedGridView) v.findViewById(R.id.gv));

        PersonGoodAtHelper.getList(getActivity(), personGoodAtID);
        IconTextAdapter adp = new IconTextAdapter(getActivity(),
                R.layout.view_person_like_icontxt,
                PersonGoodAtHelper.getList(getActivity(), personGoodAtID));
        mGridView.setAdapter(adp);

        headerView.findViewById(R.id.img_edit).setOnClickListener(
                new InputImageOnClickListener(type, getHeader(type),
                        PersonGoodAtHelper.getSelectionList(getActivity(), personGoodAtID)));

        mDataContainer.addView(v);
    }

    /**
     * Each row is inflated fresh without reusing convertView. It shows the model's text and the
     * drawable resource id held in its icon field.
     */
    private class IconTextAdapter extends ArrayAdapter<PersonGoodAtHelper.PersonGoodAtModel> {

        private LayoutInflater mLayoutInflater;

        public IconTextAdapter(Context context, int res, List<PersonGoodAtHelper.PersonGoodAtModel> items) {
            super(context, res, items);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = mLayoutInflater.inflate(R.layout.view_person_like_icontxt, parent, false);
            TextView item = (TextView) row.findViewById(R.id.txt);
            item.setText(getItem(position).txt);
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            icon.setImageResource(getItem(position).icon);
            return row;
        }
    }

    /**
     * Holds the section type, sent as the special extra, along with the title and the current
     * text. The edit comes back in onActivityResult under FIXED_INPUT_TEXT_RESULT_CODE.
     */
    public class InputTextOnClickListener implements View.OnClickListener {
        private String title;
        private String content;
        private String special;

        public InputTextOnClickListener(String _special, String _title, String _content) {
            title = _title;
            content = _content;
            special = _special;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), InputTextActivity.class);
            intent.putExtra("EXTRA_SPECIAL_INTENT", special);
            intent.putExtra("EXTRA_TITLE", title);
            intent.putExtra("EXTRA_ORGINAL_INPUT_TEXT", content);
            startActivityForResult(intent, InputTextActivity.FIXED_INPUT_TEXT_RESULT_CODE);
        }
    }

    /**
     * Launches the good-at selection with the current selection list. The result returns under
     * request code 3738, which onActivityResult matches.
     */
    public class InputImageOnClickListener implements View.OnClickListener {
        private String title;
        private ArrayList<SelectGoodAtActivity.SelectionListObject> content;
        private String special;

        public InputImageOnClickListener(String _special, String _title,
                                         ArrayList<SelectGoodAtActivity.SelectionListObject> _content) {
            title = _title;
            special = _special;
            // The constructor reads the list size, so it needs a non-null list.
            AppLog.e("Size : " + _content.size());
            content = _content;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), SelectGoodAtActivity.class);
            intent.putExtra("EXTRA_SPECIAL_INTENT", special);
            intent.putExtra("extra_title", title);
            intent.putParcelableArrayListExtra(
                    "extra_orginal_input_text", content);
            startActivityForResult(intent,
                    3738);
        }
    }

    /**
     * Shows the date picker seeded from the stored birthday string. The chosen date returns
     * through updateBirthday.
     */
    public void showDatePickerDialog(View v, String date) {
        DialogFragment newFragment = new DatePickerFragment(this, date);
        showDialogFragment(newFragment, "datePicker");
    }

    /**
     * Lint is suppressed because this dialog has a non-default constructor. It is a static class,
     * as the support library requires of a fragment it shows, and tells its owner the new date.
     */
    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Holds -1 until the constructor parses the original date.
         */
        private long timestamp = -1;
        private FragmentProfile_Detail mOwner;

        public DatePickerFragment(FragmentProfile_Detail owner, String org_date) {
            mOwner = owner;
            timestamp = DateHelper.getTimeStamp(org_date);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Calendar months and DatePickerDialog months are both zero-based, so the month passes
            // through unchanged.
            Calendar c = DateHelper.getCalendarFromTimeStamp(timestamp);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Restores a one-based month with no zero padding. For example, 5 March 2000 becomes
            // "2000-3-5".
            String birthday = year + "-" + (month + 1) + "-" + day;
            mOwner.updateBirthday(birthday);
        }
    }

    /**
     * Posts section "3" as a form map. Post key 0 holds the token, key 3 holds the type, and key 2
     * gets one entry per index. For example, {"1", "3"} gives key2[0]=1 and key2[1]=3. A refresh
     * happens only when the status is success and the message is UPDATE_SUCCESS.
     */
    private void updateSelfGoodAt(String[] list) {
        final BaseApi.Api api = FWApi.Apis.updateSection;
        BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        paramValuesBuilder.add(AppConfig.getAccessToken()).add("")
                .add(new Gson().toJson(list))
                .add("3");
        HashMap<String, String> params = new HashMap<>();
        params.put(api.getPostKeyArray()[0], AppConfig.getAccessToken());
        params.put(api.getPostKeyArray()[3], "3");

        // each selected index is posted as its own indexed array entry
        for (int i = 0; i < list.length; i++) {
            params.put(api.getPostKeyArray()[2] + "[" + i + "]", list[i]);
        }

        FWApi.get().postSpecialRequest(api , params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (FWApi.isSuccess(response.getString("status"))) {
                                if (response.getString("msg")
                                        .equalsIgnoreCase("UPDATE_SUCCESS")) {
                                    refresh();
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
            public void onErrorResponse(VolleyError error) {
                showNetworkError();
            }
        });
    }

    /**
     * Posts one text section as positional parameters: the token, the content, an empty selection
     * slot and the section type. As with the grid update, it refreshes only on a success status
     * with the UPDATE_SUCCESS message.
     */
    private void updateSelfContent(String type, String content) {
        final BaseApi.Api api = FWApi.Apis.updateSection;
        BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        paramValuesBuilder.add(AppConfig.getAccessToken()).add(content).add("")
                .add(type);
        FWApi.get().postJsonObjectRequest(api, paramValuesBuilder.create(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (FWApi.isSuccess(response.getString("status"))) {
                                if (response.getString("msg")
                                        .equalsIgnoreCase("UPDATE_SUCCESS")) {
                                    refresh();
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
            public void onErrorResponse(VolleyError error) {
                showNetworkError();
            }
        });
    }

    /**
     * Posts the token and the new date. Unlike the section updates, any success status triggers a
     * refresh, with no check of the message.
     */
    private void updateBirthday(String birthday) {
        final BaseApi.Api api = FWApi.Apis.updateBirthday;

        BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        paramValuesBuilder.add(AppConfig.getAccessToken()).add(birthday);
        FWApi.get().postJsonObjectRequest(api,
                paramValuesBuilder.create(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (FWApi.isSuccess(response.getString("status"))) {
                                refresh();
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
                        showNetworkError();
                    }
                });
    }

    /**
     * The first list choice opens the camera (0) and every other choice opens the album (1). The
     * upload result returns under REQUEST_CODE_UPLOAD_IMAGE, and passing zero to
     * overridePendingTransition turns off the transition animation.
     */
    private void updateProfilePic() {
        LuvlineDialogHelper.singleChoiceAlert(getActivity(),
                getString(R.string.choose_photo),
                null,
                getResources().getStringArray(R.array.choose_photo_list),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        Intent mIntent = new Intent(getActivity(), ImageUploadActivity.class);
                        // 0 = camera, 1 = album
                        mIntent.putExtra("EXTRA_CAMERA_OR_ALBUM",
                                position == 0 ? 0 : 1);
                        mIntent.putExtra("EXTRA_SET_AS_PROFLIE", true);
                        startActivityForResult(mIntent, REQUEST_CODE_UPLOAD_IMAGE);
                        getActivity().overridePendingTransition(0, 0);
                    }
                },
                true);
    }
}
