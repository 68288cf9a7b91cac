/*
 * ViewPager adapter that supplies tab titles and fragments in one of two modes. Either a fixed
 * fragment list is given up front, or a fragment class is instantiated per position with an
 * "index" argument. In both modes the title list drives the page count and the titles, so a fixed
 * fragment list must have at least as many entries as there are titles.
 */
package com.cysavik.wansdk.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.List;

public class TabFragmentPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {
    private List<String> titles;
    private List<Fragment> fragments;
    private Class<? extends Fragment> cls;
    private HashMap<String, T> fragmentsByTitle = new HashMap<>();

    public TabFragmentPagerAdapter(FragmentManager fm, List<String> titles, List<Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
    }

    public TabFragmentPagerAdapter(FragmentManager fm, List<String> titles, Class<? extends Fragment> cls) {
        super(fm);
        this.titles = titles;
        this.cls = cls;
    }

    @Override
    public Fragment getItem(int position) {
        if (fragments != null) {
            return fragments.get(position);
        } else {
            // In class mode the title is the lookup key into fragmentsByTitle. A miss creates a
            // new instance through the no-argument constructor and passes its position, e.g.
            // position 2 gets index 2.
            String title = titles.get(position);

            Fragment fragment = fragmentsByTitle.get(title);
            if (fragment == null) {
                try {
                    fragment = cls.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }

                Bundle bundle = new Bundle();
                bundle.putInt("index", position);
                assert fragment != null;
                fragment.setArguments(bundle);
            }

            return fragment;
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
