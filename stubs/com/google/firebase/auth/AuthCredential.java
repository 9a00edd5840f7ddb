// Stand-in for Firebase Authentication, which no registry here serves (see README).
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String code;

    AuthCredential(String provider, String code) {
        this.provider = provider;
        this.code = code;
    }
}
