package com.mivorio.dev627071.app635327;

/**
 * The app's declare-styleable attribute sets, as the custom views read them.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
