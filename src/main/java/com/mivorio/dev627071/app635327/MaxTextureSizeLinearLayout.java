/*
 * Captures the canvas's maximum bitmap width and height into TextureLimits on the first draw, but
 * only when that draw is hardware accelerated. It then stops drawing itself.
 */
package com.mivorio.dev627071.app635327;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default, so drawing must be switched on for the limits to
        // be captured.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The hardware canvas reports the texture limit, so a software canvas's values are not
        // recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
            canvas.isHardwareAccelerated()) {

            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }

        // Later draws skip onDraw, so only the first draw can record the limits.
        setWillNotDraw(true);
    }
}
