/*
 * A TabLayout that, after each layout pass, pads its inner tab strip so that the first and last
 * tabs can be scrolled to the horizontal center of the view.
 */
package com.talvovan.speedmeter.speedtest4g.CustomViews;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CustomTabLayout extends TabLayout {
    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Padding is computed after super.onLayout, so the tab widths are already measured, and it
        // is recomputed on every layout.
        View firstTab = ((ViewGroup) this.getChildAt(0)).getChildAt(0);
        // Example: a 1000 px wide layout with a 200 px first tab gets 400 px of start padding,
        // which puts that tab's center at 500 px.
        View lastTab = ((ViewGroup) this.getChildAt(0)).getChildAt(((ViewGroup) this.getChildAt(0)).getChildCount() - 1);

        // Pad the tab strip so the first and last tabs can be scrolled to the center
        ViewCompat.setPaddingRelative(this.getChildAt(0), ((this.getWidth() / 2) - (firstTab.getWidth() / 2)) , 0,
                ((this.getWidth() / 2) - (lastTab.getWidth() / 2)), 0);
    }
}
