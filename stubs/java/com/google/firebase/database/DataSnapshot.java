/*
 * Stand-in for com.google.firebase.database.DataSnapshot of the Firebase Realtime Database SDK
 * (not served here). The value at one path of the stand-in FirebaseDatabase when a listener is
 * told: a leaf value, a Map of children, or null when nothing is there.
 */
package com.google.firebase.database;

public final class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * The value as the given type; a value of another type throws ClassCastException.
     */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
