package com.velnemex.velnemex.util;

/**
 * The server color ids offered as presets by the SportFx color picker, in display order. Each
 * must be a colorId of the server's "colors.list", with its own distinct color: 1 white, 2 black,
 * 3 red, 4 orange, 5 yellow, 6 green, 7 blue, 8 navy, 9 purple, 10 maroon, 11 gray, 12 gold.
 */
public class ColorIds {
    public static final int[] ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
}
