/*
 * Shows users from a list of UserInfo rows in a RecyclerView, binding each row's name, city, photo
 * and rank badge from its UserInfo; the photo is loaded with Picasso. setUsers replaces the list
 * by reference and refreshes it. A tap reports the bound user id to the listener set with
 * setUserClickListener.
 */
package com.velnemex.velnemex.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.util.RecyclerClickListener;
import com.velnemex.velnemex.widgets.UserProfilePhoto;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Lists users from the UserInfo rows it is given: photo with rank badge, name and city. A click
 * passes the user id.
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> {

    /**
     * Used for Picasso and the rank badge; rows are inflated from the parent's context instead.
     */
    private final SSActivity ctx;
    private ArrayList<UserInfo> data = new ArrayList<>();
    private RecyclerClickListener userClickListener;

    public UsersAdapter(SSActivity ctx) {
        super();
        this.ctx = ctx;
    }

    public void setUserClickListener(RecyclerClickListener listener) {
        userClickListener = listener;
    }

    /**
     * Keeps the given list by reference.
     */
    public void setUsers(ArrayList<UserInfo> users) {
        data = users;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView usernameView;
        final TextView locationView;
        final UserProfilePhoto userPhotoView;
        /**
         * Set on each bind, so a recycled holder reports the user it now shows.
         */
        int id;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            usernameView = (TextView) itemView.findViewById(R.id.fan_username);
            locationView = (TextView) itemView.findViewById(R.id.fan_location);
            userPhotoView = (UserProfilePhoto) itemView.findViewById(R.id.user_image);
            userPhotoView.setStrokeWidth(0f);
        }

        @Override
        public void onClick(View view) {
            if (userClickListener != null) {
                userClickListener.onClick(id);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fans_list_subscribed_user, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserInfo info = data.get(position);
        holder.id = info.id;

        // Falls back from username to fullName.
        holder.usernameView.setText(!TextUtils.isEmpty(info.username) ? info.username : info.fullName);
        // A null city is passed on as is.
        holder.locationView.setText(info.city);

        // A recycled row may still have a load pending for its previous user.
        Picasso.with(ctx).cancelRequest(holder.userPhotoView.getImageView());
        // Clearing first means that a row whose user has no imageUrl, or whose load is still
        // pending, shows no photo rather than the previous user's.
        holder.userPhotoView.getImageView().setImageBitmap(null);
        if (!TextUtils.isEmpty(info.imageUrl)) {
            Picasso.with(ctx).load(info.imageUrl).into(holder.userPhotoView.getImageView());
        }
        // A null userRankId is passed as -1.
        holder.userPhotoView.setRankId(ctx, info.userRankId != null ? info.userRankId : -1);
    }

    @Override
    public int getItemCount() {
        // After setUsers(null), data is null and the list has no rows.
        if (data == null) {
            return 0;
        }
        return data.size();
    }
}
