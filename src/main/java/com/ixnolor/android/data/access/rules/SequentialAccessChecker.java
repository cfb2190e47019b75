/*
 * Adds a sequential rule to the prerequisite access check: a unit is viewable only if the nearest
 * earlier non-section unit in the course is completed. Both checks run as merged observables. A
 * filter keeps the first blocking result or, if none blocks, the last result, so a single
 * AccessResult is emitted.
 */
package com.ixnolor.android.data.access.rules;

import com.ixnolor.android.data.LmsDataManager;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;

import io.realm.RealmList;

import java.util.Arrays;
import java.util.List;

import rx.Observable;

public class SequentialAccessChecker extends LessonAccessChecker {

    /**
     * Per-evaluation state for filterResult, reset at the start of each checkAccessSequentially
     * call, so one instance tracks one evaluation at a time.
     */
    private int evaluatedCount = 0;
    private boolean blocked = false;

    protected CourseUnit unit;

    public SequentialAccessChecker(LmsDataManager repository, Course course, CourseUnit unit) {
        super(repository, course);

        this.unit = unit;
    }

    public Observable<AccessResult> checkAccessSequentially(Course course) {
        evaluatedCount = 0;
        blocked = false;
        List<Observable<AccessResult>> observableList = buildChecks(course);
        int checkCount = observableList.size();

        return Observable.merge(observableList)
                .filter(result -> filterResult(checkCount, result))
                .first();
    }

    private Boolean filterResult(int checkCount, AccessResult result) {
        this.evaluatedCount++;

        // A blocking result passes unless an earlier one already blocked, and CAN_VIEW passes only
        // as the final result. For example, with CAN_VIEW then CANNOT_VIEW_DUE_TO_SEQUENTIAL_RULE,
        // the first is dropped at count 1 of 2 and the second is emitted.
        boolean canView = !blocked && (result != AccessResult.CAN_VIEW || (evaluatedCount == checkCount));

        blocked = blocked || result != AccessResult.CAN_VIEW;

        return canView;
    }

    protected List<Observable<AccessResult>> buildChecks(Course course) {
        return Arrays.asList(evaluateAccess(),
                checkPreviousUnit(course));
    }

    protected Observable<AccessResult> checkPreviousUnit(Course course) {
        RealmList<CourseUnit> units = course.getUnits();
        int index = units.indexOf(unit);
        CourseUnit previousUnit;

        // Walk back to the nearest previous unit that is not a section
        do {
            // A unit that is first, missing from the list (index -1), or preceded only by sections
            // has no previous unit to wait on.
            if (index < 1)
                return Observable.just(AccessResult.CAN_VIEW);

            index--;
            previousUnit = units.get(index);
        } while (previousUnit.isSection());

        // A unit marked for refresh is fetched again by course and unit id, and completion is
        // judged on the fetched copy.
        if (previousUnit.needsRefresh()) {
            return repository
                    .getUnit(course.getId(), previousUnit.getId())
                    .map(fetchedUnit -> resultFor(course, fetchedUnit));
        } else {
            return Observable.just(previousUnit.isCompleted(course) ? AccessResult.CAN_VIEW : AccessResult.CANNOT_VIEW_DUE_TO_SEQUENTIAL_RULE);
        }
    }

    private static AccessResult resultFor(Course course, CourseUnit previousUnit) {
        return previousUnit.isCompleted(course) ? AccessResult.CAN_VIEW : AccessResult.CANNOT_VIEW_DUE_TO_SEQUENTIAL_RULE;
    }

}
