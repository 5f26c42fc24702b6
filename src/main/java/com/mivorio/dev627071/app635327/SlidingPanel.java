/*
 * A LinearLayout whose animation length comes from the layout's duration attribute, and which
 * holds a fade animation and a listener that removes the panel from layout once an animation ends.
 * SavedState carries one int alongside the base view state.
 */
package com.mivorio.dev627071.app635327;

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
	/**
	 * Set to 300 first, then overwritten by the styled attribute, which uses the same 300 as its
	 * default.
	 */
	private int duration;
	private boolean hidden;
	
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.duration = 300;
		this.hidden = false;
		
		// The SlidingPanel styleable's duration attribute sets the duration. It falls back to 300
		// when the layout does not set it.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
		array.recycle();
		
		// fade animation
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	/**
	 * Setting GONE rather than INVISIBLE means the panel also stops taking up space once the
	 * animation finishes.
	 */
	Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
        @Override
        public void onAnimationStart(Animation animation) { }
	};
	
	static class SavedState extends BaseSavedState {
		
		int savedValue;
		
		private SavedState(Parcel in) {
			// The base state is read before savedValue so the order matches writeToParcel; reading
			// in a different order from the one written would pick up the wrong bytes.
			super(in);
			
			savedValue = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			
			out.writeInt(savedValue);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
			
		};
		
	}
	
}
