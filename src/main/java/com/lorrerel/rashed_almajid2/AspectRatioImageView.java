/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio during measurement. The
 * constructor reads a scale-flag bitmask, an optional ancestor view id and two ratios from styled
 * attributes once. onMeasure then bounds the space by the parent's measure spec minus padding, may
 * tighten that bound to a fraction of the ancestor's size, and forces one or both dimensions to
 * EXACTLY specs derived from the drawable. With no drawable, no intrinsic size or no flag set, it
 * falls back to plain ImageView measurement.
 */
package com.lorrerel.rashed_almajid2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Bits of the attribute read at index 0; when both are set, onMeasure fits the drawable inside
     * the available box.
     */
    private static final int SCALE_WIDTH  = 0x1;
    private static final int SCALE_HEIGHT = 0x2;

    private final boolean scaleWidth;
    private final boolean scaleHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.AspectRatioImageView,
                defStyle,
                0);

        // Index 0 is read twice as the same bitmask; a missing attribute gives 0, so by default
        // neither dimension is scaled.
        scaleWidth     = (a.getInt(0, 0) & SCALE_WIDTH)  == SCALE_WIDTH;
        scaleHeight    = (a.getInt(0, 0) & SCALE_HEIGHT) == SCALE_HEIGHT;
        // Both ratios default to 1, and onMeasure skips the ancestor lookup unless an id is given
        // and at least one ratio differs from 1.
        referenceViewId = a.getResourceId(2, View.NO_ID);
        widthRatio     = a.getFloat(3, 1f);
        heightRatio    = a.getFloat(1, 1f);

        // All values are copied into final fields before the TypedArray is released, so nothing
        // reads it afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int  widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int  widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth  = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Space left for content; it goes negative when padding exceeds the spec size, and the fit
        // branch then uses absolute ratios.
        double maxWidth  = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (this.referenceViewId != NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // navigate up the view tree to find the reference view
            View refView = null;
            // Only ancestors are searched, stopping at the first parent that is not a View; a
            // sibling or descendant with the id is never found.
            for (ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent()) {
                final View view = (View)parent;
                if (view.getId() == this.referenceViewId) {
                    refView = view;
                    break;
                }
            }

            if (refView != null) {
                final ViewGroup.LayoutParams lp = refView.getLayoutParams();
                if (lp != null) {
                    // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
                    // negative constants, so the ancestor's last measured width is used instead,
                    // which is 0 before its first measure pass.
                    final double rw =  lp.width > 0 ?  lp.width : refView.getMeasuredWidth();
                    final double rh = lp.height > 0 ? lp.height : refView.getMeasuredHeight();
                    // Example: ancestor width 1000, widthRatio 0.5 and padding 20 give refWidth
                    // 480, which replaces maxWidth only if maxWidth is larger, so the cap can
                    // shrink the space but never grow it.
                    final double refWidth  = (rw * this.widthRatio) - paddingWidth;
                    final double refHeight = (rh * this.heightRatio) - paddingHeight;
                    if (refWidth > 0 && maxWidth > refWidth) {
                        maxWidth  = refWidth;
                    }
                    if (refHeight > 0 && maxHeight > refHeight) {
                        maxHeight = refHeight;
                    }
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (this.scaleWidth && this.scaleHeight) {
                double width  = (double)d.getIntrinsicWidth();
                double height = (double)d.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    double wRatio = maxWidth / width;
                    double hRatio = maxHeight / height;
                    // Fits the drawable inside the box: intrinsic 200x100 in a 300x300 box gives
                    // wRatio 1.5 and hRatio 3, so ratio 1.5 and content 300x150, with padding
                    // added back afterwards.
                    double ratio = Math.min(wRatio < 0 ? -wRatio : wRatio,
                                            hRatio < 0 ? -hRatio : hRatio);

                    // Adding 0.5 before the int cast rounds to nearest for these non-negative
                    // sizes.
                    int finalWidth  = (int)((width  * ratio) + 0.5) + paddingWidth;
                    int finalHeight = (int)((height * ratio) + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.scaleWidth) {
                double width  = (double)d.getIntrinsicWidth();
                double height = (double)d.getIntrinsicHeight();
                if (width > 0) {
                    width  = (double)maxWidth;
                    // Width fills maxWidth and height follows the intrinsic ratio, so intrinsic
                    // 200x100 with maxWidth 300 gives height 150. Only the height is forced
                    // EXACTLY; the width spec passes through unchanged.
                    height = (double)width * (double)d.getIntrinsicHeight() / (double)d.getIntrinsicWidth();
                    int finalWidth  = (int)(width + 0.5);
                    int finalHeight = (int)(height + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.scaleHeight) {
                double width  = (double)d.getIntrinsicWidth();
                double height = (double)d.getIntrinsicHeight();
                if (height > 0) {
                    height = (double)maxHeight;
                    // Mirror of the width case: height fills maxHeight, and width follows the
                    // ratio and is forced EXACTLY with padding, while the height spec passes
                    // through.
                    width  = (double)height * (double)d.getIntrinsicWidth() / (double)d.getIntrinsicHeight();
                    int finalWidth  = (int)(width + 0.5) + paddingWidth;
                    int finalHeight = (int)(height + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
