package com.fw.luvline.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.luvline.FWApp;
import com.fw.luvline.R;
import com.fw.luvline.activity.AccountLinkageActivity;
import com.fw.luvline.activity.AccountSettingActivity;
import com.fw.luvline.activity.BaseActionBarActivity;
import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.WebViewActivity;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.utils.AppLanguage;
import com.fw.luvline.utils.ArrayAdapter;
import com.fw.luvline.utils.LuvlineDialogHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Settings screen: a fixed list of rows, where tapping a row opens the matching screen or dialog
 * by its position.
 */
public class FragmentNewSetting extends BaseHomeActivityFragment implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private ArrayList<String> mListItems;
    private NewSettingAdapter mNewSettingAdapter ;

    /**
     * List positions of the rows. They must match the order in which onActivityCreated adds the
     * labels, because onItemClick switches on the raw position.
     */
    public interface L_POS {
        int EDIT_PROFILE =  0;
        int ACCOUNT_LINKAGE = 1;
        int APP_LANG = 2;
        int TNC = 3;
        int CNP = 4;
        int QUOTA2 = 5;
        int VERSION = 6;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_newsetting, container, false);
        mListView = (ListView) v.findViewById(R.id.newsetting_listview);
        mListView.setOnItemClickListener(this);
        updateActionBar(getString(R.string.TNC_LINK));
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The add order defines each row's position and must stay in step with L_POS: index 0 is
        // EDIT_PROFILE and index 6 is VERSION.
        mListItems = new ArrayList<>();
        mListItems.add(getString(R.string.setting_title));
        mListItems.add(getString(R.string.ACCOUNT_LINKAGE));
        mListItems.add(getString(R.string.APP_LANGUAGE));
        mListItems.add(getString(R.string.TNC));
        mListItems.add(getString(R.string.CNP));
        mListItems.add(getString(R.string.QUOTA2));
        // Label and value are joined into one row text, such as "<VERSION label>: <version>". No
        // click case handles this row.
        mListItems.add(getString(R.string.VERSION) + ": " + getString(R.string.version));

        mNewSettingAdapter = new NewSettingAdapter();
        mNewSettingAdapter.addAll(mListItems);
        mListView.setAdapter(mNewSettingAdapter);
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need to access the
     * data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppLog.d("Current Setting Position : " + position);
        // Positions with no case, currently VERSION, do nothing when tapped.
        switch (position) {
            case L_POS.EDIT_PROFILE :
                AccountSettingActivity.start(getActivity());
                break;

            case L_POS.ACCOUNT_LINKAGE :
                AccountLinkageActivity.start(getActivity());
                break;

            case L_POS.APP_LANG :
                // The dialog's item index selects the locale below, so this array's order must
                // match cases 0, 1 and 2.
                String[] items = getResources().getStringArray(R.array.APP_LANGUAGE_LIST);
                LuvlineDialogHelper.singleChoiceAlert(getActivity(), getString(R.string.APP_LANGUAGE), null, items, new AdapterView.OnItemClickListener() {
                    /**
                     * Callback method to be invoked when an item in this AdapterView has
                     * been clicked.
                     * <p/>
                     * Implementers can call getItemAtPosition(position) if they need to access the
                     * data associated with the selected item.
                     *
                     * @param parent   The AdapterView where the click happened.
                     * @param view     The view within the AdapterView that was clicked (this
                     *                 will be a view provided by the adapter)
                     * @param position The position of the view in the adapter.
                     * @param id       The row id of the item that was clicked.
                     */
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // 0 selects traditional Chinese, 1 simplified Chinese and 2 English. Any
                        // other index is ignored and leaves the dialog's choice without effect.
                        switch (position) {
                            case 0:
                                // The locale and API config are updated before HomeActivity is
                                // restarted, so the new activity starts under the chosen language.
                                AppLanguage.setDefaultLocale(getActivity(), Locale.TRADITIONAL_CHINESE);
                                FWApp.updatApiConfig();
                                HomeActivity.startNew(getActivity());
                                getActivity().finish();
                                // Passing 0 and 0 turns off the transition animation, so the
                                // restart does not look like navigation.
                                getActivity().overridePendingTransition(0, 0);
                                BaseActionBarActivity.isChangingLanguage = true;
                                break;
                            case 1:
                                AppLanguage.setDefaultLocale(getActivity(), Locale.SIMPLIFIED_CHINESE);
                                FWApp.updatApiConfig();
                                HomeActivity.startNew(getActivity());
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);
                                BaseActionBarActivity.isChangingLanguage = true;
                                break;
                            case 2:
                                AppLanguage.setDefaultLocale(getActivity(), Locale.ENGLISH);
                                FWApp.updatApiConfig();
                                HomeActivity.startNew(getActivity());
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);
                                BaseActionBarActivity.isChangingLanguage = true;
                                break;
                        }
                    }
                }, true);
                break;

            case L_POS.QUOTA2 :
                // The row's displayed label is passed along with a string resource; the same
                // pattern holds for CNP and TNC below.
                WebViewActivity.startWebViewActivity(getActivity(), mNewSettingAdapter.getItem(position),R.string.library_used);
                break;

            case L_POS.CNP:
                WebViewActivity.startWebViewActivity(getActivity(), mNewSettingAdapter.getItem(position),R.string.privacy_and_condition);
                break;

            case L_POS.TNC :
                WebViewActivity.startWebViewActivity(getActivity(), mNewSettingAdapter.getItem(position),R.string.license);
                break;

        }
    }

    /**
     * Single-TextView row adapter, with labels supplied through addAll in onActivityCreated.
     */
    private class NewSettingAdapter extends ArrayAdapter<String> {

        /**
         * Get a View that displays the data at the specified position in the data set. You can either
         * create a View manually or inflate it from an XML layout file. When the View is inflated, the
         * parent View (GridView, ListView...) will apply layout params defined in the XML file.
         * <p/>
         * When the View is a recycled one convert View, it has already been properly
         * initialized for its type : no need to call {@link View#setVisibility(int)} or
         * {@link View#setTag(Object)}. Biggest uses cases are :
         * Case 1 : no extra field need to be set, using a "ViewHolder" is not necessary as all data are
         * accessed in the adapter {@link #getView(int, View, ViewGroup)} method. Just cast the
         * convert View when it's not <code>null</code>
         * <pre>
         * public View getView(int position, View convertView, ViewGroup parent) {
         * if (convertView == null) {
         * convertView = View.inflate(getContext(), R.id.myLayout, parent);
         * }
         * <p/>
         * MyData data = getItem(position);
         * ((TextView) convertView.findViewById(R.id.myTextView).setText(data.getText());
         * <p/>
         * return convertView;
         * }
         * </pre>
         * Case 2 : some fields need to be set in the convert View, like a color filter, or the text color.
         * Using a "ViewHolder" avoids multiple <code>findViewById(int)</code> calls when the View is
         * recycled.
         * <pre>
         * public View getView(int position, View convertView, ViewGroup parent) {
         * ViewHolder holder;
         * if (convertView == null) {
         * convertView = View.inflate(getContext(), R.id.myLayout, parent);
         * <p/>
         * holder = new ViewHolder();
         * holder.text = (TextView) convertView.findViewById(R.id.myTextView);
         * holder.icon = (ImageView) convertView.findViewById(R.id.myImgView);
         * <p/>
         * convertView.setTag(holder);
         * } else {
         * holder = (ViewHolder) convertView.getTag();
         * }
         * MyData data = getItem(position);
         * holder.text.setText(data.getText());
         * holder.icon.setImageResource(data.getIconResource());
         * return convertView;
         * }
         * }
         * </pre>
         *
         * @param position    The position of the item within the adapter's data set of the item whose view
         *                    we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view
         *                    is non-null and of an appropriate type before using. If it is not possible to convert
         *                    this view to display the correct data, this method can create a new view.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder ;
            // Inflate only when there is no recycled view. The holder is stored in the tag so that
            // recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(FragmentNewSetting.this.getActivity()).inflate(R.layout.view_one_txt, parent, false);
                mViewHolder = new ViewHolder() ;
                mViewHolder.txt = (TextView) convertView.findViewById(R.id.txt);
                convertView.setTag(mViewHolder);
            } else {
                // Every view this adapter returns had a ViewHolder set as its tag when it was
                // inflated, so the cast holds.
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            mViewHolder.txt.setText(getItem(position));
            return convertView;
        }

        private class ViewHolder {
            TextView txt;
        }
    }
}
