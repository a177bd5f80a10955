/*
 * A vertical-or-horizontal LinearLayout that, at construction, reads an animation duration from
 * its styled attributes and loads a fade animation. A nested SavedState carries one int through a
 * Parcel after the superclass state. An animation listener removes the panel from layout when an
 * animation it listens to ends.
 */
package com.Velmerel.Velmerel;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable; when the layout does not
        // set it, 300 is used.
        duration = a.getInt(0, 300);
        // The TypedArray must be recycled once read and cannot be used afterwards.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {

        int value;

        /**
         * Reads must follow the order of writeToParcel: superclass state first, then the int.
         */
        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Android rebuilds SavedState from a Parcel through this static CREATOR field.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
            // unused
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE hides the panel and also frees its space in the parent layout.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
            // unused
        }
    };
}
