/*
 * Turns a UserInfo's events into UserEvent values, one per non-null event and in the same order,
 * copying id, name and timestamp unchanged.
 */
package com.ixnolor.android.data.model.entity;

import java.util.ArrayList;
import java.util.List;

public class UserEventMapper {

    // A user without events gives an empty list; null events are skipped.
    public static List<UserEvent> map(UserInfo info) {
        List<UserEvent> events = new ArrayList<>();
        if (info == null || info.getEvents() == null) {
            return events;
        }

        for (UserInfo.Event event : info.getEvents()) {
            if (event == null) {
                continue;
            }
            // A null id, name or timestamp is passed through, not filtered out.
            events.add(new UserEvent(event.getId(), event.getName(), event.getTimestamp()));
        }
        return events;
    }
}
