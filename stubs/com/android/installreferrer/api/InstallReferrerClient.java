// Stand-in for the Play Install Referrer library (com.android.installreferrer:installreferrer),
// which no package registry reachable from this build serves. Written from this app's callers; only
// the members they call. The store is not rebuilt: the referrer it answers is the one a test sets
// with setInstallReferrerForTest, and with none set it answers FEATURE_NOT_SUPPORTED.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

/**
 * Asks the store how the app was installed (the referrer string of the store link).
 */
public class InstallReferrerClient {

    private static volatile String installReferrerForTest;

    private boolean connected;

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {
        }
    }

    public static final class Builder {
        private Builder() {
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    private InstallReferrerClient() {
    }

    /**
     * The context is ignored here; the library binds to the store service through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Sets the referrer string the store answers from now on; null answers FEATURE_NOT_SUPPORTED.
     */
    public static void setInstallReferrerForTest(String installReferrer) {
        installReferrerForTest = installReferrer;
    }

    /**
     * Posts the outcome of connecting to the listener on the main thread.
     */
    public void startConnection(final InstallReferrerStateListener listener) {
        final String referrer = installReferrerForTest;
        // This stub never calls onInstallReferrerServiceDisconnected, which the library calls when
        // the store service drops.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (InstallReferrerClient.this) {
                    connected = referrer != null;
                }
                listener.onInstallReferrerSetupFinished(referrer != null
                        ? InstallReferrerResponse.OK
                        : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
            }
        });
    }

    /**
     * @throws RemoteException when the connection is not (or no longer) established
     */
    public synchronized ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new RemoteException("install referrer service is not connected");
        }
        return new ReferrerDetails(installReferrerForTest);
    }

    public synchronized void endConnection() {
        connected = false;
    }
}
