// Stand-in for the Play Install Referrer library (com.android.installreferrer:installreferrer),
// which no package registry reachable from this build serves. Written from this app's callers; only
// the members they call.
package com.android.installreferrer.api;

/**
 * What the store knows of the install: the referrer string of the store link.
 */
public class ReferrerDetails {

    private final String installReferrer;

    ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
