package com.ixnolor.android.data.model.api.messages;

/**
 * A course offered as a message recipient (type 2, the type of the course header).
 */
public class Course implements RecipientItem.Item {

    private Integer id;
    private String name;

    public Course() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public int getType() {
        return 2;
    }
}
