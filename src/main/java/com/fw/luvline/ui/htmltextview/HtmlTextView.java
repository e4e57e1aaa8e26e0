package com.fw.luvline.ui.htmltextview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fw.luvline.utils.PicassoImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * TextView that shows HTML: formatting tags, tappable links and images. Image sources name either
 * drawable resources of the app (useLocalDrawables) or web addresses, which are loaded in the
 * background and shown, no wider than the text, once they arrive.
 */
public class HtmlTextView extends TextView {

    /**
     * Picasso holds its targets weakly, so the pending image loads are kept here.
     */
    private final ArrayList<Target> mImageTargets = new ArrayList<Target>();

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param html              the HTML to show
     * @param useLocalDrawables true when image sources are drawable resource names, false when they
     *                          are web addresses
     */
    public void setHtmlFromString(String html, boolean useLocalDrawables) {
        mImageTargets.clear();
        Html.ImageGetter imageGetter = useLocalDrawables ? new LocalImageGetter() : new UrlImageGetter();
        setText(Html.fromHtml(html, imageGetter, null));
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private int getAvailableWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Looks the source up as a drawable name of the app; an unknown name gets Html's placeholder.
     */
    private class LocalImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            Context context = getContext();
            int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
            if (id == 0) {
                return null;
            }
            Drawable drawable = context.getResources().getDrawable(id);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    }

    /**
     * Gives Html an empty drawable at once and fills it when the image has been fetched.
     */
    private class UrlImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            final UrlDrawable urlDrawable = new UrlDrawable();
            Picasso picasso = PicassoImageLoader.get();
            if (picasso == null) {
                return urlDrawable;
            }
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    mImageTargets.remove(this);
                    BitmapDrawable image = new BitmapDrawable(getResources(), bitmap);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int available = getAvailableWidth();
                    if (available > 0 && width > available) {
                        height = height * available / width;
                        width = available;
                    }
                    image.setBounds(0, 0, width, height);
                    urlDrawable.setImage(image);
                    // Setting the same text again makes the layout take the new image size.
                    setText(getText());
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    mImageTargets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            mImageTargets.add(target);
            picasso.load(source).into(target);
            return urlDrawable;
        }
    }

    /**
     * Draws the fetched image, or nothing while it is still loading.
     */
    private static class UrlDrawable extends Drawable {
        private Drawable mImage;

        void setImage(Drawable image) {
            mImage = image;
            setBounds(image.getBounds());
        }

        @Override
        public void draw(Canvas canvas) {
            if (mImage != null) {
                mImage.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            if (mImage != null) {
                mImage.setAlpha(alpha);
            }
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (mImage != null) {
                mImage.setColorFilter(colorFilter);
            }
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
