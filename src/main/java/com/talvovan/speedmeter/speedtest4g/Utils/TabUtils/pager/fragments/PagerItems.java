package com.talvovan.speedmeter.speedtest4g.Utils.TabUtils.pager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a pager, in order: each a title, the Fragment class that shows it and its
 * arguments. Written as PagerItems.with(context).add(title, class[, args]).create().
 */
public class PagerItems {
    final Context context;
    final List<CharSequence> titles = new ArrayList<>();
    final List<Class<? extends Fragment>> fragments = new ArrayList<>();
    final List<Bundle> args = new ArrayList<>();

    private PagerItems(Context context) {
        this.context = context;
    }

    public static PagerItems with(Context context) {
        return new PagerItems(context);
    }

    public PagerItems add(CharSequence title, Class<? extends Fragment> fragment) {
        return add(title, fragment, new Bundle());
    }

    public PagerItems add(CharSequence title, Class<? extends Fragment> fragment, Bundle arguments) {
        titles.add(title);
        fragments.add(fragment);
        args.add(arguments);
        return this;
    }

    public PagerItems create() {
        return this;
    }
}
