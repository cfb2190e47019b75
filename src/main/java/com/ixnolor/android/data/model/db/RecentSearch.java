package com.ixnolor.android.data.model.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A search query the user ran, stored per search context. The same query in the same context is
 * one entry, so saving it again only moves its timestamp.
 */
public class RecentSearch extends RealmObject {

    public enum SearchContext {
        UNIFIED("unified");

        private final String value;

        SearchContext(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @PrimaryKey
    private String uniqueId;
    private String query;
    private String searchContext;
    private long timestamp;

    public RecentSearch() {
    }

    public RecentSearch(String query, String searchContext) {
        this.uniqueId = searchContext + ":" + query;
        this.query = query;
        this.searchContext = searchContext;
        this.timestamp = System.currentTimeMillis();
    }

    public String getQuery() {
        return query;
    }
}
