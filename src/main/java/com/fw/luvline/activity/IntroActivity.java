/*
 * Landing screen offering login and sign-up, showing a server-configured intro text in the current
 * app language. It reports a page view and session start and stop to the analytics helper, and it
 * keeps the app-wide foreground flag in step with onResume and onPause. Going back to the splash
 * screen restarts it in a fresh task.
 */
package com.fw.luvline.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fw.luvline.FWApp;
import com.fw.luvline.R;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.StringUtils;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.AppLanguage;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.ViewPressEffectHelper;

public class IntroActivity extends BaseActionBarActivity implements View.OnClickListener {
    
    private final int FIXED_MAX_CLICK_DEBUG = 30;
    private int mClickTime = 0;
	
	@Override
	protected boolean withToolBar() {
		return false;
	}

	@Override
	public boolean withMemberDetail() {
		return false;
	}

	@Override
	public int getContentView() {
		return R.layout.activity_intro;
	}

	@Override
	public void initView(Bundle savedInstanceState) {
	    MixPanelHelper.get().page("INTRO");
	    
		Button mLogin = (Button) findViewById(R.id.intro_login);
		Button mRegister = (Button) findViewById(R.id.intro_signup);
		
		TextView mIntroText = (TextView) findViewById(R.id.intro_txt);
		
		String introText = "";
		
		// Picks the intro text for the app language; for any other language, or when the stored
		// text is null or empty, the layout's default text stays.
		switch (AppLanguage.getLanguageCode()) {
		case AppLanguage.LanguageCode.ENG:
			introText = AppConfig.getIntroEn();
			break;
		case AppLanguage.LanguageCode.HK:
			introText = AppConfig.getIntroZht();
			break;
		case AppLanguage.LanguageCode.CN:
			introText = AppConfig.getIntroZhs();
			break;
		default :
			break;
		}
		
		if(!StringUtils.isNullOrEmpty(introText)){
			mIntroText.setText(introText);
		}

		
		mLogin.setOnClickListener(this);
		mRegister.setOnClickListener(this);
		
		ViewPressEffectHelper.attach(mLogin);
		ViewPressEffectHelper.attach(mRegister);
	}

	@Override
	public void init() {
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        // Session start and stop are paired with onStart and onStop, so each visible period of
        // this screen counts as one session.
        MixPanelHelper.startSession(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        MixPanelHelper.stopSession(this);
    }
	    
	@Override
	protected void backToSplashActivity() {
		AppLog.e("back to splash activity");
		Intent mSplashing = new Intent(this, SplashingActivity.class);
		// NEW_TASK together with CLEAR_TASK removes this activity and everything else in the task,
		// so back cannot return here.
		mSplashing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mSplashing);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.intro_login:
			goToLogin();
			break;
		case R.id.intro_signup:
			goToSignUp();
			break;
		}

	}

	private void goToLogin() {
		Intent loginIntent = new Intent(IntroActivity.this,
				LoginActivity.class);
		startActivity(loginIntent);
		// Login and sign-up open with the same slide-in and push transition.
		overridePendingTransition(R.anim.slide_in, R.anim.stack_push);

	}

	private void goToSignUp() {
		Intent signupIntent = new Intent(IntroActivity.this, RegisterActivity.class);
		startActivity(signupIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Marks the app as not in the foreground whenever this screen pauses; onResume sets it
		// back.
		FWApp.setAppInForeground(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		FWApp.setAppInForeground(true);
	}
}
