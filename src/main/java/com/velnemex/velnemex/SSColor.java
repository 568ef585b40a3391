/*
 * Fully opaque named colours, each exposed as a packed ARGB int through value for spans and
 * paints.
 */
package com.velnemex.velnemex;

import android.graphics.Color;

public enum SSColor
{

    VELNEMEX_BLUE(        Color.argb(255, 22, 118, 185)),
    VELNEMEX_DISABLED(    Color.argb(255, 170, 170, 170)),
    VELNEMEX_KEYPAD_GRAY( Color.argb(255, 130, 130, 130)),
    GRAY555(Color.argb(255, 85, 85, 85));

    public int value;

    SSColor(int value)
    {
        this.value = value;
    }

}
