package com.ixnolor.android.data.model.db;

import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Completion and prerequisite rules of a course, or the completion rule of a unit.
 */
public class CompletionRule extends RealmObject {

    // "all_units", "certain_units", "test_passed" or "unit_percentage".
    private String completionRules;
    private RealmList<PrerequisiteGroup> completeUnits;
    private Integer unitPercentage;
    private RealmList<ItemEntity> prerequisiteCourses;
    private RealmList<ItemEntity> prerequisites;
    private boolean repeatable;

    public CompletionRule() {
    }

    public String getCompletionRuleType() {
        return completionRules;
    }

    public List<PrerequisiteGroup> getCompletionUnits() {
        return completeUnits;
    }

    public Integer getUnitPercentage() {
        return unitPercentage;
    }

    public RealmList<ItemEntity> getPrerequisiteCourses() {
        return prerequisiteCourses;
    }

    public RealmList<ItemEntity> getPrerequisites() {
        return prerequisites;
    }

    /**
     * The prerequisite courses when there are any, otherwise the plain prerequisites, split into
     * their alternative groups.
     */
    public List<List<ItemEntity>> getPrerequisiteGroups() {
        if (prerequisiteCourses != null && !prerequisiteCourses.isEmpty()) {
            return ItemEntity.groupByRuleSet(prerequisiteCourses);
        }
        return ItemEntity.groupByRuleSet(prerequisites);
    }

    /**
     * Whether new progress may be taken: always while not completed, and after completion only
     * when the rule lets the unit be repeated.
     */
    public boolean evaluate(boolean completed) {
        return !completed || repeatable;
    }
}
