package com.velnemex.velnemex.photo;

/**
 * Where and how large an overlay is drawn on a photo of one aspect ratio. Sizes and centres are
 * fractions of the photo's width or height.
 */
public class AspectInfo {
    /** The SVG under assets/overlays/, without ".svg". */
    public String filename;
    /** When positive, the overlay's width; otherwise heightPercent gives its height. */
    public float widthPercent;
    public float heightPercent;
    /** The overlay's height over its width. */
    public float widthHeightRatio;
    public float overlayCenterPercentX;
    public float overlayCenterPercentY;
}
