/*
 * Holds one app row: its display label, package name, whether background Internet is allowed
 * (granted), and an icon that may be null.
 */
package com.talvovan.speedmeter.speedtest4g.InternetController.data;

import android.graphics.drawable.Drawable;

public class AppInfo {

    public String label;
    public String packageName;
    public boolean granted;
    public Drawable icon;

    public AppInfo(String label, String packageName, boolean granted, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.granted = granted;
        this.icon = icon;
    }

}
