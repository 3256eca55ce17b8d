// Stand-in for Firebase Realtime Database's @IgnoreExtraProperties: in-memory, for running the app and tests without the service.
// The stand-in always ignores stored keys that have no matching property, so this only marks the class.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
