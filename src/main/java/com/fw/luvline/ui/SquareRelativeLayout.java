/*
 * A RelativeLayout that always measures itself as a square, because its width measure spec is also
 * passed as the height spec, so the height follows whatever width the parent allows.
 */
package com.fw.luvline.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
        init();
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        if (isInEditMode()) {
        }
    }

    // Measure the height with the width spec so the layout stays square.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an EXACTLY 200px width spec, the children are also measured against a 200px height,
        // and the layout reports 200 by 200.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
