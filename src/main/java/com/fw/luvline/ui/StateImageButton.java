/*
 * An ImageView used as a two-state toggle. Callers first register one image resource id for each
 * state. toggle() or setState() then changes a stored flag and shows the matching image, and
 * getStatus() reads the flag back.
 */
package com.fw.luvline.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StateImageButton extends ImageView {

	/**
	 * Starts as false, but no image resource is applied until toggle or setState runs.
	 */
	private boolean mState = false;
	private int img_none = 0;
	private int img_pressed = 0;

	public StateImageButton(Context context) {
		super(context);
		init();
	}

	public StateImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StateImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (isInEditMode()) {
		}
	}

	public void setNoneImage(int res) {
		img_none = res;
	}

	public void setPressedImage(int res) {
		img_pressed = res;
	}

	public void toggle() {
		mState = !mState;
		if (mState) {
			setImageResource(img_pressed);
		} else {
			setImageResource(img_none);
		}
	}

	public void setState(boolean  state) {
		mState = state;
		if (mState) {
			setImageResource(img_pressed);
		} else {
			setImageResource(img_none);
		}
	}

	public boolean getStatus() {
		return mState;
	}

}
