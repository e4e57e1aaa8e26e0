/*
 * RelativeLayout measured as a square whose side comes from the height it is given.
 */
package com.fw.luvline.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayoutByHeight extends RelativeLayout {

	public SquareLayoutByHeight(Context context) {
		super(context);
		init();
	}

	public SquareLayoutByHeight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SquareLayoutByHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		if (isInEditMode()) {
            return;
        }
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is passed for both sides, so width follows height; an exact 200px height
		// gives 200 by 200, whatever width the parent offered.
		super.onMeasure(heightMeasureSpec, heightMeasureSpec);

	}

}
