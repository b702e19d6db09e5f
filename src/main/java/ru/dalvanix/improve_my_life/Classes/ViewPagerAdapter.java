/*
 * Serves a set of fragments and their titles to a view pager, stored in two parallel lists that
 * addFragment fills. getItem, getCount and getPageTitle read straight from those lists, so index i
 * in both refers to the same page. saveState returns null, so the adapter keeps no page state.
 */
package ru.dalvanix.improve_my_life.Classes;

import android.content.Context;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private FragmentManager mManager;
    private List<Fragment> mFragmentList;
    private List<String> mFragmentNamesList;

    public ViewPagerAdapter (Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        mManager = fragmentManager;

        // This runs after mManager is set, because clearFragments reads it. It empties the list
        // returned by the manager's getFragments.
        clearFragments();
        mFragmentList = new ArrayList<Fragment>();
        mFragmentNamesList = new ArrayList<String>();
    }

    public void clearFragments() {
        if (mManager.getFragments() != null) {
            mManager.getFragments().clear();
        }
    }

    @Override
    public Fragment getItem(int i) {
        return mFragmentList.get(i);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    /**
     * Call this before the pager reads the count. Adding both entries together keeps each title at
     * the same index as its fragment.
     */
    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentNamesList.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentNamesList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Logs the page being destroyed, then lets the base class remove it. Any exception from
        // the list lookup is caught and printed, so removal still goes ahead.
        Timber.v("destroyItem %s", object.toString());
        try {
            Fragment mFragment = mFragmentList.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.destroyItem(container, position, object);
    }

    @Nullable
    @Override
    public Parcelable saveState() {
        return null;
    }
}
