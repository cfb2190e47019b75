package com.ixnolor.android.data.model.api.messages;

/**
 * A group offered as a message recipient.
 */
public class Group {

    private Integer id;
    private String name;

    public Group() {
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
