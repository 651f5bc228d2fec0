// Stand-in for Firebase's app object: the one default app of this process.
package com.google.firebase;

public final class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }
}
