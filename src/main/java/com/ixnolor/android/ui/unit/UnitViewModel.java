/*
 * Holds the current unit and its timer for the unit screen. The timer is kept in a
 * BehaviorSubject, so observers receive the latest timer when they subscribe.
 */
package com.ixnolor.android.ui.unit;

import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.ui.base.BaseViewModel;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public final class UnitViewModel extends BaseViewModel {

    private final BehaviorSubject<UnitTimer> timerSubject;
    private CourseUnit unit;

    public UnitViewModel() {
        timerSubject = BehaviorSubject.create();
    }

    public Observable<UnitTimer> observeTimer() {
        return timerSubject.asObservable();
    }

    public void setTimer(UnitTimer timer) {
        timerSubject.onNext(timer);
    }

    public boolean hasTimer() {
        // clearTimer pushes null, so after it this returns false and observeTimer subscribers
        // receive null.
        return timerSubject.getValue() != null;
    }

    public void clearTimer() {
        timerSubject.onNext(null);
    }

    public void setUnit(CourseUnit unit) {
        this.unit = unit;
    }

    public boolean isCurrentUnit(int unitId) {
        return unit != null && unit.getId() == unitId;
    }

}
