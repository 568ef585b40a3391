/*
 * Plain holder of artboard display and output sizes, capture flags and media types.
 */
package com.velnemex.velnemex.sportfx;

import java.util.ArrayList;

public class SportFxArtboard {
    float displayFontSize;
    int displayWidth;
    int displayHeight;
    int width;
    int height;
    boolean isCapturing;
    boolean isForced;
    ArrayList<String> mediaTypesToMount;
}
