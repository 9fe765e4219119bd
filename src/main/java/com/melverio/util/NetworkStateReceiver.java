/*
 * A broadcast receiver that registers itself for connectivity changes when it is constructed and
 * reports each change to a ConnectionListener as connected or disconnected.
 */
package com.melverio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registers itself for connectivity changes and tells its listener when the device connects or
 * loses its connection.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface ConnectionListener {
        void onConnect();

        void onDisconnect();
    }

    private final ConnectionListener listener;

    public NetworkStateReceiver(Context context, ConnectionListener listener) {
        this.listener = listener;
        // Creating the receiver starts delivery on the given context; there is no separate
        // register step.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network and a network that isn't connected yet both count as disconnected.
        if (network != null && network.isConnected()) {
            listener.onConnect();
        } else {
            listener.onDisconnect();
        }
    }
}
