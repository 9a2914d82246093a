/*
 * Robolectric tests for NetworkConnectivityListener. A listener that has been started reads the
 * active network at once. It then turns each CONNECTIVITY_ACTION broadcast into a NetworkStatus
 * for its registered listeners, and after stopListeningMT it passes nothing on. Setup starts the
 * listener on the application context and registers one recording listener. Each test sends
 * broadcasts through that context and idles the main looper before asserting, so that delivery has
 * happened by then.
 */
package com.prirono.android.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import prirono.p.android.dalvik.NetworkStatus;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityListenerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NetworkConnectivityListener listener =
            new NetworkConnectivityListener(new Handler(getMainLooper()));
    private final List<NetworkStatus> heard = new ArrayList<>();

    @Before
    public void startListening() {
        // The listener is started before the recorder is added, so the status read at start is
        // never in heard and heard holds only results of broadcasts.
        listener.startListening(context);
        listener.addListener(heard::add);
    }

    @Test
    public void readsTheActiveNetworkAndFollowsBroadcasts() {
        // Robolectric's active network is a connected one
        assertTrue(listener.getNetworkStatus().isConnected());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Written by reflection so that getTypeName has a known value for the assertion below.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).isConnected());
        assertEquals("WIFI", heard.get(0).getTypeName());
    }

    @Test
    public void tellsNoConnectivityAndIgnoresBroadcastsOnceStopped() {
        // A broadcast that carries EXTRA_NO_CONNECTIVITY and no network info must yield a
        // disconnected status with a null type name.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertFalse(heard.get(0).isConnected());
        assertNull(heard.get(0).getTypeName());

        // After stopping, a further broadcast must add nothing, so heard keeps its single earlier
        // status.
        listener.stopListeningMT();
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, heard.size());
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Broadcasts are queued on the main looper. Idling it runs the receivers before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
    }
}
