package com.talvovan.speedmeter.speedtest4g;

import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: Robolectric publishes no network-stats service on SDK 35, so this one is published
 * in its place, and the real NetworkStatsManager reads from it. Each uid gets the Wi-Fi and mobile
 * bytes that a test sets.
 */
public class FakeNetworkStats {
    // uid -> {wifi rx, wifi tx, mobile rx, mobile tx}
    private static final Map<Integer, long[]> usage = new HashMap<>();

    public static void install() {
        usage.clear();
        final INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(FakeNetworkStats.class.getClassLoader(),
                new Class<?>[]{INetworkStatsSession.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("getHistoryIntervalForUid")) {
                        return null;
                    }
                    NetworkStatsHistory.Builder history = new NetworkStatsHistory.Builder(3600000L, 1);
                    long[] bytes = usage.get((Integer) args[1]);
                    if (bytes != null) {
                        int offset = ((NetworkTemplate) args[0]).getMatchRule() == NetworkTemplate.MATCH_WIFI ? 0 : 2;
                        history.addEntry(new NetworkStatsHistory.Entry((Long) args[5], 0, bytes[offset], 0, bytes[offset + 1], 0, 0));
                    }
                    return history.build();
                });
        INetworkStatsService service = (INetworkStatsService) Proxy.newProxyInstance(FakeNetworkStats.class.getClassLoader(),
                new Class<?>[]{INetworkStatsService.class},
                (proxy, method, args) -> method.getName().startsWith("openSession") ? session : null);
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, service);
    }

    public static void setUsage(int uid, long wifiRx, long wifiTx, long mobileRx, long mobileTx) {
        usage.put(uid, new long[]{wifiRx, wifiTx, mobileRx, mobileTx});
    }
}
