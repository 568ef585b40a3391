/*
 * A HashMap that starts with gameSegmentId set to 0 and keeps a JSTool reference.
 */
package com.velnemex.velnemex;

import java.util.HashMap;

class GameSegmentIdDefaults extends HashMap {
    final JSTool tool;
    GameSegmentIdDefaults(final JSTool tool) {
        super();
        this.tool = tool;
        this.put("gameSegmentId", 0);
    }
}
