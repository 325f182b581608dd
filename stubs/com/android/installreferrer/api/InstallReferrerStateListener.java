// Stand-in for the Play Install Referrer library (com.android.installreferrer:installreferrer),
// which no package registry reachable from this build serves. Written from this app's callers; only
// the members they call.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {

    /**
     * @param responseCode one of {@link InstallReferrerClient.InstallReferrerResponse}
     */
    void onInstallReferrerSetupFinished(int responseCode);

    /**
     * This stub never calls it.
     */
    void onInstallReferrerServiceDisconnected();
}
