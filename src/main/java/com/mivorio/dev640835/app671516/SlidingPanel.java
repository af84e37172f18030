/*
 * Linear layout that can fade itself out and then take itself out of the layout. The fade length
 * comes from an XML attribute, defaulting to 300 ms. The fade animation is loaded once and reused
 * on each fadeOut call. A listener sets the view to GONE when the animation ends. A nested
 * SavedState type writes one int to a Parcel after the base view state.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The value is 300 when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();

        // Loaded once here and reused on every fadeOut.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Fades the panel out over the duration; the listener then sets it to GONE.
     */
    public void fadeOut() {
        // Setting the duration on every call overrides whatever duration the animation resource
        // defines.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
        startAnimation(fadeAnimation);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel no longer takes up layout space once the
            // fade ends.
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int state;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // The int is read right after the base state, matching the order writeToParcel uses.
            state = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);

        }

        /**
         * Lets Android rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
