// Stand-in for Google Play services' com.google.android.gms.common.api.ResolvableApiException,
// which no registry here serves. It carries an Intent that resolves the problem (for location,
// the device's location settings) and starts it for a result.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {

    private final Intent resolution;

    public ResolvableApiException(Intent resolution) {
        super("Resolution required: " + resolution.getAction());
        this.resolution = resolution;
    }

    /**
     * Starts the resolution; its result arrives in the activity's onActivityResult with requestCode.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Never throws SendIntentException here, unlike Play services' PendingIntent path.
        activity.startActivityForResult(resolution, requestCode);
    }
}
