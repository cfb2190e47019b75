package com.ixnolor.android.data.access.rules;

import com.ixnolor.android.data.LmsDataManager;
import com.ixnolor.android.data.model.db.CompletionRule;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.ItemEntity;

import io.realm.RealmList;

import java.util.List;

import rx.Observable;

/**
 * Utility class that checks if a Course can be viewed even though it might not be completed.
 * Checks the Prerequisites rule only.
 */
public class LessonAccessChecker {

    public enum AccessResult {
        CAN_VIEW,
        CANNOT_VIEW_DUE_TO_PREREQUISITES_RULE,
        CANNOT_VIEW_DUE_TO_SEQUENTIAL_RULE
    }

    protected LmsDataManager repository;

    protected Course course;

    public LessonAccessChecker(LmsDataManager repository, Course course) {
        this.repository = repository;
        this.course = course;
    }

    /**
     * Checks for access rights in certain cases.
     */
    public Observable<AccessResult> checkAccess() {
        return evaluateAccess();
    }

    /**
     * Returns whether access is granted based on prerequisites rule.
     *
     * @return {@code CAN_VIEW} when the course has no prerequisites, or when every prerequisite
     * of at least one prerequisite group is completed;
     * {@code CANNOT_VIEW_DUE_TO_PREREQUISITES_RULE} otherwise.
     */
    protected Observable<AccessResult> evaluateAccess() {
        CompletionRule rule = course.getRules();

        if (rule == null)
            return Observable.just(AccessResult.CAN_VIEW);

        RealmList<ItemEntity> prerequisites = rule.getPrerequisiteCourses();

        // Prerequisite courses are read first. The plain prerequisites list is only consulted when
        // that is null or empty.
        if (prerequisites == null || prerequisites.size() == 0)
            prerequisites = rule.getPrerequisites();
        if (prerequisites == null || prerequisites.size() == 0)
            return Observable.just(AccessResult.CAN_VIEW);
        // Only this path queries the repository. The other paths emit a fixed result at once.
        return repository.getCourseList().map(courses -> resolveAccess(rule, courses));

    }

    private AccessResult resolveAccess(CompletionRule rule, List<Course> courses) {
        // The decision comes from the prerequisite groups, not from the lists checked above. Those
        // lists only decide whether the lookup happens.
        return anyPrerequisiteSatisfied(rule.getPrerequisiteGroups(), courses)
                ? AccessResult.CAN_VIEW
                : AccessResult.CANNOT_VIEW_DUE_TO_PREREQUISITES_RULE;
    }

    /**
     * Groups are alternatives, and everything inside one group is required. An empty group list
     * gives false.
     */
    protected boolean anyPrerequisiteSatisfied(List<List<ItemEntity>> groups, List<Course> courses) {
        for (List<ItemEntity> group : groups) {
            if (allPrerequisitesCompleted(group, courses))
                return true;
        }
        return false;
    }

    /**
     * An empty group passes. A prerequisite id absent from the course list counts as not
     * completed.
     */
    protected boolean allPrerequisitesCompleted(List<ItemEntity> group, List<Course> courses) {
        for (ItemEntity prerequisite : group) {
            Integer id = prerequisite.getId();

            boolean foundCompleted = false;
            for (Course course : courses) {
                if (course.getId() != id)
                    continue;

                // The status must equal "completed" exactly, including case.
                if ("completed".equals(course.getStatus()))
                    foundCompleted = true;
                break;
            }

            if (!foundCompleted)
                return false;
        }

        return true;
    }
}
