/*
 * Measures one AspectRatioImageView, which shows a 200×100 drawable and has widthRatio 0.5 and a
 * content-id referenceView, at an exact width of 300 under three parents. Only the parent whose id
 * matches the reference changes the result, which shows that the cap comes from that ancestor's
 * width.
 */
package com.lorrerel.rashed_almajid2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void heightFollowsTheDrawableRatioWithinTheReferenceCap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "width")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.referenceView, "@android:id/content")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        int width = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        FrameLayout plain = new FrameLayout(activity);
        plain.addView(view);
        view.measure(width, height);
        // With no reference ancestor, the height follows the drawable ratio: 300 × 100 / 200 =
        // 150.
        assertEquals(150, view.getMeasuredHeight());

        plain.removeView(view);
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new LayoutParams(400, LayoutParams.MATCH_PARENT));
        reference.addView(view);
        view.measure(width, height);
        // Here the 400-wide reference ancestor caps the width at 400 × 0.5 = 200, and 200 × 100 /
        // 200 = 100.
        assertEquals(100, view.getMeasuredHeight());

        reference.removeView(view);
        activity.getWindowManager().addView(view, new WindowManager.LayoutParams());
        view.measure(width, height);
        // Attached straight to the window, the view has no ancestor with the content id, so the
        // height is uncapped at 150 again.
        assertEquals(150, view.getMeasuredHeight());
    }
}
