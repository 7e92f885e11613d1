/*
 * Gives a fragment pager two pages, each a new TestFragment, with getCount fixing the page count
 * at 2.
 */
package com.ixnerio.androidpmp.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.ixnerio.androidpmp.TestFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {

        Fragment fragment = null;
        switch (index) {
            case 0:
                Log.i("System.out", "Tab Clicked");
                fragment = new TestFragment();
                break;
            case 1:
                fragment = new TestFragment();
                break;
            default:
                // Any index other than 0 or 1 only logs the index, so the method returns null for
                // it.
                Log.i("System.out",Integer.toString(index));
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // get item count - equal to number of tabs
        return 2;
    }

}
