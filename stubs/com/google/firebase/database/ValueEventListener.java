// Stand-in for Firebase Realtime Database's ValueEventListener: in-memory, for running the app and tests without the service.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
