// Stand-in for the Firebase Realtime Database error (com.google.firebase.database.DatabaseError):
// a read that failed, with its reason.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
