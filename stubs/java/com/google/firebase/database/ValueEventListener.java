/*
 * Stand-in for com.google.firebase.database.ValueEventListener of the Firebase Realtime Database
 * SDK (not served here). Hears the value at a path of the stand-in FirebaseDatabase.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
