/*
 * Fixed limits for cache sizes and pinch zoom.
 */
package com.altatro.paycontrol.sdk.pdf;

@SuppressWarnings("WeakerAccess")
interface Constants {

    interface Cache {
        /**
         * Ten squared, so 100 entries.
         */
        int CACHE_SIZE = (int) Math.pow(10, 2);
        int THUMBNAILS_CACHE_SIZE = 6;
    }

    interface Pinch {
        float MAXIMUM_ZOOM = 10.0f;
        float MINIMUM_ZOOM = 1.0f;
    }

}
