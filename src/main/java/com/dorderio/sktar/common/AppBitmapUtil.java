package com.dorderio.sktar.common;

/**
 * Sizes of the app's images.
 */
public class AppBitmapUtil {

    /**
     * @return width / height of a screenshot row's cover, wider on a tablet
     */
    public static float getCropRate(boolean isHD) {
        return isHD ? 2.0f : 1.5f;
    }
}
