/*
 * A custom title bar that inflates the title_bar layout into itself and keeps references to its
 * left and right images, its title and two placeholder words. The setters change only those
 * children. Whether the right word shows depends on whether a caller has set a right image, a flag
 * that setRightImageViewShowOrHide reads.
 */
package com.drabedex.android.songsfifty.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;

/**
 * 标题栏: a left image (back by default), a centred title and a right image (edit by default),
 * found by the ids image_navigation_bar_left and image_navigation_bar_right. The default
 * placeholder images carry a word, which goes when a caller sets its own image.
 */
public class TitleBar extends RelativeLayout {

    private final ImageView leftImage;
    private final ImageView rightImage;
    private final TextView titleText;
    private final TextView leftWord;
    private final TextView rightWord;
    /**
     * Set once a caller gives its own right image and never cleared, so later show calls keep the
     * right placeholder word hidden.
     */
    private boolean rightImageSet;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Checked before inflating so a background given in XML attributes is kept, and only a
        // missing one falls back to title_bg.
        if (getBackground() == null) {
            setBackgroundResource(R.color.title_bg);
        }
        // Inflating with this as root adds the layout's views as children; the casts below expect
        // those ids to exist in it with these types.
        inflate(context, R.layout.title_bar, this);
        leftImage = (ImageView) findViewById(R.id.image_navigation_bar_left);
        rightImage = (ImageView) findViewById(R.id.image_navigation_bar_right);
        titleText = (TextView) findViewById(R.id.text_navigation_bar_title);
        leftWord = (TextView) findViewById(R.id.text_navigation_bar_left);
        rightWord = (TextView) findViewById(R.id.text_navigation_bar_right);
    }

    public void setLeftImageView(int resId) {
        leftImage.setImageResource(resId);
        leftWord.setVisibility(View.GONE);
    }

    public void setRightImageView(int resId) {
        rightImage.setImageResource(resId);
        rightImageSet = true;
        rightWord.setVisibility(View.GONE);
    }

    public void setRightImageViewShowOrHide(boolean show) {
        rightImage.setVisibility(show ? View.VISIBLE : View.GONE);
        // The word returns only when the image is shown and no own image was set: a show before
        // setRightImageView makes the word visible, and a show after it leaves the word gone.
        rightWord.setVisibility(show && !rightImageSet ? View.VISIBLE : View.GONE);
    }

    public void setTextViewShowOrHide(boolean show) {
        titleText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setTextViewTitle(String title) {
        titleText.setText(title);
    }
}
