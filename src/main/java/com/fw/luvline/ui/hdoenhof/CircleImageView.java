package com.fw.luvline.ui.hdoenhof;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round NetworkImageView under the second name some screens and layouts use. It is
 * com.fw.luvline.ui.CircleImageView, which holds all the behaviour.
 */
public class CircleImageView extends com.fw.luvline.ui.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
