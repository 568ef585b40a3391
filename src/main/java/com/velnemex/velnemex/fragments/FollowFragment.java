/*
 * Shows a list of users and opens a profile screen for the user that is tapped. The list is filled
 * from outside through setData, which hands the users to the adapter; the adapter exists only
 * after onCreateView has run inside an SSActivity, so setData has to be called after that.
 */
package com.velnemex.velnemex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.adapters.UserInfo;
import com.velnemex.velnemex.adapters.UsersAdapter;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.util.RecyclerClickListener;

import java.util.ArrayList;

public class FollowFragment extends Fragment {
    private RecyclerView usersList;
    private UsersAdapter usersAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.follow_fragment, container, false);
        FragmentActivity act = getActivity();
        // Outside an SSActivity no layout manager or adapter is set, and the list stays empty.
        if (act!= null && act instanceof SSActivity) {
            usersList = (RecyclerView)view.findViewById(R.id.users_list);
            usersList.setLayoutManager(new LinearLayoutManager(act));
            usersAdapter = new UsersAdapter((SSActivity)act);
            // The click yields the user's id, which NewProfileScreen receives under the
            // "profile_id" argument; the activity is looked up again at click time instead of
            // reusing the one from view creation.
            usersAdapter.setUserClickListener(new RecyclerClickListener() {
                @Override
                public void onClick(int userId) {
                    Bundle args = new Bundle();
                    args.putInt("profile_id", userId);
                    ScreenManager.activateScreen((SSActivity)FollowFragment.this.getActivity(), new NewProfileScreen(), args);
                }
            });
            usersList.setAdapter(usersAdapter);
            // Tells the RecyclerView that its own size does not depend on the adapter's contents,
            // so item changes do not re-measure the list itself.
            usersList.setHasFixedSize(true);
        }
        return view;
    }

    /**
     * Replaces the shown users.
     */
    public void setData(ArrayList<UserInfo> users) {
        usersAdapter.setUsers(users);
    }
}
