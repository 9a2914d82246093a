/*
 * Stateless static mapping from the listener's State and an optional platform NetworkInfo to a
 * fresh NetworkStatus.
 */
package com.prirono.android.service;

import android.net.NetworkInfo;

import prirono.p.android.dalvik.NetworkStatus;

/*
 * Builds the network state that the client is told.
 */
public class NetworkStatusFactory {

    /**
     * Connected only for State.CONNECTED; the type comes from the NetworkInfo when there is one.
     */
    public static NetworkStatus statusFromNetworkInfo(NetworkConnectivityListener.State state,
            NetworkInfo info) {
        // A null info gives a null type name even when the state is CONNECTED, so consumers must
        // accept a connected status without a type.
        return new NetworkStatus(state == NetworkConnectivityListener.State.CONNECTED,
                info == null ? null : info.getTypeName());
    }
}
