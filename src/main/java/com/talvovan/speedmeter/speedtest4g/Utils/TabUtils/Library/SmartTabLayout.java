/*
 * Builds a row of tab views, one per page of a ViewPager's adapter, and keeps the row and the
 * pager in step in both directions. setCustomTabView must come first, because setViewPager calls
 * the provider for every page, and the pager must already have its adapter. A click goes from tab
 * to pager through setCurrentItem. The pager's page events come back through a listener that marks
 * the selected tab and passes each event on to the optional outside listener.
 */
package com.talvovan.speedmeter.speedtest4g.Utils.TabUtils.Library;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Tab strip bound to a ViewPager: one tab per page, made by the TabProvider. A tap on a tab
 * selects its page, the current page's tab is marked selected, and the pager's page events are
 * passed on to the listener set here.
 */
public class SmartTabLayout extends LinearLayout {
    private ViewPager viewPager;
    private TabProvider tabProvider;
    /**
     * May stay null, since every forwarding call checks it. It is read on each event, so it can be
     * set before or after setViewPager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public interface TabProvider {
        View createTabView(ViewGroup container, int position, PagerAdapter adapter);
    }

    public SmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomTabView(TabProvider provider) {
        tabProvider = provider;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Tabs are added in page order after the old ones are removed, so each child's index
        // equals its page position, which markSelected relies on.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = tabProvider.createTabView(this, i, adapter);
            // A final copy is made on each pass, so each click listener keeps its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab);
        }
        // The pager listener is added only below, so the starting page's tab is marked directly
        // here.
        markSelected(pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                markSelected(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    /**
     * A position with no tab leaves every tab unselected.
     */
    private void markSelected(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
