package com.teldalio.musicradio;

/** Styleable attribute arrays shared by the scrim-inset layouts. */
final class AppResourceIds {
    static final class StyleableAttrs {
        /**
         * The same array as R.styleable.ScrimInsetsView, under the layout's name.
         */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsView;
    }
}
