/*
 * Drives UnitTimer's subjects from an Android countdown. Each tick pushes the remaining
 * milliseconds, and finishing emits true and then completes both streams.
 */
package com.ixnolor.android.ui.unit;

import android.os.CountDownTimer;

/**
 * Timer implementation that uses the built-in Android CountDownTimer.
 */
public final class UnitCountdownTimer extends UnitTimer {

    private final CountDownTimer timer;

    public UnitCountdownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        timer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                tickSubject.onNext(millisUntilFinished);
            }
            @Override public void onFinish() {
                // Emitting before completing lets finished subscribers receive true. cancel
                // completes neither subject, so no completion arrives after a cancel.
                finishedSubject.onNext(true);
                finishedSubject.onCompleted();
                tickSubject.onCompleted();
            }
        };
    }

    @Override
    public synchronized void cancel() {
        timer.cancel();
    }

    @Override
    public synchronized void start() {
        timer.start();
    }
}
