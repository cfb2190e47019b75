/*
 * An event id, name and timestamp copied by UserEventMapper; all three may be null.
 */
package com.ixnolor.android.data.model.entity;

public class UserEvent {

    private Integer id;
    private String name;
    private Long timestamp;

    public UserEvent() {
    }

    public UserEvent(Integer id, String name, Long timestamp) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
    }
}
