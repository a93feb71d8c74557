/*
 * Checks three static helpers: TimeFormatter turning milliseconds into clock text, RequestCodes
 * handing out codes to several threads at once, and NetworkState reading the active network of the
 * Robolectric connectivity shadow after a single init().
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void formatsMinutesThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Milliseconds are truncated, not rounded, so 5999 ms is 5 whole seconds; minutes are
        // zero-padded only once an hour field appears, as 3723000 ms gives 1:02:03.
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void requestCodesAreDistinctAcrossThreads() throws InterruptedException {
        // Four threads each add 1000 codes to a concurrent set, and any code handed out twice
        // would leave fewer than 4000 entries.
        Set<Integer> codes = ConcurrentHashMap.newKeySet();
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> { for (int n = 0; n < 1000; n++) codes.add(RequestCodes.next()); });
            threads[i].start();
        }
        for (Thread t : threads) t.join();
        assertEquals(4000, codes.size());
    }

    @Test
    public void networkStateFollowsTheActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        // Initialised once, yet each check below sees the newly set active network without another
        // init call, so the answers follow the current network.
        NetworkState.init(app);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        assertTrue(NetworkState.isConnected());
        assertTrue(NetworkState.isWifi());
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(NetworkState.isConnected());
        assertFalse(NetworkState.isWifi());
        // A Wi-Fi network that is not connected counts as neither connected nor Wi-Fi, and having
        // no active network at all counts as not connected.
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, false));
        assertFalse(NetworkState.isConnected());
        assertFalse(NetworkState.isWifi());
        connectivity.setActiveNetworkInfo(null);
        assertFalse(NetworkState.isConnected());
    }

    private static NetworkInfo network(int type, boolean connected) {
        // Builds a NetworkInfo whose detailed and coarse states both follow the connected flag,
        // with subtype 0 and marked available.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
