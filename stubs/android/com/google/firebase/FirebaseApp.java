// Stand-in for the Firebase SDK, which is not served here: app start.
package com.google.firebase;

import android.content.Context;

/** The Firebase app; initializeApp returns the one instance. */
public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
