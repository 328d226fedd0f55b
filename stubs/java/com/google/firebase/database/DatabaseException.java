/*
 * Stand-in for com.google.firebase.database.DatabaseException of the Firebase Realtime Database
 * SDK (not served here): what DatabaseError.toException gives.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }
}
