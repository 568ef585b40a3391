package com.velnemex.velnemex.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over the given fragments in list order. The pager gets the list's own instances, so a
 * caller may keep filling them through its list.
 */
public class FollowersPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public FollowersPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
