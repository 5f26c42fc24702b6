/*
 * An ImageView that can size itself from its drawable's intrinsic aspect ratio and can cap the
 * space it uses at a fraction of a chosen ancestor's size. The constructor reads the fit mode,
 * ancestor id and ratios once into final fields. onMeasure first takes the inner box from the
 * incoming specs minus padding. It then shrinks that box to the ancestor limit if one applies.
 * Finally it chooses a fit branch that passes EXACTLY specs to ImageView's own measuring, or
 * leaves the specs unchanged when there is no drawable, no fit mode or no usable intrinsic size.
 */
package com.mivorio.dev627071.app635327;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
    /**
     * Id of the ancestor whose size, scaled by the ratios, caps the inner box; View.NO_ID turns
     * the cap off.
     */
    private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height used as the cap; when both are 1.0 the ancestor
	 * search is skipped entirely.
	 */
	private final double widthRatio;
    private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) 
	{
	    // Passes defStyle 0 so attribute parsing lives only in the three-argument constructor.
	    this(context, attrs, 0);
	}
	
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // Load attributes
        TypedArray a = context.obtainStyledAttributes(attrs, 
                                                      R.styleable.AspectRatioImageView,
                                                      defStyle, 
                                                      0);
        // fitMode is a bit mask: 1 fits the width, 2 fits the height, and 3 fits inside both. The
        // default 0 turns fitting off, and ratios default to 1.0.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_limitAncestor, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_limitWidthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_limitHeightRatio, 1.0f);
        // Every attribute has already been read into a field, so the TypedArray can be recycled
        // here and is not touched again.
        a.recycle();
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int measuredWidth = 0, measuredHeight = 0;
        double size = 0.0;
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The spec size is used whatever the mode, so the content box is the spec size less
        // padding even when the mode is UNSPECIFIED.
        double innerWidth = widthSize - paddingWidth;
        double innerHeight = heightSize - paddingHeight;

        // Check if we have a parent control to compare with
        if (parentViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
        {
            // The root's parent is not a View, so the climb ends there.
            View parent = getParent() instanceof View ? (View)getParent() : null;
            // Climbs one ancestor per pass and stops at the first one whose id matches.
            while (parent != null)
            {
                if (parent.getId() == parentViewId)
                {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null)
                    {
                        int parentWidth = 0, parentHeight = 0;
                        double parentInnerWidth = 0.0, parentInnerHeight = 0.0;

                        // Only a positive layout width counts as fixed; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead, which is 0 if it has not been measured yet.
                        if (params.width > 0)
                            parentWidth = params.width;
                        else
                            parentWidth = parent.getMeasuredWidth();

                        // Example: ancestor width 1000, widthRatio 0.5 and padding 20 give a cap
                        // of 480 for the content width.
                        parentInnerWidth = parentWidth * this.widthRatio - paddingWidth;

                        if (params.height > 0)
                            parentHeight = params.height;
                        else
                            parentHeight = parent.getMeasuredHeight();

                        parentInnerHeight = parentHeight * this.heightRatio - paddingHeight;

                        // Apply parent limits if greater than zero
                        if (parentInnerHeight > 0 && innerHeight > parentInnerHeight)
                            innerHeight = parentInnerHeight;
                        // A cap only ever shrinks the box; a cap of zero or less is ignored, so an
                        // unmeasured ancestor imposes no limit.
                        if (parentInnerWidth > 0 && innerWidth > parentInnerWidth)
                            innerWidth = parentInnerWidth;

                    }
                    // The search ends at the first match even when its layout params are null, so
                    // no ancestor farther up is checked.
                    break;
                }

                // The root's parent is not a View, so the climb ends with null there.
                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }
        
		Drawable d = getDrawable();
		
		if (d != null)
		{
			if (this.adjustWidth && this.adjustHeight)
			{
				// Calculate the size that conforms to the aspect ratio and fits
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report values of zero or below, and those
                // fall back to ImageView's normal measuring.
                if (drawableWidth > 0 && drawableHeight > 0)
                {
                    double ratioWidth = Math.abs(innerWidth / drawableWidth);
                    double ratioHeight = Math.abs(innerHeight / drawableHeight);
                    // Takes the smaller scale so both sides fit. Example: an inner box of 300x400
                    // with a 100x50 drawable gives scales 3 and 8, so the scale is 3 and the
                    // content is 300x150. Math.abs turns a negative inner size, when padding
                    // exceeds the spec, into a positive scale.
                    size = Math.min(ratioWidth, ratioHeight);

                    // Adding .5 before the int cast rounds to the nearest pixel instead of
                    // truncating; padding is added back after scaling.
                    measuredWidth = (int)(drawableWidth * size + .5) + paddingWidth;
                    measuredHeight = (int)(drawableHeight * size + .5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.adjustWidth)
			{
				// Calculate the height to match the requested width
                double imageWidth = d.getIntrinsicWidth();
				if (imageWidth > 0)
                {
                    // Example: an inner width of 300 with a 200x100 drawable gives a height of 150
                    // plus padding; the width spec is passed on unchanged.
                    measuredHeight = (int) (innerWidth * d.getIntrinsicHeight() / imageWidth + .5) + paddingHeight;

                    super.onMeasure(widthMeasureSpec,
                                  MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.adjustHeight)
			{
				// Calculate the width to match the requested height
                double imageHeight = d.getIntrinsicHeight();
                if (imageHeight > 0)
                {
                    // Example: an inner height of 200 with a 100x50 drawable gives a width of 400
                    // plus padding; this width is forced EXACTLY and is not bounded by the
                    // incoming width spec.
                    measuredWidth = (int) (d.getIntrinsicWidth() * innerHeight / imageHeight + .5) + paddingWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
            else
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else	
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
