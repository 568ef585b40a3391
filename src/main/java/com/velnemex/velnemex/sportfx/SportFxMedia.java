/*
 * Plain holder of one media item's flags, ids, type, trim amounts and size.
 */
package com.velnemex.velnemex.sportfx;

public class SportFxMedia {
    boolean isLoading;
    boolean isAnimated;
    boolean sourceIsExternal;
    int editorId;
    int gameId;
    String mediaType;
    int trimFromStart; // 0
    int trimFromEnd; // 0
    int height;
    int width;

}
