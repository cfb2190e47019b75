/*
 * Tests RecentSearchesAdapter with seven recents. The adapter shows at most five, and clearing a
 * row emits it on observeRemovals and pulls the sixth into view.
 */
package com.ixnolor.android.ui.search.recent;

import android.widget.FrameLayout;

import com.ixnolor.android.data.model.db.RecentSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecentSearchesAdapterTest {

    @Test
    public void showsFiveAndRemovingOnePullsInTheNext() {
        List<RecentSearch> recents = new ArrayList<>();
        // Seven queries, all in the UNIFIED context, so two lie beyond the five shown.
        for (String query : new String[] {"one", "two", "three", "four", "five", "six", "seven"}) {
            recents.add(new RecentSearch(query, RecentSearch.SearchContext.UNIFIED.toString()));
        }
        RecentSearchesAdapter adapter = new RecentSearchesAdapter();
        TestSubscriber<RecentSearch> removals = new TestSubscriber<>();
        adapter.observeRemovals().subscribe(removals);
        adapter.setRecentSearches(recents);
        assertEquals(5, adapter.getItemCount());

        RecentSearchesAdapter.RecentSearchViewHolder holder =
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Binds position 1 ("two") and taps clear. The rows then read one, three, four, five, six,
        // with six moving up to keep five shown.
        adapter.onBindViewHolder(holder, 1);
        holder.clearButton.performClick();
        // A quick second tap on the same row removes nothing and shows no row twice.
        holder.clearButton.performClick();

        assertEquals("two", removals.getOnNextEvents().get(0).getQuery());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) shown.add(adapter.getRecentAt(i).getQuery());
        assertEquals(Arrays.asList("one", "three", "four", "five", "six"), shown);
    }
}
