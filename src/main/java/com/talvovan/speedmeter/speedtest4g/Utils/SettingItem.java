/*
 * Plain mutable holder for the text and selection state of one settings row.
 */
package com.talvovan.speedmeter.speedtest4g.Utils;

public class SettingItem {
    public String title;
    public String subtitle;
    public String summary;
    public String detail;
    public boolean selected;
}
