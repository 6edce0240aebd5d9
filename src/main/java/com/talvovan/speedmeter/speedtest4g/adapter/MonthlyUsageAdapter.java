/*
 * Lists monthly usage rows in a RecyclerView, using SettingItem as a plain record. Each inflated
 * monthlydatausage_item holds a header layout and a data layout, and binding shows exactly one of
 * them. A selected item marks a header row, while any other item fills the four text views from
 * its text fields.
 */
package com.talvovan.speedmeter.speedtest4g.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovan.speedmeter.speedtest4g.R;
import com.talvovan.speedmeter.speedtest4g.Utils.SettingItem;

import java.util.List;

public class MonthlyUsageAdapter extends RecyclerView.Adapter{

    private final Context context;
    public List<SettingItem> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MonthlyUsageAdapter.MonthlyViewHolder monthlyViewHolder = (MonthlyUsageAdapter.MonthlyViewHolder) viewHolder;
        bindViewHolder(monthlyViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createMonthlyViewHolder(viewGroup, viewType);
    }


    public MonthlyUsageAdapter(Context context, List<SettingItem> settingItemList) {
        this.context = context;
        this.items = settingItemList;
    }

    public MonthlyUsageAdapter.MonthlyViewHolder createMonthlyViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.monthlydatausage_item, parent, false);
        return new MonthlyViewHolder(v);
    }

    public void bindViewHolder(MonthlyUsageAdapter.MonthlyViewHolder vh, int position) {
        SettingItem setting = items.get(position);
        // Both branches set both visibilities because holders are recycled; a row once used as a
        // header would otherwise keep its data layout hidden when reused for data.
        if (setting.selected) {
            vh.headerLayout.setVisibility(View.VISIBLE);
            vh.dataLayout.setVisibility(View.GONE);
        } else {
            vh.headerLayout.setVisibility(View.GONE);
            vh.dataLayout.setVisibility(View.VISIBLE);
            // Title goes to the date view, subtitle to wifi, summary to mobile and detail to
            // total; a header row leaves the old texts in place because its data layout is hidden.
            vh.dateView.setText(setting.title);
            vh.wifiView.setText(setting.subtitle);
            vh.mobileView.setText(setting.summary);
            vh.totalView.setText(setting.detail);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class MonthlyViewHolder extends RecyclerView.ViewHolder {
        protected TextView dateView,wifiView,mobileView,totalView;
        /**
         * The two alternative row bodies that bindViewHolder toggles between.
         */
        private final LinearLayout headerLayout,dataLayout;

        public MonthlyViewHolder(View itemView) {
            super(itemView);
            headerLayout = itemView.findViewById(R.id.headerLayout);
            dataLayout = itemView.findViewById(R.id.dataLayout);
            dateView = itemView.findViewById(R.id.id_date);
            wifiView = itemView.findViewById(R.id.id_wifi);
            mobileView = itemView.findViewById(R.id.mobile);
            totalView = itemView.findViewById(R.id.total);
        }
    }

}
