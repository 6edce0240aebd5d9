/*
 * Shows one row per AppUsageModel in a RecyclerView. onCreateViewHolder inflates appdatausage_item
 * into an AppViewHolder that caches the icon and three text views. onBindViewHolder casts the
 * holder back and fills it from the model at that position. The list is held by reference, so
 * changes the caller makes are seen on the next bind.
 */
package com.talvovan.speedmeter.speedtest4g.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovan.speedmeter.speedtest4g.R;
import com.talvovan.speedmeter.speedtest4g.model.usage.AppUsageModel;

import java.util.List;

public class AppUsageAdapter extends RecyclerView.Adapter{

    private final Context context;
    /**
     * Public and shared with the caller; after changing it, the caller must notify the adapter for
     * RecyclerView to redraw rows.
     */
    public List<AppUsageModel> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because createAppViewHolder is the only source of holders for this
        // adapter.
        AppUsageAdapter.AppViewHolder appViewHolder = (AppUsageAdapter.AppViewHolder) viewHolder;
        bindViewHolder(appViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createAppViewHolder(viewGroup, viewType);
    }


    public AppUsageAdapter(Context context, List<AppUsageModel> appUsageModelList) {
        this.context = context;
        this.items = appUsageModelList;
    }

    public AppUsageAdapter.AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.appdatausage_item, parent, false);
        return new AppViewHolder(v);
    }

    public void bindViewHolder(AppUsageAdapter.AppViewHolder vh, int position) {
        AppUsageModel appUsageModel = items.get(position);
        vh.iconView.setImageDrawable(appUsageModel.getIcon());
        vh.nameView.setText(appUsageModel.getLabel());
        // Each text line sits in its own try, so a failure in one still leaves the icon, the label
        // and the other line filled.
        try {
            vh.wifiView.setText("Wifi : " + appUsageModel.getWifiText());
        } catch (Exception e){}
        try {
            vh.mobileView.setText("Mobile : " + appUsageModel.getMobileText());
        } catch (Exception e){}
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class AppViewHolder extends RecyclerView.ViewHolder {
        protected ImageView iconView;
         protected TextView nameView,wifiView,mobileView;


        public AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.app_icon);
            nameView = itemView.findViewById(R.id.app_name);
            wifiView = itemView.findViewById(R.id.wifi_usage);
            mobileView = itemView.findViewById(R.id.mobile_usage);

        }
    }

}
