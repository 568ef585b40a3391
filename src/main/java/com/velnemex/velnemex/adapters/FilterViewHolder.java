/*
 * Holds one filter thumbnail row: the LinearLayout item view, the ImageView inside it, and the
 * position recorded at bind time.
 */
package com.velnemex.velnemex.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

class FilterViewHolder extends RecyclerView.ViewHolder
{
    int position;
    final LinearLayout layout;
    final ImageView imageView;

    public FilterViewHolder(LinearLayout layout, ImageView imageView) {
        super(layout);
        this.layout = layout;
        this.imageView = imageView;
    }
}
