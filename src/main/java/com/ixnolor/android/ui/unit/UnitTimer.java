/*
 * Base for countdown timers that publish the remaining time and completion as Rx streams, leaving
 * start and cancel to subclasses.
 */
package com.ixnolor.android.ui.unit;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public abstract class UnitTimer {

    private final long millisInFuture;
    private final long countDownInterval;

    /**
     * BehaviorSubjects replay the latest value, so a subscriber that attaches after a tick or
     * after the finish still receives the most recent state.
     */
    protected BehaviorSubject<Boolean> finishedSubject;
    protected BehaviorSubject<Long> tickSubject;

    public UnitTimer(long millisInFuture, long countDownInterval) {
        finishedSubject = BehaviorSubject.create();
        tickSubject = BehaviorSubject.create();
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public Observable<Boolean> finishedObservable() {
        return finishedSubject.asObservable();
    }

    public Observable<Long> tickObservable() {
        return tickSubject.asObservable();
    }

    public long getMillisInFuture() {
        return millisInFuture;
    }

    public long getCountDownInterval() {
        return countDownInterval;
    }

    public abstract void cancel();

    public abstract void start();

}
