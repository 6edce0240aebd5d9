/*
 * Shows the apps returned by AppScanner.loadInternetApps in a vertical RecyclerView, loading them
 * off the main thread. onAttach stores the host context, which init then uses to build the
 * scanner, database helper and preferences before it starts the load task. The background task
 * builds the PermissionAdapter. onPostExecute attaches the adapter only when at least one app was
 * found, so an empty result leaves the list without an adapter.
 */
package com.talvovan.speedmeter.speedtest4g.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvovan.speedmeter.speedtest4g.Activity.MainActivity;
import com.talvovan.speedmeter.speedtest4g.InternetController.adapter.PermissionAdapter;
import com.talvovan.speedmeter.speedtest4g.InternetController.data.AppInfo;
import com.talvovan.speedmeter.speedtest4g.InternetController.data.AppScanner;
import com.talvovan.speedmeter.speedtest4g.InternetController.data.KillAppDbHelper;
import com.talvovan.speedmeter.speedtest4g.R;

import java.util.ArrayList;

public class AppDataControllerFragment extends Fragment {
    private RecyclerView recyclerView;
    PermissionAdapter dataAdapter;
    private Context context;
    AppScanner dataRepository;
    SharedPreferences preferences;
    KillAppDbHelper dataStore;
    private MainActivity activity;
    /**
     * Name of the private SharedPreferences file opened in init.
     */
    public static final String PERMISSION_APPS = "PERMISSION";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.internetcontrollerfragment, null);
        init(fragmentView);
        return fragmentView;
    }

    public AppDataControllerFragment() {
    }

    /**
     * Relies on onAttach having set context. The RecyclerView is configured before the
     * asynchronous load starts, so it is ready when the adapter arrives.
     */
    public void init(View fView) {
        dataStore = new KillAppDbHelper(context);
        dataRepository = new AppScanner(context);
        preferences = context.getSharedPreferences(PERMISSION_APPS, Context.MODE_PRIVATE);
        recyclerView = (RecyclerView) fView.findViewById(R.id.app_usage_recyclerView);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // A change duration of zero turns off the fade animation when an item is redrawn in place.
        recyclerView.getItemAnimator().setChangeDuration(0);

        AppDataLoadTask dataLoad = new AppDataLoadTask();
        dataLoad.execute();
    }

    class AppDataLoadTask extends AsyncTask<Void, Void, Void> {
        ArrayList<AppInfo> items = new ArrayList<AppInfo>();

        @Override
        protected Void doInBackground(Void... params) {
            // The cast assumes loadInternetApps returns an ArrayList.
            items = (ArrayList<AppInfo>) dataRepository.loadInternetApps();
            // The adapter is created on the background thread and stored in the fragment's field,
            // where onPostExecute reads it on the main thread.
            AppDataControllerFragment.this.dataAdapter = new PermissionAdapter(AppDataControllerFragment.this.context, items);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (this.items.size() > 0) {
                recyclerView.setAdapter(dataAdapter);
            }
        }
    }
}
