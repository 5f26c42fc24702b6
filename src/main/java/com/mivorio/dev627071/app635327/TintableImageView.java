/*
 * An ImageView that tints its image with a colour state list, applied as a colour filter with
 * SRC_IN unless setTint gives another mode. The list comes from the tint attribute at construction
 * or from setTint, and each drawable state change picks the colour for the new state again.
 */
package com.mivorio.dev627071.app635327;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		loadTintAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		loadTintAttributes(context, attrs, defStyleAttr);
	}
	
	private void applyTint() {
		if (tintList != null) {
			// A state with no match in the list falls back to transparent.
			setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
		}
	}
	
	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		if (context == null) {
			return;
		}

		try {
			TintTypedArray aa = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
			// The tint attribute may be a colour resource reference or an inline colour. A reference
			// is resolved through AppCompatResources.
			int resId = aa.getResourceId(R.styleable.TintableImageView_tint, 0);
			
			if (resId != 0) {
				tintList = AppCompatResources.getColorStateList(context, resId);
			}
			else {
				// With no tint attribute set this can yield null, which leaves the image untinted.
				tintList = aa.getColorStateList(R.styleable.TintableImageView_tint);
			}
			
			aa.recycle();
			
			applyTint();
		}
		catch (Resources.NotFoundException e) {
			// The color list was not found
		}
	}
	
	/**
	 * A null list removes the filter entirely; otherwise the colour for the current state is
	 * applied at once rather than waiting for the next state change.
	 */
	public final void setTint(ColorStateList list, PorterDuff.Mode mode) {
		tintList = list;
		tintMode = mode;
		
		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
			invalidate();
		}
		else {
			super.clearColorFilter();
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
		// Re-apply the tint for the new drawable state
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
