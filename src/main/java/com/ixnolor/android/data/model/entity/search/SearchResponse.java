package com.ixnolor.android.data.model.entity.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items (files, courses and other entries) as the server returns it.
 */
public class SearchResponse {

    private List<SearchResponseItem> items;

    public SearchResponse() {
    }

    // A response without items gives an empty list.
    public List<SearchResponseItem> toItems() {
        return items != null ? items : new ArrayList<>();
    }

    public static class SearchResponseItem {

        private Integer id;
        private String type;
        private String name;
        private String description;
        private String url;
        private Domain domain;

        public SearchResponseItem() {
        }

        public Integer getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }

        public Domain getDomain() {
            return domain;
        }
    }

    // The domain an item belongs to.
    public static class Domain {

        private Integer id;
        private String name;

        public Domain() {
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
