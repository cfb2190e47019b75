// Stand-in for RxBinding 1's support-v4 RxSwipeRefreshLayout, whose module takes the old support SwipeRefreshLayout; this one takes androidx's.
package com.jakewharton.rxbinding.support.v4.widget;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import rx.Observable;
import rx.android.MainThreadSubscription;

public final class RxSwipeRefreshLayout {

    private RxSwipeRefreshLayout() {
    }

    /**
     * Emits on each refresh the user pulls. The layout's listener is set while subscribed, so only
     * one subscriber at a time gets the events.
     */
    public static Observable<Void> refreshes(final SwipeRefreshLayout view) {
        return Observable.create(subscriber -> {
            MainThreadSubscription.verifyMainThread();
            view.setOnRefreshListener(() -> {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(null);
                }
            });
            subscriber.add(new MainThreadSubscription() {
                @Override
                protected void onUnsubscribe() {
                    view.setOnRefreshListener(null);
                }
            });
        });
    }
}
