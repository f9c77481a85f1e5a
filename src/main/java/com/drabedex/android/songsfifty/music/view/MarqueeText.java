/*
 * A TextView whose isFocused always reports true, so marquee-style text is treated as focused even
 * when another view holds focus. The three constructors only pass their arguments through to
 * TextView.
 */
package com.drabedex.android.songsfifty.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 跑马灯文字显示，详见@link TextView
 */
public class MarqueeText extends TextView {

    public MarqueeText(Context context) {
        super(context);
    }

    public MarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeText(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
    }

    // 滚动开关
    private boolean focus = false;

    // 始终视为获得焦点，使跑马灯持续滚动
    @Override
    public boolean isFocused() {
        return true;
    }

    // 提供set方法
    public void setFocus(boolean focus) {
        this.focus = focus;
    }
}
