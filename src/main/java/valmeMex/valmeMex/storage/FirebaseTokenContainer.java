package valmeMex.valmeMex.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps this device's messaging token (persisted in SharedPreferences, so a token from an earlier
 * run is known at once) and hands it to whoever waits for it.
 */
public class FirebaseTokenContainer {

    private static final String PREFERENCES_NAME = "firebase_token";
    private static final String TOKEN_KEY = "token";

    private static FirebaseTokenContainer instance;

    private String token;
    private final List<OnReceiveTokenListener> waitingListeners = new ArrayList<>();
    private OnTokenRefreshListener onTokenRefreshListener;

    public interface OnReceiveTokenListener {
        void withToken(String token);
    }

    public interface OnTokenRefreshListener {
        void onTokenChange(String token);
    }

    private FirebaseTokenContainer(Context context) {
        // A token stored by an earlier run is known before any update arrives, so waitForToken can
        // answer at once.
        token = getPreferences(context).getString(TOKEN_KEY, null);
    }

    public static synchronized FirebaseTokenContainer getInstance(Context context) {
        if (instance == null) {
            // Only the application context reaches the constructor, and the instance keeps no
            // Context.
            instance = new FirebaseTokenContainer(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stores the token, then hands it to every waiting listener (once each) and to the refresh
     * listener. Called from a background thread.
     */
    public void updateToken(Context context, String newToken) {
        // Stored before the listeners run and outside the lock. apply writes asynchronously.
        getPreferences(context).edit().putString(TOKEN_KEY, newToken).apply();

        List<OnReceiveTokenListener> listeners;
        OnTokenRefreshListener refreshListener;
        // The token is replaced and the waiting list drained under the lock, so each waiting
        // listener runs once. The listeners are called outside the lock, so they can call back
        // into this object.
        synchronized (this) {
            token = newToken;
            listeners = new ArrayList<>(waitingListeners);
            waitingListeners.clear();
            refreshListener = onTokenRefreshListener;
        }

        for (OnReceiveTokenListener listener : listeners) {
            listener.withToken(newToken);
        }
        if (refreshListener != null) {
            refreshListener.onTokenChange(newToken);
        }
    }

    /**
     * Calls the listener now if a token is known, else once one arrives.
     */
    public void waitForToken(OnReceiveTokenListener listener) {
        String knownToken;
        // The check and the enqueue share the lock with updateToken's swap. So a listener is never
        // queued after the list it belongs in was drained.
        synchronized (this) {
            knownToken = token;
            if (knownToken == null) {
                waitingListeners.add(listener);
                return;
            }
        }
        listener.withToken(knownToken);
    }

    public synchronized void setOnTokenRefreshListener(OnTokenRefreshListener listener) {
        onTokenRefreshListener = listener;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
