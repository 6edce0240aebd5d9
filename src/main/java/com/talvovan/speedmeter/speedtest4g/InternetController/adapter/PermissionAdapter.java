/*
 * Shows a list of AppInfo entries in a RecyclerView, one row per app with its label, package name,
 * icon and a custom_switch. onCreateViewHolder inflates internet_permission_item and wraps it in
 * an AppViewHolder. onBindViewHolder casts the holder and fills it from the entry at that
 * position. Each switch gets the package and label before its state is set, because setting the
 * state reads both.
 */
package com.talvovan.speedmeter.speedtest4g.InternetController.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovan.speedmeter.speedtest4g.InternetController.data.AppInfo;
import com.talvovan.speedmeter.speedtest4g.InternetController.data.KillAppDbHelper;
import com.talvovan.speedmeter.speedtest4g.InternetController.customview.custom_switch;
import com.talvovan.speedmeter.speedtest4g.R;

import java.util.ArrayList;

public class PermissionAdapter extends RecyclerView.Adapter {

    Context context;
    ArrayList<AppInfo> apps;
    KillAppDbHelper db;

    public @Override
    void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createAppViewHolder is the only source of holders here and it
        // returns AppViewHolder.
        bindAppViewHolder((AppViewHolder) holder, position);
    }

    public @Override
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }

    public PermissionAdapter(Context context, ArrayList<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
        this.db = new KillAppDbHelper(context);
    }


    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.internet_permission_item, parent, false);
        return new AppViewHolder(view);
    }


    public void bindAppViewHolder(AppViewHolder holder, int position) {
        final AppInfo appInfo = apps.get(position);
        holder.nameText.setText(appInfo.label);
        holder.packageText.setText("" + appInfo.packageName);
        holder.iconImage.setImageDrawable(appInfo.icon);
        // Package and name must be set before setGranted, which writes packageName to the kill
        // list and puts appName in the toast.
        holder.permissionSwitch.setPackage_string(appInfo.packageName);
        holder.permissionSwitch.setApp_name(appInfo.label);
        // No toast while binding. A recycled switch that already has this state returns early and
        // changes nothing. Otherwise the icons and the kill list are brought in line with
        // appInfo.granted.
        holder.permissionSwitch.setGranted(appInfo.granted, false);

    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so changes to it reach the screen only after the adapter
        // is notified.
        return apps.size();
    }

    /**
     * Looks up the row's views once per inflated row, so binding does no view searches.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameText;
        protected TextView packageText;
        protected ImageView iconImage;
        protected custom_switch permissionSwitch;


        public AppViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tvAppName);
            packageText = (TextView) itemView.findViewById(R.id.tvPackge);
            iconImage = (ImageView) itemView.findViewById(R.id.icon);
            permissionSwitch = (custom_switch) itemView.findViewById(R.id.appswitch);


        }
    }
}
