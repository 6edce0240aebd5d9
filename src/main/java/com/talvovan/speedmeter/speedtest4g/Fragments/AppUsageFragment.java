/*
 * Shows per-app Wi-Fi and mobile data usage, which AppUsageTracker reads from the todaydata
 * preferences. The list is sorted by total traffic and shows human-readable sizes and app icons.
 * setupViews shows either the list or a permission prompt, depending on usage-stats access, and
 * fills the list once. It also hooks pull-to-refresh to a reload and, after five seconds, starts a
 * thread that reloads every five seconds. That thread's name is the shared stop signal: onPause
 * renames it to stoppedd, and onResume renames it back or starts a new thread. Each reload also
 * lets AdManager show an interstitial and a banner.
 */
package com.talvovan.speedmeter.speedtest4g.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovan.speedmeter.speedtest4g.Activity.MainActivity;
import com.talvovan.speedmeter.speedtest4g.R;
import com.talvovan.speedmeter.speedtest4g.Service.DataService;
import com.talvovan.speedmeter.speedtest4g.Utils.PermissionHelper;
import com.talvovan.speedmeter.speedtest4g.adapter.AppUsageAdapter;
import com.talvovan.speedmeter.speedtest4g.ads.AdManager;
import com.talvovan.speedmeter.speedtest4g.model.usage.AppUsageModel;
import com.talvovan.speedmeter.speedtest4g.model.usage.AppUsageTracker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppUsageFragment extends Fragment {
    private RecyclerView recyclerView;
    private AppUsageAdapter usageAdapter;
    private Context context;
    private MainActivity activity;
    private PermissionHelper permissionChecker;
    private LinearLayout permissionLayout;
    private LinearLayout usageLayout;
    private AppUsageTracker usageTracker;
    ArrayList<AppUsageModel> usageList;
    public static final String TODAY_DATA = "todaydata";
    private AdManager adManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Polling thread started by liveData; its name, startedd or stoppedd, decides whether its loop
     * keeps running.
     */
    private Thread liveThread;

    /**
     * Picks the largest unit whose value is above 1, dividing by 1024 at each step, with two
     * decimals. Example: 1536 bytes gives kb 1.5 and mb below 1, so the result is 1.50 KB. Exactly
     * 1024 bytes gives kb 1.0, which is not above 1, so the result is 1024.00 B.
     */
    public static String formatFileSize(long bytes) {
        double kb = ((double) bytes) / 1024.0d;
        double mb = kb / 1024.0d;
        double gb = mb / 1024.0d;
        double tb = gb / 1024.0d;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        if (tb > 1.0d) {
            return decimalFormat.format(tb).concat(" TB");
        }
        if (gb > 1.0d) {
            return decimalFormat.format(gb).concat(" GB");
        }
        if (mb > 1.0d) {
            return decimalFormat.format(mb).concat(" MB");
        }
        return kb > 1.0d ? decimalFormat.format(kb).concat(" KB") : decimalFormat.format((double) bytes).concat(" B");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.appusage_fragment, null);
        // Replaces the context from onAttach with the current activity; the cast to MainActivity
        // matters because its adView is used for the banner.
        context = getActivity();
        activity = (MainActivity) context;
        setupViews(fragmentView);
        return fragmentView;
    }

    private void setupViews(View fView) {

        permissionLayout = (LinearLayout) fView.findViewById(R.id.permission_layout);
        usageLayout = (LinearLayout) fView.findViewById(R.id.appUsageLayout);

        adManager = new AdManager(activity);
        permissionChecker = new PermissionHelper(activity);

        // Only one of the two layouts is visible: the usage list when usage-stats access is held,
        // otherwise the permission prompt.
        boolean usage = permissionChecker.hasUsageStatsPermission();
        if (usage) {
            usageLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
        } else {
            usageLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
        }

        ((TextView) fView.findViewById(R.id.txt_allow_permission)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return value of requestUsageStatsPermission decides the layouts at once,
                // using the same toggle as above.
                boolean usage = permissionChecker.requestUsageStatsPermission();
                if (usage) {
                    usageLayout.setVisibility(View.VISIBLE);
                    permissionLayout.setVisibility(View.GONE);
                } else {
                    usageLayout.setVisibility(View.GONE);
                    permissionLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        refreshLayout = (SwipeRefreshLayout) fView.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary,R.color.swipe_color1,R.color.swipe_color2);

        recyclerView = (RecyclerView) fView.findViewById(R.id.app_usage_recyclerView);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.getItemAnimator().setChangeDuration(0);

        usageTracker = new AppUsageTracker(activity);

        // This first load runs synchronously on the main thread. Because runOnUiThread executes
        // immediately there, the spinner is switched on and off within this call.
        usageList = loadUsage(true);
        usageAdapter = new AppUsageAdapter(context, usageList);
        recyclerView.setAdapter(usageAdapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Replaces the adapter's items list directly and redraws every row, rather than
                // notifying item by item.
                AppUsageFragment.this.usageList = loadUsage(true);
                usageAdapter.items = AppUsageFragment.this.usageList;
                usageAdapter.notifyDataSetChanged();
            }
        });

        // Live updates begin five seconds after the views are set up; when the screen was left
        // meanwhile, the thread is stopped at once and onResume starts it again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                liveData();
                // isResumed is false when the fragment was paused before the five seconds passed.
                // The new thread is then marked stopped, so its loop exits at its next check.
                if (!isResumed()) {
                    liveThread.setName("stoppedd");
                }
            }
        }, 5000);

    }

    /**
     * Builds the display models from the saved usage. It sorts them, formats each Wi-Fi and mobile
     * total with formatFileSize, attaches the app icon when the package manager finds one, and
     * posts spinner and ad updates to the main thread. The show flag only decides whether the
     * spinner is turned on at the start.
     */
    private ArrayList<AppUsageModel> loadUsage(final boolean show) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(show);
            }
        });

        ArrayList<AppUsageModel> usageArrayList = new ArrayList<>();
        SharedPreferences sharedPreferences = activity.getSharedPreferences(TODAY_DATA, Context.MODE_PRIVATE);
        sharedPreferences.getString("today_date", "empty");

        ArrayList<AppUsageModel> list = usageTracker.loadSavedUsage(sharedPreferences);
        // Sort by total usage, largest first
        Collections.sort(list, new Comparator<AppUsageModel>() {
            @Override
            public int compare(AppUsageModel p1, AppUsageModel p2) {
                // An app's total is the first element of its Wi-Fi list plus the first element of
                // its mobile list. Missing or empty lists count as 0, and exceptions from reading
                // them are swallowed, keeping the partial total. Example: Wi-Fi [300] and mobile
                // [200] total 500, which sorts ahead of 450.
                long p1Usage = 0;
                List<Long> usage1 = p1.getWifiUsage();
                if (usage1 != null && usage1.size() > 0) {
                    try {
                        p1Usage = usage1.get(0) != null ? usage1.get(0) : 0;
                    } catch (Exception ex) {
                    }
                }

                List<Long> usage2 = p1.getMobileUsage();
                if (usage2 != null && usage2.size() > 0) {
                    try {
                        p1Usage += usage2.get(0);
                    } catch (Exception ex) {
                    }
                }


                long p2Usage = 0;
                List<Long> usage3 = p2.getWifiUsage();
                if (usage3 != null && usage3.size() > 0) {
                    try {
                        p2Usage = usage3.get(0) != null ? usage3.get(0) : 0;
                    } catch (Exception ex) {
                    }
                }

                List<Long> usage4 = p2.getMobileUsage();
                if (usage4 != null && usage4.size() > 0) {
                    try {
                        p2Usage += usage4.get(0);
                    } catch (Exception ex) {
                    }
                }


                // Returns -1 when p1 is larger, which gives descending order.
                return p1Usage > p2Usage ? -1 : (p1Usage < p2Usage ? 1 : 0);
            }
        });

        // Only the first element of each usage list is shown; a null element or a failed read
        // shows as 0.00 B.
        for (AppUsageModel appUsageModel : list) {

            long wifiUsage = 0;
            long mobileUsage = 0;

            List<Long> usage = appUsageModel.getWifiUsage();
            if (usage != null && usage.size() > 0) {
                try {
                    wifiUsage = usage.get(0) != null ? usage.get(0) : 0;
                } catch (Exception ex) {
                }
            }

            usage = appUsageModel.getMobileUsage();
            if (usage != null && usage.size() > 0) {
                try {
                    mobileUsage = usage.get(0) != null ? usage.get(0) : 0;
                } catch (Exception ex) {
                }
            }

            appUsageModel.setWifiText(formatFileSize(wifiUsage));
            appUsageModel.setMobileText(formatFileSize(mobileUsage));
            Drawable icon = null;
            // When the package cannot be resolved, the exception is swallowed and the model's icon
            // is left as it was.
            try {
                icon = activity.getPackageManager().getApplicationIcon(appUsageModel.getPackageName());
                appUsageModel.setIcon(icon);
            } catch (Exception ex) {
            }

            usageArrayList.add(appUsageModel);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                // This runs after every reload, including each five-second live refresh, so
                // AdManager is consulted on every pass.
                adManager.maybeShowInterstitial(25);
                adManager.maybeShowBanner(activity.adView, 100);
            }
        });

        return usageArrayList;
    }

    /**
     * Retires any earlier thread by renaming it, then starts a new one named startedd. Every five
     * seconds the loop posts a full reload to the main thread, so loadUsage itself runs there and
     * the thread only schedules it.
     */
    public void liveData() {

        if (liveThread != null) {
            liveThread.setName("stoppedd");
        }
        liveThread = new Thread(new Runnable() {

            public void run() {
                // The thread's own name serves as the stop flag, set on pause or when a new thread
                // takes over
                while (!Thread.currentThread().getName().equals("stoppedd")) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            usageList = loadUsage(false);
                            usageAdapter.items = usageList;
                            usageAdapter.notifyDataSetChanged();
                        }
                    });

                    try {
                        // An interrupt is logged and the loop goes on; only the thread's name can
                        // stop it.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        liveThread.setName("startedd");
        liveThread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Renaming lets the loop exit at its next check, at most about five seconds later. The
        // thread object is kept so that onResume can tell whether it is still alive.
        if (liveThread != null) {
            liveThread.setName("stoppedd");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets DataService's static usageScreenOpened flag each time this screen resumes.
        DataService.usageScreenOpened = true;
        if (liveThread != null) {
            // Renaming back to startedd revives a loop that has not yet reached its check. A
            // thread that has already exited is replaced by liveData below.
            liveThread.setName("startedd");
        }
        if (liveThread != null && !liveThread.isAlive()) {
            liveData();
        }
        if (usageAdapter != null) {
            usageAdapter.notifyDataSetChanged();
        }
    }
}
