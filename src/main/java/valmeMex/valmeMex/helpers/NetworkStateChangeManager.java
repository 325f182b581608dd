package valmeMex.valmeMex.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import valmeMex.valmeMex.util.Util;

/**
 * Tells its listener when the device goes online or offline.
 */
public class NetworkStateChangeManager {

    public interface NetworkStateChangeListener {
        void onChange(boolean isConnected);
    }

    private final Context context;
    private volatile NetworkStateChangeListener listener;
    private boolean isConnected;

    public NetworkStateChangeManager(Context context) {
        // The receiver lives as long as the app, so it is registered on the application context.
        this.context = context.getApplicationContext();
    }

    /**
     * Starts watching connectivity broadcasts; from now on each change of the connected state
     * reaches the listener once.
     */
    public void start() {
        isConnected = Util.isConnectedToInternet(context);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean connected = Util.isConnectedToInternet(context);
                if (connected == isConnected) {
                    return;
                }
                isConnected = connected;
                Logger.logDebug("network connectivity changed. connected: " + connected);
                NetworkStateChangeListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onChange(connected);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void setListener(NetworkStateChangeListener listener) {
        this.listener = listener;
    }
}
