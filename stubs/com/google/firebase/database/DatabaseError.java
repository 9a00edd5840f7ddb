// Stand-in for the Firebase Realtime Database client, which no registry here serves (see README).
// The in-memory database never cancels a listener, so nothing creates one here.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
