// Stand-in for Firebase Authentication, which no registry here serves (see README).
package com.google.firebase.auth;

public class FirebaseUser {
    FirebaseUser() {
    }
}
