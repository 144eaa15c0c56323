/*
 * Lazily creates one serialized BehaviorSubject per event name, so publishing and subscribing may
 * come in either order and from several threads.
 */
package com.ad.wrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.Subject;

/** The event bus by name. Each name keeps its last value for late subscribers. */
public final class Rx {
    private static final Map<String, Subject<Object, Object>> subjects = new ConcurrentHashMap<>();

    private static Subject<Object, Object> subject(String event) {
        // computeIfAbsent makes concurrent first use of a name create only one subject;
        // toSerialized allows onNext from many threads.
        return subjects.computeIfAbsent(event, e -> BehaviorSubject.create().toSerialized());
    }

    public static void publish(String event, Object value) {
        subject(event).onNext(value);
    }

    public static Observable<Object> subscribeToLifecycle(String event) {
        // asObservable hides the subject, so subscribers cannot push values.
        return subject(event).asObservable();
    }

    public static Observable<Object> subscribeVoid(String event) {
        return subject(event).asObservable();
    }
}
