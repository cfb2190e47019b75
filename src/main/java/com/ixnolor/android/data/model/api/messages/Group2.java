package com.ixnolor.android.data.model.api.messages;

/**
 * A group offered as a message recipient.
 */
public class Group2 {

    private Integer id;
    private String name;

    public Group2() {
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
