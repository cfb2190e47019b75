package com.ixnolor.android.data.model.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.realm.RealmObject;

/**
 * A prerequisite (a course or a unit). Prerequisites sharing a rule set form one group: every
 * item of a group is required, and the groups are alternatives.
 */
public class ItemEntity extends RealmObject {

    private Integer id;
    private String name;
    private Integer ruleSet;

    public ItemEntity() {
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // Splits the items into groups by rule set, in the order the rule sets first appear.
    static List<List<ItemEntity>> groupByRuleSet(List<ItemEntity> items) {
        Map<Integer, List<ItemEntity>> groups = new LinkedHashMap<>();
        if (items != null) {
            for (ItemEntity item : items) {
                List<ItemEntity> group = groups.get(item.ruleSet);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(item.ruleSet, group);
                }
                group.add(item);
            }
        }
        return new ArrayList<>(groups.values());
    }
}
