/*
 * Shows a single text box prefilled from the caller and, on save, returns the edited text along
 * with a tag the caller supplied. Saving unchanged text returns RESULT_CANCELED instead, and every
 * exit hides the keyboard and skips the exit animation.
 */
package com.fw.luvline.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.fw.luvline.R;

public class InputTextActivity extends BaseActionBarActivity {
    
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_SPECIAL_INTENT = "EXTRA_SPECIAL_INTENT";
    public static final String EXTRA_ORGINAL_INPUT_TEXT = "EXTRA_ORGINAL_INPUT_TEXT";
    public static final String EXTRA_CALLBACL_TEXT = "EXTRA_CALLBACL_TEXT";
    /**
     * Tag read from EXTRA_SPECIAL_INTENT and passed back unchanged with the result.
     */
    private String mSpecialCallBack;
    private String mOrgInput;
	public static final int FIXED_INPUT_TEXT_RESULT_CODE = 3737;
	
	private EditText mEditInput;

	@Override
	public int getContentView() {
		return R.layout.activity_input;
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		setup();
	}

	@Override
	public void init() {
	}
	
	/**
	 * With no original text, mOrgInput is null and equals returns false, so any save, even of an
	 * empty box, counts as a change.
	 */
	private boolean isSameText(){
	    return mEditInput.getText().toString().equals(mOrgInput);
	}
	
	private void setup(){
		mEditInput = (EditText) findViewById(R.id.inputbox);
		
		if(getIntent().getExtras()!= null){
		    mSpecialCallBack = getIntent().getExtras().getString(EXTRA_SPECIAL_INTENT);
			updateActionBarTitle(getIntent().getExtras().getString(EXTRA_TITLE) , null);
			
			if(getIntent().getExtras().getString(EXTRA_ORGINAL_INPUT_TEXT) != null){
				mOrgInput = getIntent().getExtras().getString(EXTRA_ORGINAL_INPUT_TEXT);
				mEditInput.setText(mOrgInput);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_inputtext, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.action_save:
			if(isSameText()){
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
			Intent intent = new Intent();
            intent.putExtra(EXTRA_SPECIAL_INTENT, mSpecialCallBack);
            intent.putExtra(EXTRA_CALLBACL_TEXT, mEditInput.getText().toString());
            // When hosted inside a parent activity, the result is set on the parent so it reaches
            // the caller.
            if (getParent() == null) {
                setResult(RESULT_OK, intent);
            } else {
                getParent().setResult(RESULT_OK, intent);
            }
			finish();	
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
    
    @Override
    public void finish() {
        // Hides the keyboard before closing; saving, cancelling and the home button all reach here
        // and skip the exit animation.
        closeKeyoboard(mEditInput);
        super.finish();
        overridePendingTransition(0, 0);
    }

}
