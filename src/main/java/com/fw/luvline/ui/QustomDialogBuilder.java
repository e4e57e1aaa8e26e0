package com.fw.luvline.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * AlertDialog builder that draws its own title (in a chosen colour, over a coloured divider) and
 * message above the content, and offers single and multiple choice lists built as views. An empty
 * title or message is not shown. Buttons are the platform dialog's.
 */
public class QustomDialogBuilder extends AlertDialog.Builder {

    /**
     * Receives the choices of a multiple choice list when its OK button is pressed.
     */
    public interface IMultipleChoiceInterface {
        /**
         * @param checkedItems one entry per item, true when that item is checked
         */
        void onChoose(boolean[] checkedItems);
    }

    private static final float TITLE_TEXT_SIZE_SP = 20f;
    private static final int PADDING_DP = 16;
    private static final int DIVIDER_HEIGHT_DP = 2;
    private static final int ROW_MIN_HEIGHT_DP = 48;

    private final Context mContext;
    private final float mDensity;
    private final TextView mTitle;
    private final View mDivider;
    private final TextView mMessage;
    private final FrameLayout mCustomPanel;

    public QustomDialogBuilder(Context context) {
        super(context);
        // The builder's context carries the dialog theme.
        mContext = getContext();
        mDensity = mContext.getResources().getDisplayMetrics().density;
        int padding = dp(PADDING_DP);

        LinearLayout dialogView = new LinearLayout(mContext);
        dialogView.setOrientation(LinearLayout.VERTICAL);

        mTitle = new TextView(mContext);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);
        mTitle.setPadding(padding, padding, padding, padding);
        mTitle.setVisibility(View.GONE);
        dialogView.addView(mTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mDivider = new View(mContext);
        mDivider.setVisibility(View.GONE);
        dialogView.addView(mDivider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(DIVIDER_HEIGHT_DP)));

        mMessage = new TextView(mContext);
        mMessage.setPadding(padding, padding, padding, padding);
        mMessage.setVisibility(View.GONE);
        dialogView.addView(mMessage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mCustomPanel = new FrameLayout(mContext);
        mCustomPanel.setVisibility(View.GONE);
        dialogView.addView(mCustomPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        super.setView(dialogView);
    }

    private int dp(int value) {
        return (int) (value * mDensity + 0.5f);
    }

    public QustomDialogBuilder setTitleColor(int color) {
        mTitle.setTextColor(color);
        return this;
    }

    public QustomDialogBuilder setDividerColor(int color) {
        mDivider.setBackgroundColor(color);
        return this;
    }

    /**
     * A null or empty title hides the title and its divider.
     */
    @Override
    public QustomDialogBuilder setTitle(CharSequence text) {
        mTitle.setText(text);
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        mTitle.setVisibility(visibility);
        mDivider.setVisibility(visibility);
        return this;
    }

    @Override
    public QustomDialogBuilder setTitle(int titleId) {
        return setTitle(mContext.getText(titleId));
    }

    /**
     * A null or empty message is not shown.
     */
    @Override
    public QustomDialogBuilder setMessage(CharSequence text) {
        mMessage.setText(text);
        mMessage.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }

    @Override
    public QustomDialogBuilder setMessage(int textResId) {
        return setMessage(mContext.getText(textResId));
    }

    /**
     * Shows the view below the title and message, in place of any view set before.
     */
    @Override
    public QustomDialogBuilder setView(View view) {
        mCustomPanel.removeAllViews();
        mCustomPanel.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mCustomPanel.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * A list of the items in textColor; a pressed row shows the colour resource pressedColorRes.
     * A tap calls listener with the tapped position; the caller decides whether to dismiss.
     */
    public QustomDialogBuilder setSingleChoiceView(final String[] items, final int textColor,
                                                   final int pressedColorRes,
                                                   AdapterView.OnItemClickListener listener) {
        ListView listView = new ListView(mContext);
        listView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(textColor);
                row.setMinHeight(dp(ROW_MIN_HEIGHT_DP));
                row.setBackground(makeRowBackground(pressedColorRes));
                return row;
            }
        });
        listView.setOnItemClickListener(listener);
        return setView(listView);
    }

    /**
     * A list of check boxes, all checked at first when allSelected is true, with an OK button that
     * closes the dialog and passes the checked state of every item to callback.
     */
    public QustomDialogBuilder setMultipleChoiceView(final String[] items, boolean allSelected,
                                                     final int backgroundColorRes,
                                                     final IMultipleChoiceInterface callback) {
        final ListView listView = new ListView(mContext);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_multiple_choice, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                row.setBackgroundColor(mContext.getResources().getColor(backgroundColorRes));
                return row;
            }
        });
        for (int i = 0; i < items.length; i++) {
            listView.setItemChecked(i, allSelected);
        }
        setView(listView);
        setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean[] checkedItems = new boolean[items.length];
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < items.length; i++) {
                    checkedItems[i] = checked != null && checked.get(i);
                }
                dialog.dismiss();
                callback.onChoose(checkedItems);
            }
        });
        return this;
    }

    private StateListDrawable makeRowBackground(int pressedColorRes) {
        StateListDrawable background = new StateListDrawable();
        ColorDrawable pressed = new ColorDrawable(mContext.getResources().getColor(pressedColorRes));
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[]{}, new ColorDrawable(0));
        return background;
    }
}
