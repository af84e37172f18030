/*
 * TextView that always reports itself as focused and ignores focus-loss events, so behaviour tied
 * to focus, such as TextView's marquee scrolling, keeps running while other views hold focus.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ScrollingTextView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Always true, whatever the real focus state.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only gaining focus reaches TextView. Losing it is dropped, so the view never reacts to
        // being unfocused.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Likewise, the window losing focus is not passed on.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
