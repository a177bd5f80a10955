/*
 * An ImageView that tints its drawable with a color filter. The filter color is taken from a
 * ColorStateList for the view's current drawable state. The list comes from the first
 * TintableImageView attribute at inflation, or from setTint at runtime. drawableStateChanged
 * reapplies the filter whenever the list is stateful, so states such as pressed can pick a
 * different color.
 */
package com.Velmerel.Velmerel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private void applyTint() {
        if (tintList != null) {
            // When no entry matches the current state, color 0 is used.
            final int tintColor = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(tintColor, tintMode);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        try {
            if (context != null) {
                final TintTypedArray a  = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defaultStyle, 0);
                // A resource reference is resolved through AppCompatResources. Otherwise the
                // attribute is read as an inline color or list, which may be null.
                int resourceId = a.getResourceId(0, 0);
                if (resourceId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                }
                else {
                    tintList = a.getColorStateList(0);
                }
                a.recycle();

                // Calculate tint color and apply it.
                applyTint();
            }
        }
        catch (Resources.NotFoundException ex) {
            // Tint resource not found; leave the view untinted.
        }
    }

    /**
     * Sets the tint color list and mode, or clears the color filter when the list is null.
     */
    public final void setTint(ColorStateList colorList, PorterDuff.Mode mode) {
        tintList = colorList;
        tintMode = mode;
        if (tintList != null) {
            // Set color filter.
            int tintColor = tintList.getColorForState(getDrawableState(), 0);
            // The filter is set through the superclass; invalidate then forces a redraw with the
            // new color.
            super.setColorFilter(tintColor, mode);
            invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful has one fixed color, so it is not reapplied on state
        // changes.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
