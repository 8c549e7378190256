package com.belvotor.lagupadiband;

/**
 * The styleable attribute sets that the custom views read, as aapt lays them out in R.
 */
final class AttrResources {
    private AttrResources() {
    }

    static final class Styleable {
        /** Indices: 0 adjust flags, 1 height ratio, 2 parent view id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
