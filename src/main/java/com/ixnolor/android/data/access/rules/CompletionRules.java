/*
 * Decides whether a course counts as completed by reading the type string of its completion rule
 * and running one matching check over the course's units. A missing course, rule, rule type or
 * unit list, and any unrecognised rule type, all yield false. A unit counts as done when its
 * status equals "completed" ignoring case. Section units are skipped by the all-units and
 * percentage checks but not by the listed-units check.
 */
package com.ixnolor.android.data.access.rules;

import com.ixnolor.android.data.model.db.CompletionRule;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.PrerequisiteGroup;

import java.util.List;

public abstract class CompletionRules {

    /**
     * Because of these guards an empty unit list never satisfies a rule, not even a percentage of
     * 0.
     */
    public static boolean isCompleted(Course course) {
        if (course == null)
            return false;
        CompletionRule rule = course.getRules();
        if (rule == null)
            return false;
        String ruleName = rule.getCompletionRuleType();
        if (ruleName == null)
            return false;
        List<CourseUnit> units = course.getUnits();
        if (units == null || units.size() == 0)
            return false;

        return checkByRule(units, rule, ruleName);
    }

    private static boolean checkByRule(List<CourseUnit> units, CompletionRule rule, String ruleName) {
        switch (ruleName) {
            case "all_units":
                return allUnitsCompleted(units);
            case "certain_units":
            case "test_passed":
                // Both rule names share one check: every unit listed in the rule's completion
                // units must be completed.
                return groupsCompleted(units, rule.getCompletionUnits());
            case "unit_percentage":
                return percentageCompleted(units, rule.getUnitPercentage());
        }

        return false;
    }

    private static boolean allUnitsCompleted(List<CourseUnit> units) {
        if (units.size() == 0)
            return false;

        for (CourseUnit courseUnit : units) {
            // A non-section unit with a null status counts as not completed, so one such unit
            // fails the whole check.
            if (!courseUnit.isSection() && (courseUnit.getCompletionStatus() == null || (courseUnit.getCompletionStatus() != null && !courseUnit.getCompletionStatus().equalsIgnoreCase("completed"))))
                return false;
        }

        return true;
    }

    private static boolean groupsCompleted(List<CourseUnit> units, List<PrerequisiteGroup> groups) {
        if (groups == null || groups.size() == 0)
            return allUnitsCompleted(units);

        int groupsCompleted = 0;

        for (PrerequisiteGroup group : groups) {
            if (unitCompleted(units, group.getUnitId()))
                groupsCompleted++;
        }

        return groupsCompleted == groups.size();
    }

    private static boolean unitCompleted(List<CourseUnit> units, Integer unitId) {
        if (unitId == null)
            return false;

        boolean result = false;

        for (CourseUnit courseUnit : units) {
            // The first unit whose id matches decides the answer, and an id absent from the list
            // counts as not completed.
            if (unitId != courseUnit.getId())
                continue;

            if (courseUnit.getCompletionStatus() != null && courseUnit.getCompletionStatus().equalsIgnoreCase("completed"))
                result = true;
            break;
        }

        return result;
    }

    private static boolean percentageCompleted(List<CourseUnit> units, Integer percentage) {
        if (percentage == null)
            return false;

        int completedUnits = 0;
        int allUnits = 0;

        for (CourseUnit courseUnit : units) {
            if (courseUnit.isSection())
                continue;

            allUnits++;

            if (courseUnit.getCompletionStatus() != null && courseUnit.getCompletionStatus().equalsIgnoreCase("completed"))
                completedUnits++;
        }

        // Rounds the completed share of non-section units to a whole percent. For example, 2 of 3
        // gives 66.67, rounded to 67, which passes a threshold of 67 but not 70.
        return Math.round(((float) completedUnits / (float) allUnits) * 100) >= percentage;
    }
}
