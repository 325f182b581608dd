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
    /**
     * This is volatile because setListener may run on another thread than the receiver, which runs
     * on the main thread.
     */
    private volatile NetworkStateChangeListener listener;
    private boolean isConnected;
    private BroadcastReceiver receiver;

    public NetworkStateChangeManager(Context context) {
        // Registered on the application context; stop() unregisters it when its activity ends.
        this.context = context.getApplicationContext();
    }

    /**
     * Starts watching connectivity broadcasts; from now on each change of the connected state
     * reaches the listener once.
     */
    public void start() {
        // The state at start is the baseline. CONNECTIVITY_ACTION is sticky, so a broadcast
        // arrives right after registration and is dropped unless the state differs.
        isConnected = Util.isConnectedToInternet(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean connected = Util.isConnectedToInternet(context);
                // Broadcasts also come for changes that keep the connected state, such as
                // switching networks; those are ignored.
                if (connected == isConnected) {
                    return;
                }
                isConnected = connected;
                Logger.logDebug("network connectivity changed. connected: " + connected);
                // The listener is read once, so a concurrent setListener(null) can't clear it
                // between the check and the call.
                NetworkStateChangeListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onChange(connected);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Stops watching: the receiver is unregistered, and the listener hears of no later change.
     */
    public void stop() {
        // This is only valid after start, and once per start; unregistering a receiver that isn't
        // registered throws.
        context.unregisterReceiver(receiver);
    }

    public void setListener(NetworkStateChangeListener listener) {
        this.listener = listener;
    }
}
