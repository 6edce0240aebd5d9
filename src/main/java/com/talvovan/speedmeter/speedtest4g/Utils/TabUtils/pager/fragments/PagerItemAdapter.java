/*
 * Serves a pager its pages from a PagerItems list, whose parallel lists give each position its
 * title, Fragment class and arguments. The page count is the number of Fragment classes.
 */
package com.talvovan.speedmeter.speedtest4g.Utils.TabUtils.pager.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pager adapter that creates each page's Fragment from its PagerItems entry.
 */
public class PagerItemAdapter extends FragmentPagerAdapter {
    private final PagerItems pages;

    public PagerItemAdapter(FragmentManager fm, PagerItems pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        // Creates the Fragment by class name, with that page's Bundle as its arguments.
        return Fragment.instantiate(pages.context, pages.fragments.get(position).getName(), pages.args.get(position));
    }

    @Override
    public int getCount() {
        return pages.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.titles.get(position);
    }
}
