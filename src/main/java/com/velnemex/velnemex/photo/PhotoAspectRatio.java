package com.velnemex.velnemex.photo;

/**
 * The photo shapes offered, in the order the aspect button cycles through them.
 */
public enum PhotoAspectRatio {
    AR_16x9_LANDSCAPE(16f / 9f),
    AR_SQUARE(1f),
    AR_4x3_PORTRAIT(3f / 4f),
    AR_4x3_LANDSCAPE(4f / 3f),
    AR_16x9_PORTRAIT(9f / 16f);

    private final float ratio;

    PhotoAspectRatio(float ratio) {
        this.ratio = ratio;
    }

    /** Width over height, e.g. 16/9 for AR_16x9_LANDSCAPE. */
    public static float getRatio(PhotoAspectRatio aspectRatio) {
        return aspectRatio.ratio;
    }

    /** The ratio nearest to the given width over height. */
    public static PhotoAspectRatio getClosest(float widthOverHeight) {
        PhotoAspectRatio closest = AR_SQUARE;
        for (PhotoAspectRatio aspectRatio : values()) {
            if (Math.abs(aspectRatio.ratio - widthOverHeight) < Math.abs(closest.ratio - widthOverHeight)) {
                closest = aspectRatio;
            }
        }
        return closest;
    }

    /** The ratio after the given one, going back to the first after the last. */
    public static PhotoAspectRatio getNext(PhotoAspectRatio aspectRatio) {
        PhotoAspectRatio[] all = values();
        return all[(aspectRatio.ordinal() + 1) % all.length];
    }
}
