/*
 * Wires a DrawerLayout in MainActivity to its toolbar through an ActionBarDrawerToggle. Each time
 * the toggle's onDrawerOpened callback runs, it fills the activity's adText and adImage with one of two
 * promoted items picked at random. The helper must be built with a MainActivity context.
 * setupDrawer must be called once the activity's layout holding the drawer id is in place.
 */
package com.talvovan.speedmeter.speedtest4g.Utils.navigation;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.talvovan.speedmeter.speedtest4g.Activity.MainActivity;
import com.talvovan.speedmeter.speedtest4g.R;

import java.util.Random;

public class NavigationDrawerHelper {
    private final Context context;
    private final MainActivity activity;
    public DrawerLayout drawerLayout;

    public NavigationDrawerHelper(Context context) {
        this.context = context;
        // The cast throws ClassCastException for any other Context, so only MainActivity can host
        // this helper.
        activity = (MainActivity) this.context;
    }

    public void setupDrawer(int drawerId,Toolbar toolbar) {
        drawerLayout = activity.findViewById(drawerId);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Randomly pick which promoted item the drawer shows
                Random rand = new Random();
                // nextInt(2) yields 0 or 1 with equal odds, so each promoted item shows about half
                // the time.
                int ads = rand.nextInt(2);
                if (ads == 0) {
                    activity.adText.setText(activity.getString(R.string.str_menu_assistivetouch));
                    activity.adImage.setImageResource(R.drawable.ic_menu_assistive_touch);
                }else{
                    activity.adText.setText(activity.getString(R.string.str_menu_gallery));
                    activity.adImage.setImageResource(R.drawable.ic_gallery);
                }

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

    }
}
