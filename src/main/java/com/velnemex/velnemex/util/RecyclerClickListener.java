/*
 * Single-method callback receiving the position of a clicked item.
 */
package com.velnemex.velnemex.util;

public abstract interface RecyclerClickListener {
    public void onClick(int position);
}
