// Stand-in for Firebase Realtime Database's @Exclude: in-memory, for running the app and tests without the service.
// Members marked with it are neither written by setValue nor filled by DataSnapshot.getValue(Class).
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
