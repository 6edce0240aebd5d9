package com.talvovan.speedmeter.speedtest4g.Utils.TabUtils.pager.fragments;

import android.os.Bundle;

/**
 * Builds the arguments Bundle of a pager page.
 */
public class BundleBuilder {
    private final Bundle bundle = new Bundle();

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public Bundle build() {
        return bundle;
    }
}
