/*
 * Stand-in for the HListView library (it.sephiroth.android.library.widget), which is not served to
 * this build. Written from the app's callers: the base of HListView with the item click listener
 * whose parent argument is this AdapterView type.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A ViewGroup whose children are made by an Adapter.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {

    /**
     * Told when an item of this AdapterView has been tapped.
     */
    public interface OnItemClickListener {
        /**
         * @param parent   the AdapterView where the tap happened
         * @param view     the item view that was tapped
         * @param position the item's position, counting header views first
         * @param id       the item's row id
         */
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener mOnItemClickListener;

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Calls the item click listener, if any, with a click sound.
     *
     * @return true when a listener was called
     */
    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            mOnItemClickListener.onItemClick(this, view, position, id);
            return true;
        }
        return false;
    }
}
