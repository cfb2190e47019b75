package com.ixnolor.android.data.model.api.messages;

/**
 * A row of the recipient search list: a section header, a course or a group.
 */
public class RecipientItem {

    public interface Item {
        Integer getId();

        String getName();

        String getSubtitle();

        int getType();
    }

    // A header has no id and no subtitle; its type is the type of the section it heads.
    public static Item createHeader(final int type, final String title) {
        return new Item() {
            @Override
            public Integer getId() {
                return null;
            }

            @Override
            public String getName() {
                return title;
            }

            @Override
            public String getSubtitle() {
                return null;
            }

            @Override
            public int getType() {
                return type;
            }
        };
    }
}
