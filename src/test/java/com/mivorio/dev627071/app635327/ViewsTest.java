/*
 * Robolectric tests that drive custom views through measuring, state changes and drawing on the
 * JVM, then check the sizes, color filters, visibility and limits that result. Each test builds
 * its views against the test's own Activity and passes XML-style attributes from
 * Robolectric.buildAttributeSet, so the views' attribute parsing runs as well.
 */
package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own activity, already
     * taken through the lifecycle calls of setup().
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each image gets a 100x50 drawable, a 2:1 width-to-height ratio that the expected sizes below
     * are derived from.
     */
    private AspectRatioImageView image(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageFitsTheWidthItIsGiven() {
        AspectRatioImageView view = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "1").build());
        // With width fixed at 200 and height left free, the 2:1 drawable gives a height of 200 / 2
        // = 100.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageIsCappedByItsAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor is matched by this id, which limitAncestor names below.
        ancestor.setId(R.id.text);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The expected width 200 is the ancestor's 400 times limitWidthRatio 0.5, and the 2:1
        // drawable then gives a height of 100, both well under the 1000 offered.
        AspectRatioImageView view = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "3")
                .addAttribute(R.attr.limitAncestor, "@id/text")
                .addAttribute(R.attr.limitWidthRatio, "0.5").build());
        ancestor.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // In a window with no ancestor of that id, the climb stops at the root and nothing caps.
        ancestor.setId(View.NO_ID);
        activity.setContentView(ancestor);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        assertEquals(1000, view.getMeasuredWidth());
    }

    @Test
    public void tintableImageTakesItsTintAndFollowsTheState() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff0000").build());
        assertEquals(Color.RED, ((PorterDuffColorFilter) view.getColorFilter()).getColor());

        // The empty state set matches any state, and ColorStateList takes the first matching
        // entry, so blue applies while pressed and green otherwise.
        view.setTint(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.BLUE, Color.GREEN}), PorterDuff.Mode.SRC_IN);
        view.setPressed(true);
        assertEquals(Color.BLUE, ((PorterDuffColorFilter) view.getColorFilter()).getColor());
        // A null tint clears the filter rather than keeping the last color.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertEquals(null, view.getColorFilter());
    }

    @Test
    public void slidingPanelIsGoneWhenItsHideAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());
        // The end callback is called by hand with no animation object, so the test needs no
        // animation clock.
        panel.hideAnimationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void maxTextureLayoutDrawsOnceAndKeepsLimitsFromASoftwareCanvas() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // A canvas backed by a Bitmap draws in software, not through hardware acceleration.
        layout.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
        // maxBitmapWidth is static, so its value is shared across tests run in the same class
        // loader; this check expects it to read 0 after a software draw.
        assertEquals(0, TextureLimits.maxBitmapWidth);
    }
}
