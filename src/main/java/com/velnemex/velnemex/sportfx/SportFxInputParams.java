/*
 * Plain holder of settings for an input field, including selectable options.
 */
package com.velnemex.velnemex.sportfx;

import java.util.ArrayList;

public class SportFxInputParams {
   String rowsMax;
   String placeholderText;
   boolean showNeutralOption;
   boolean showGameSegment;
   ArrayList<SportFxOption> options;
}
