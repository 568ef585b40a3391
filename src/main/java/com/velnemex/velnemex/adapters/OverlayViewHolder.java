/*
 * Holds the padded LinearLayout row and its ImageView built by OverlayAdapter, plus the last
 * position bound, which render callbacks check before updating the view.
 */
package com.velnemex.velnemex.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class OverlayViewHolder extends RecyclerView.ViewHolder {
    final LinearLayout layout;
    final ImageView imageView;
    int position;

    public OverlayViewHolder(@NonNull LinearLayout layout, ImageView imageView) {
        super(layout);

        this.layout = layout;
        this.imageView = imageView;
    }
}
