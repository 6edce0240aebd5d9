/*
 * Shows a rolling 31-day list of Wi-Fi and mobile data use with running totals, refreshed every
 * second. init builds the rows with createList: today comes from raw byte counters in the
 * "todaydata" prefs, and earlier days come from JSON entries keyed by date in "monthdata". It then
 * prunes old date keys and starts liveData, whose background thread posts a refresh to the main
 * thread each second. There todayData replaces row 1 and totalData copies the sums into this
 * fragment's views and MainActivity's. wifiSumMb and mobileSumMb are shared by createList,
 * todayData and totalData, so createList must run before the first totalData call.
 */
package com.talvovan.speedmeter.speedtest4g.Fragments;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvovan.speedmeter.speedtest4g.Activity.MainActivity;
import com.talvovan.speedmeter.speedtest4g.R;
import com.talvovan.speedmeter.speedtest4g.Service.DataService;
import com.talvovan.speedmeter.speedtest4g.Utils.SettingItem;
import com.talvovan.speedmeter.speedtest4g.Utils.SpeedDataStore;
import com.talvovan.speedmeter.speedtest4g.Utils.SpeedFormatter;
import com.talvovan.speedmeter.speedtest4g.adapter.MonthlyUsageAdapter;
import com.talvovan.speedmeter.speedtest4g.model.usage.AppUsageModel;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class DailyUsageFragment extends Fragment {
    /**
     * Prefs file holding today's raw byte counters; the WIFI_DATA and MOBILE_DATA keys below also
     * serve as the JSON field names of each stored past day.
     */
    private static final String PREFS_TODAY_KEY = "todaydata";
    private static final String PREFS_TODAY_WIFI_DATA_KEY = "WIFI_DATA";
    private static final String PREFS_TODAY_MOBILE_DATA_KEY = "MOBILE_DATA";

    /**
     * Prefs file whose keys are dates in dd-MMM-yyyy form, each holding a JSON object with
     * WIFI_DATA and MOBILE_DATA byte counts stored as strings.
     */
    private static final String PREFS_MONTH_KEY = "monthdata";

    private TextView appUsageText;

    private Context appContext;
    /**
     * Running totals in MB over the shown days: createList sets them from stored days, and each
     * todayData call adds today's growth.
     */
    private double wifiSumMb;
    private double mobileSumMb;

    private RecyclerView usageRecycler;

    /**
     * Day keys must be formatted exactly like the keys in "monthdata", or stored days are not
     * found and show as zero.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

    /**
     * Adapter rows after init: index 0 is the header, index 1 is today, then one row per earlier
     * day.
     */
    List<SettingItem> usageList;
    private Thread liveThread;
    private MonthlyUsageAdapter usageAdapter;
    private MainActivity mainActivity;
    private final DecimalFormat sizeFormat = new DecimalFormat("#.##");
    Gson gson = new Gson();
    Type listType = new TypeToken<List<AppUsageModel>>() {
    }.getType();

    int dayOffset = 0;
    long wifiBytesSeen = 0;
    long mobileBytesSeen = 0;
    /**
     * Date of the last todayData call; liveData compares it with the current date to detect a day
     * change.
     */
    private String todayDate = null;
    /**
     * Today's MB values as of the previous todayData call, used to add only the change to the
     * running sums.
     */
    private double lastWifiMb = 0;
    private double lastMobileMb = 0;

    /**
     * Bound to the looper of the thread that creates the fragment; liveData's per-second runnables
     * run there.
     */
    private Handler uiHandler = new Handler();
    private TextView wifiUsageText, mobileUsageText, totalUsageText, wifiTotalText, mobileTotalText, overallTotalText;
    private FrameLayout adLayout;
    private long drawerPos1 = 0;
    private long drawerPos2 = 0, drawerPos3 = 0, drawerPos4 = 0, drawerPos5 = 0, drawerPos6 = 0, drawerPos7 = 0, drawerPos8 = 0;
    private boolean paused = false;

    /**
     * Picks the largest 1024-based unit whose value is above 1, with two decimals: 1536 gives kb =
     * 1.5, so "1.50 KB". Exactly 1024 gives kb = 1, which is not above 1, so it prints "1024.00
     * Bytes".
     */
    public static String formatFileSize(long size) {
        double mod = 1024;
        double kb = size / mod;
        double mb = size / (mod * mod);
        double gb = size / (mod * mod * mod);
        double tb = size / (mod * mod * mod * mod);

        DecimalFormat df = new DecimalFormat("0.00");

        String sizeTxt = "";
        if (tb > 1) {
            sizeTxt = df.format(tb).concat(" TB");
        } else if (gb > 1) {
            sizeTxt = df.format(gb).concat(" GB");
        } else if (mb > 1) {
            sizeTxt = df.format(mb).concat(" MB");
        } else if (kb > 1) {
            sizeTxt = df.format(kb).concat(" KB");
        } else {
            sizeTxt = df.format((double) size).concat(" Bytes");
        }
        return sizeTxt;
    }

    /**
     * Sums received and sent bytes for one uid over Wi-Fi between the two times, across every
     * stats bucket. It returns [download, upload], or an empty list when the query threw a
     * SecurityException and left networkStats null.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static List<Long> getWifiData(Calendar startTime, Calendar endTime, int uid, NetworkStatsManager networkStatsManager) {


        NetworkStats networkStats = null;
        long uploadData = 0, downloadData = 0;
        List<Long> dataList = new ArrayList<>();
        long startTimeStamp = startTime.getTimeInMillis();
        long endTimeStamp = endTime.getTimeInMillis();

        try {

            networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, null, startTimeStamp, endTimeStamp, uid);

        } catch (SecurityException e) {
        }


        if (networkStats != null) {
            long rx = 0, tx = 0;
            do {
                NetworkStats.Bucket networkBucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(networkBucket);
                rx += networkBucket.getRxBytes();
                tx += networkBucket.getTxBytes();

            } while (networkStats.hasNextBucket());
            // Closing releases the stats cursor; it is reached only when a query succeeded.
            networkStats.close();
            downloadData = rx;
            uploadData = tx;
            dataList.add(downloadData);
            dataList.add(uploadData);

        }
        return dataList;
    }

    /**
     * The host must be a MainActivity; the cast fails for any other host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.datausagefragment, null);
        appContext = getActivity();
        mainActivity = (MainActivity) appContext;

        init(view);
        return view;

    }

    /**
     * The order matters: views are bound first, then createList fills the sums that totalData
     * shows, and the header is inserted last. liveData's first post runs only after init returns,
     * so it already sees the header at index 0.
     */
    public void init(View view) {

        adLayout = (FrameLayout) view.findViewById(R.id.advertLayout);


        appUsageText = (TextView) view.findViewById(R.id.appUsage);

        wifiUsageText = (TextView) view.findViewById(R.id.txt_wifi_usage);
        mobileUsageText = (TextView) view.findViewById(R.id.txt_mob_usage);
        totalUsageText = (TextView) view.findViewById(R.id.txt_total_usage);

        wifiTotalText = (TextView) view.findViewById(R.id.txt_wifi_total);
        mobileTotalText = (TextView) view.findViewById(R.id.txt_mobile_total);
        overallTotalText = (TextView) view.findViewById(R.id.total_usage);

        usageRecycler = (RecyclerView) view.findViewById(R.id.monthly_usage_recyclerView);
        usageRecycler.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        usageRecycler.setLayoutManager(layoutManager);
        // The change animation is turned off so the per-second notifyItemChanged on row 1 does not
        // flash.
        usageRecycler.getItemAnimator().setChangeDuration(0L);


        usageList = createList(31);

        usageAdapter = new MonthlyUsageAdapter(appContext, usageList);
        usageRecycler.setAdapter(usageAdapter);
        totalData();
        // Pruning runs once per view creation, not on each tick.
        clearOldMonthData();
        liveData();


        SettingItem header = new SettingItem();
        header.title = "header";
        header.subtitle = "";
        header.selected = true;
        header.summary = "";
        header.detail = "";

        // Inserting the header shifts today from index 0 to index 1, which is the index liveData
        // updates.
        usageList.add(0, header);
        usageAdapter.notifyItemInserted(0);
    }


    /**
     * Runs a loop that posts a UI refresh and then sleeps 1000 ms. A previous thread is renamed
     * "stopped", so it exits once it wakes, though it may still post one last refresh.
     */
    public void liveData() {

        if (liveThread != null) {
            liveThread.setName("stopped");
        }
        liveThread = new Thread(new Runnable() {
            public void run() {


                // the thread's name is the stop signal set in onPause, or when a new thread
                // takes over
                while (!Thread.currentThread().getName().equals("stopped")) {

                    Calendar today = Calendar.getInstance();
                    // A formatter of its own, as dateFormat is used on the main thread meanwhile.
                    final String formattedDate = new SimpleDateFormat("dd-MMM-yyyy").format(today.getTime());


                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // On the same date only today's row changes; a different date means
                            // midnight passed, so every row's date and the sums must be rebuilt.
                            if (formattedDate.equals(todayDate)) {
                                usageList.set(1, todayData());
                                usageAdapter.notifyItemChanged(1);
                            } else {
                                // Sums are cleared before the rebuild so stored days are not
                                // counted twice, and the new day's counter is taken whole.
                                // createList clears the sums again itself.
                                wifiSumMb = 0;
                                mobileSumMb = 0;
                                lastWifiMb = 0;
                                lastMobileMb = 0;
                                // The header row goes back to index 0, so index 1 holds today.
                                usageList = createList(31);
                                usageList.add(0, usageAdapter.items.get(0));
                                usageAdapter.items = usageList;
                                usageAdapter.notifyDataSetChanged();
                                // createList already called todayData after the reset, so this
                                // second call adds zero to the sums because lastWifiMb and
                                // lastMobileMb now match.
                                usageList.set(1, todayData());
                                usageAdapter.notifyItemChanged(1);
                            }

                            setSpeed();
                            totalData();
                        }
                    });

                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Set before start so the loop condition holds on the first check.
        liveThread.setName("started");
        liveThread.start();
    }

    /**
     * Reads the latest speeds from SpeedDataStore's static fields and hands them, formatted, to
     * MainActivity's display.
     */
    public void setSpeed() {

        Long download = SpeedDataStore.downloadSpeed;
        Long upload = SpeedDataStore.uploadSpeed;
        mainActivity.setSpeedText(SpeedFormatter.formatSpeed(download), SpeedFormatter.formatSpeed(upload));
    }

    /**
     * Row 0 (i = 1) is today via todayData; row k holds the date k days back, read from
     * "monthdata". For example, i = 2 moves the calendar back one day, so yesterday's entry is
     * looked up. A day without a stored entry shows as 0 MB. The sums are reset first, so every
     * call recounts all days.
     */
    public List<SettingItem> createList(int size) {
        List<SettingItem> result = new ArrayList<>();


        wifiSumMb = 0;
        mobileSumMb = 0;
        SharedPreferences prefs = mainActivity.getSharedPreferences(PREFS_MONTH_KEY, Context.MODE_PRIVATE);
        for (int i = 1; i <= size; i++) {

            if (i == 1) {
                result.add(todayData());
                continue;
            }

            Calendar today = Calendar.getInstance();
            today.add(Calendar.DATE, 1 - i);
            final String formattedDate = dateFormat.format(today.getTime());


            List<String> temp = new ArrayList<>();

            if (prefs.contains(formattedDate)) {
                String dataString = prefs.getString(formattedDate, null);

                try {
                    JSONObject dataObj = new JSONObject(dataString);
                    String wifiDataStr = dataObj.getString(PREFS_TODAY_WIFI_DATA_KEY);
                    String mobileDataStr = dataObj.getString(PREFS_TODAY_MOBILE_DATA_KEY);

                    // Bytes to MB: a stored "5242880" becomes 5.0 MB.
                    double wifiDataMb = Long.parseLong(wifiDataStr) / (1024.0 * 1024);
                    double mobileDataMb = Long.parseLong(mobileDataStr) / (1024.0 * 1024);

                    temp = dataFormate(wifiDataMb, mobileDataMb, wifiDataMb + mobileDataMb);
                    wifiSumMb += wifiDataMb;
                    mobileSumMb += mobileDataMb;

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                temp = dataFormate(0, 0, 0);
            }

            SettingItem mSetting = new SettingItem();
            mSetting.title = formattedDate;
            mSetting.subtitle = temp.get(0);
            mSetting.summary = temp.get(1);
            mSetting.detail = temp.get(2);
            mSetting.selected = false;

            result.add(mSetting);
        }

        return result;
    }

    /**
     * Reads today's counters, which default to 0 when absent, converts them to MB and builds the
     * "Today" row. As a side effect it records todayDate and adds today's growth to the running
     * sums.
     */
    public SettingItem todayData() {

        double wifiMb = 0;
        double mobileMb = 0;
        Calendar today = Calendar.getInstance();

        // Recording the date here is what lets liveData notice the day change on a later tick.
        todayDate = dateFormat.format(today.getTime());
        try {

            SharedPreferences prefs = mainActivity.getSharedPreferences(PREFS_TODAY_KEY, Context.MODE_PRIVATE);
            long wifiData = prefs.getLong(PREFS_TODAY_WIFI_DATA_KEY, 0);
            long mobileData = prefs.getLong(PREFS_TODAY_MOBILE_DATA_KEY, 0);

            wifiMb = wifiData / (1024.0 * 1024);
            mobileMb = mobileData / (1024.0 * 1024);

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("crashed","hello");
        }

        List<String> tempList = dataFormate(wifiMb, mobileMb, wifiMb + mobileMb);

        // Only the change since the previous call is added, so the running monthly sum takes
        // today's growing counter once, not once per second. For example, 10 MB and then 12 MB
        // adds 10 and then 2. createList leaves lastWifiMb and lastMobileMb as they are; the
        // rebuild on a day change sets them to 0 first, so the new day's counter is added whole.
        wifiSumMb += (wifiMb - lastWifiMb);
        mobileSumMb += (mobileMb - lastMobileMb);

        lastWifiMb = wifiMb;
        lastMobileMb = mobileMb;

        SettingItem mSetting = new SettingItem();

        mSetting.title = "Today";
        mSetting.subtitle = tempList.get(0);
        mSetting.summary = tempList.get(1);
        mSetting.detail = tempList.get(2);
        mSetting.selected = false;

        return mSetting;
    }

    /**
     * Writes the same three formatted sums to two sets of views in this fragment and to three
     * views in MainActivity; the views must already be bound by init.
     */
    public void totalData() {

        List<String> totalList = dataFormate(wifiSumMb, mobileSumMb, wifiSumMb + mobileSumMb);

        wifiUsageText.setText(totalList.get(0));
        mobileUsageText.setText(totalList.get(1));
        totalUsageText.setText(totalList.get(2));
        wifiTotalText.setText(totalList.get(0));
        mobileTotalText.setText(totalList.get(1));
        overallTotalText.setText(totalList.get(2));

        mainActivity.wifiUsageView.setText(totalList.get(0));
        mainActivity.mobileUsageView.setText(totalList.get(1));
        mainActivity.totalUsageView.setText(totalList.get(2));

    }

    /**
     * Removes date keys from 39 to 999 days back (i = 40 moves back 39 days). Days 0 to 38 back
     * are kept, which covers the 31 shown rows. All removals go through one editor and one apply.
     */
    void clearOldMonthData() {

        SharedPreferences monthPrefs = mainActivity.getSharedPreferences(PREFS_MONTH_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = monthPrefs.edit();
        for (int i = 40; i <= 1000; i++) {

            Calendar today = Calendar.getInstance();
            today.add(Calendar.DATE, 1 - i);
            final String formattedDate = dateFormat.format(today.getTime());

            if (monthPrefs.contains(formattedDate)) {
                editor.remove(formattedDate);
            }
        }
        editor.apply();
    }

    /**
     * Each value under 1024 MB prints in MB, otherwise in GB, with at most two decimals and no
     * trailing zeros: 1536 gives "1.5 GB" and 0 gives "0 MB". The order wifi, mobile, total is
     * what callers read by index.
     */
    public List<String> dataFormate(double wifi, double mobile, double totalData) {
        List<String> temList = new ArrayList<>();
        if (wifi < 1024) {
            temList.add(sizeFormat.format(wifi) + " MB");
        } else {
            temList.add(sizeFormat.format(wifi / 1024) + " GB");
        }


        if (mobile < 1024) {
            temList.add(sizeFormat.format(mobile) + " MB");
        } else {
            temList.add(sizeFormat.format(mobile / 1024) + " GB");
        }
        if (totalData < 1024) {
            temList.add(sizeFormat.format(totalData) + " MB");
        } else {
            temList.add(sizeFormat.format(totalData / 1024) + " GB");
        }
        return temList;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The rename is the stop signal; the thread exits after its current sleep.
        liveThread.setName("stopped");
    }

    /**
     * Renaming back to "started" keeps a thread that has not yet woken from exiting. If it already
     * exited, a new one is started.
     */
    @Override
    public void onResume() {
        super.onResume();
        DataService.usageScreenOpened = true;
        if (liveThread != null) {
            liveThread.setName("started");
        }
        if (!liveThread.isAlive()) {
            liveData();
        }
        Log.d("DataUsage", "Resume");
        if (usageAdapter != null)
            usageAdapter.notifyDataSetChanged();
    }

}
