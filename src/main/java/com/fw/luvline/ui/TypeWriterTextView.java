package com.fw.luvline.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that types out each text it is given, one character at a time. removeAnimate() stops
 * the typing and shows the whole text at once.
 */
public class TypeWriterTextView extends TextView {
    private static final long CHARACTER_DELAY_MS = 60;

    private Handler mHandler;
    private CharSequence mFullText;
    private int mIndex;
    private boolean isAnimating;

    private final Runnable mCharacterAdder = new Runnable() {
        @Override
        public void run() {
            mIndex++;
            showText(mFullText.subSequence(0, mIndex));
            if (mIndex < mFullText.length()) {
                mHandler.postDelayed(this, CHARACTER_DELAY_MS);
            } else {
                isAnimating = false;
            }
        }
    };

    public TypeWriterTextView(Context context) {
        super(context);
        init();
    }

    public TypeWriterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TypeWriterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Starts typing the text from its first character. TextView's own calls while it is being
     * built set the text directly.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (mHandler == null) {
            super.setText(text, type);
            return;
        }
        mHandler.removeCallbacks(mCharacterAdder);
        mFullText = text == null ? "" : text;
        mIndex = 0;
        super.setText("", type);
        if (mFullText.length() > 0) {
            isAnimating = true;
            mHandler.postDelayed(mCharacterAdder, CHARACTER_DELAY_MS);
        } else {
            isAnimating = false;
        }
    }

    private void showText(CharSequence text) {
        super.setText(text, BufferType.NORMAL);
    }

    /**
     * Stops typing; the text typed so far is completed at once.
     */
    public void removeAnimate() {
        mHandler.removeCallbacks(mCharacterAdder);
        if (isAnimating) {
            isAnimating = false;
            mIndex = mFullText.length();
            showText(mFullText);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeAnimate();
    }
}
