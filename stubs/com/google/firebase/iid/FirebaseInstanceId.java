// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which no package registry
// reachable from this build serves. Written from this app's callers; only the members they call.
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The instance id server can't be reached from this build, so no token can be fetched; the
     * caller keeps the token it was given.
     */
    public String getToken(String senderId, String scope) throws IOException {
        throw new IOException("the instance id server is not reachable from this build (sender "
                + senderId + ", scope " + scope + ")");
    }
}
