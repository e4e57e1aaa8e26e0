/*
 * Shows one personal-question page as a column of answer rows, each with a tick box for the user
 * and one for the partner. The question index comes from the fragment arguments. Once the activity
 * exists, the fragment fetches the saved answers, builds the rows from a string array chosen by
 * that index, and ticks the saved answers. A click on a tick box clears the other boxes on the
 * same side, ticks itself and posts the choice, refreshing points on success. The two button lists
 * are filled while the rows are built and are read by the click listeners.
 */
package com.fw.luvline.fragments.subfragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.fragments.BaseFragment;
import com.fw.luvline.ui.StateImageButton;
import com.fw.luvline.utils.AppConfig;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentQuestion extends BaseFragment {

  /**
   * Question index taken from the arguments, -1 when absent. It selects the answer array and the
   * question_<index> keys in the response.
   */
  private int mCurrentQuestion;
  /**
   * Saved answer positions from the server, where -1 means no answer. Each is compared with the
   * row index while rows are built.
   */
  private int mCurrentAnsSelf = -1;
  private int mCurrentAnsTarget = -1;
  private LinearLayout mContainer;

  private static final String EXTRA_QUESTION_ID = "EXTRA_QUESTION_ID";
  /**
   * Tick boxes for each side in row order. A click resets the whole list for its side, so only one
   * box per side stays ticked.
   */
  private ArrayList<StateImageButton> mSelfBtnRef;
  private ArrayList<StateImageButton> mTargetBtnRef;

  public static FragmentQuestion newInstance(int i) {
    FragmentQuestion fragment = new FragmentQuestion();
    Bundle arg = new Bundle();
    // The index travels in the arguments bundle so that onCreate can read it back.
    arg.putInt(EXTRA_QUESTION_ID, i);
    fragment.setArguments(arg);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_question, container, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The default of -1 makes onActivityCreated skip the fetch, so the container stays empty.
    mCurrentQuestion = getArguments().getInt(EXTRA_QUESTION_ID, -1);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mContainer = (LinearLayout) (getView().findViewById(R.id.fragment_question_container));
    // The lists are created before the fetch because createQuestionItem appends to them when the
    // response arrives.
    if (mCurrentQuestion != -1) {
      mSelfBtnRef = new ArrayList<>();
      mTargetBtnRef = new ArrayList<>();
      getDataFromInternet();
    }
  }

  /**
   * Rows and separator lines alternate, and the final separator is then removed so lines sit only
   * between rows. For example, 3 answers leave 5 children.
   */
  private void buildAllView() {
    mContainer.removeAllViews();
    // getResources throws IllegalStateException when the fragment is no longer attached, so a
    // response that arrives after that builds nothing.
    try {
      String[] mQuestions = getQustions();
      if (mQuestions != null) {
        for (int i = 0; i < mQuestions.length; i++) {
          mContainer.addView(createQuestionItem(i, mQuestions[i]));
          mContainer.addView(createLine());
        }
        mContainer.removeViewAt(mContainer.getChildCount() - 1);
      }
    } catch (IllegalStateException ignore) {
    }
  }

  /**
   * Maps indexes 0 to 9 to their answer arrays. Any other index returns null, and buildAllView
   * then adds nothing.
   */
  private String[] getQustions() {
    String[] mQuestions = null;
    switch (mCurrentQuestion) {
      case 0:
        mQuestions = getResources().getStringArray(R.array.person_question_religion);
        break;
      case 1:
        mQuestions = getResources().getStringArray(R.array.person_question_constellation);
        break;
      case 2:
        mQuestions = getResources().getStringArray(R.array.person_question_movies);
        break;
      case 3:
        mQuestions = getResources().getStringArray(R.array.person_question_schedule);
        break;
      case 4:
        mQuestions = getResources().getStringArray(R.array.person_question_clothes);
        break;
      case 5:
        mQuestions = getResources().getStringArray(R.array.person_question_travel);
        break;
      case 6:
        mQuestions = getResources().getStringArray(R.array.person_question_places);
        break;
      case 7:
        mQuestions = getResources().getStringArray(R.array.person_question_pets);
        break;
      case 8:
        mQuestions = getResources().getStringArray(R.array.person_question_impression);
        break;
      case 9:
        mQuestions = getResources().getStringArray(R.array.person_question_sport);
        break;
    }
    return mQuestions;
  }

  /**
   * GETs the saved answers with the access token in the URL. On success it reads ans.my and
   * ans.target at the key question_<index>.
   */
  private void getDataFromInternet() {
    BaseApi.Api mApis = FWApi.Apis.getQuestion;
    BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(mApis.getParamCount());
    mBuilder.add(AppConfig.getAccessToken());

    FWApi.get().getJsonObjectRequest(mApis.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(mApis),
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            try {
              String status = response.getString("status");
              if (FWApi.isSuccess(status)) {
                JSONObject jObj = response.getJSONObject("ans");

                // An absent or empty key leaves the answer at -1. Example: with index 3 and
                // my.question_3 = 2, the user's box on the third row is ticked.
                if (!TextUtils.isEmpty(jObj.getJSONObject("my").optString("question_" + mCurrentQuestion))) {
                  mCurrentAnsSelf = jObj.getJSONObject("my").getInt("question_" + mCurrentQuestion);
                }

                if (!TextUtils.isEmpty(jObj.getJSONObject("target").optString("question_" + mCurrentQuestion))) {
                  mCurrentAnsTarget = jObj.getJSONObject("target").getInt("question_" + mCurrentQuestion);
                }

              } else {
                AppLog.e(response.getString("msg"));
              }
            } catch (JSONException e) {
              e.printStackTrace();

            }
            // Also runs after a failed status or a JSON error, so the rows still appear, just
            // unticked. Only a network error skips building them.
            buildAllView();
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        showNetworkError();
      }
    });
  }

  /**
   * Separator with a height taken from a dimension resource, spanning the full width.
   */
  private View createLine() {
    View line = new View(getActivity());
    line.setBackgroundColor(getResources().getColor(R.color.l_green));
    line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.question_item_line_height)));
    return line;
  }

  /**
   * i is both the row index and the answer position that is sent to the server.
   */
  private View createQuestionItem(int i, String txt) {
    View questionLayout = LayoutInflater.from(getActivity()).inflate(R.layout.view_question_item, null, false);
    TextView question = ((TextView) questionLayout.findViewById(R.id.question_item_txt));
    StateImageButton mSelfBtn = (StateImageButton) questionLayout.findViewById(R.id.question_item_btn_me);
    StateImageButton mPartnerBtn = (StateImageButton) questionLayout.findViewById(R.id.question_item_btn_partner);
    setImageState(mSelfBtn, i, txt, false);
    setImageState(mPartnerBtn, i, txt, true);

    // Rows are built after the response arrives, so the saved answers are already known here.
    if (mCurrentAnsSelf == i) {
      mSelfBtn.setState(true);
    }

    if (mCurrentAnsTarget == i) {
      mPartnerBtn.setState(true);
    }

    mSelfBtnRef.add(mSelfBtn);
    mTargetBtnRef.add(mPartnerBtn);
    question.setText(txt);
    return questionLayout;
  }

  private void removeAllSelection(ArrayList<StateImageButton> ref) {
    for (StateImageButton ib : ref) {
      ib.setState(false);
    }
  }

  /**
   * Each listener captures the question index as a string, the row position, the answer text and
   * the side it belongs to.
   */
  private void setImageState(StateImageButton state, int pos, String ans, boolean isTarget) {
    state.setNoneImage(R.drawable.tick_box);
    state.setPressedImage(R.drawable.tick_box_selected);
    state.setOnClickListener(new StateListener(String.valueOf(mCurrentQuestion), pos, ans, isTarget));
  }

  private class StateListener implements View.OnClickListener {
    private String mCurrentQuestion;
    private boolean isTarget;
    private String mCurrentAnswer;
    private int position;

    public StateListener(String question, int pos, String answer, boolean isTarget) {
      this.mCurrentQuestion = question;
      this.mCurrentAnswer = answer;
      this.isTarget = isTarget;
      this.position = pos;
    }

    @Override
    public void onClick(View v) {
      // Clearing the whole list for this side before ticking v makes the boxes behave like radio
      // buttons.
      if (isTarget) {
        removeAllSelection(mTargetBtnRef);
      } else {
        removeAllSelection(mSelfBtnRef);
      }
      ((StateImageButton) v).setState(true);
      updateQuestion();
    }

    /**
     * Posts the token, question index, position, answer text and a side flag (1 for partner, 0 for
     * self). On success refreshPoint runs; on a failed status the message is logged.
     */
    private void updateQuestion() {
      BaseApi.Api mApis = FWApi.Apis.updateQuestion;
      BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(mApis.getParamCount());
      mBuilder.add(AppConfig.getAccessToken()).add(mCurrentQuestion).add(position + "").add(mCurrentAnswer).add(isTarget ? "1" : "0");
      FWApi.get().postJsonObjectRequest(mApis, mBuilder.create(), new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          AppLog.e(response.toString());
          try {
            String status = response.getString("status");
            if (FWApi.isSuccess(status)) {

              refreshPoint();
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
  }
}
