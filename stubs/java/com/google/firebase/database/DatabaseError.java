/*
 * Stand-in for com.google.firebase.database.DatabaseError of the Firebase Realtime Database SDK
 * (not served here). Why a listen was cancelled; the in-memory stand-in never cancels one, so
 * nothing makes these.
 */
package com.google.firebase.database;

public final class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
