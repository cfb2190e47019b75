/*
 * Only the event list is kept; each nested Event has a nullable id, name and timestamp, which
 * UserEventMapper copies into UserEvent values, skipping null events.
 */
package com.ixnolor.android.data.model.entity;

import java.util.List;

/**
 * A user's details as the server sends them, with the user's events.
 */
public class UserInfo {

    private List<Event> events;

    public UserInfo() {
    }

    public List<Event> getEvents() {
        return events;
    }

    public static class Event {

        private Integer id;
        private String name;
        private Long timestamp;

        public Event() {
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Long getTimestamp() {
            return timestamp;
        }
    }
}
