// Stand-in for Firebase Authentication, which no registry here serves (see README).
// A Play Games credential that carries a server auth code signs in; an empty one fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!PlayGamesAuthProvider.PROVIDER_ID.equals(credential.provider)
                || credential.code == null || credential.code.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Invalid credential"));
        }
        currentUser = new FirebaseUser();
        return Tasks.forResult(new AuthResult());
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
