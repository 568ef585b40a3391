/*
 * Wraps one inflated row of a RecyclerView; createView inflates the profile_card_activity layout
 * using the parent's context without attaching it, and the constructor only passes that view to
 * the base holder.
 */
package com.velnemex.velnemex.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;

public class ProfileCardActivity extends RecyclerView.ViewHolder {

    public ProfileCardActivity(View itemView) {
        super(itemView);
    }

    public static View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.profile_card_activity, parent, false);
    }

}
