/*
 * Tests SearchViewModel over courses 1 and 2, which setUp fetches with their units from a local
 * server and stores. One test drives SearchActivity by typing into the search field, then reads
 * the unit results adapter and the unit and user count streams. The other tests call searchUnits
 * directly and check which recent searches end up stored.
 */
package com.ixnolor.android.ui.search;

import android.widget.EditText;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnolor.android.AppComponent;
import com.ixnolor.android.MainApplication;
import com.ixnolor.android.R;
import com.ixnolor.android.data.model.db.RecentSearch;
import com.ixnolor.android.ui.search.tabs.units.UnitResultsAdapter;
import com.ixnolor.lmsserver.LmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.observers.TestSubscriber;

import static com.ixnolor.android.AppTesting.await;
import static com.ixnolor.android.AppTesting.startServer;
import static com.ixnolor.android.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SearchViewModelTest {

    private LmsServer server;
    private AppComponent app;

    @Before
    public void setUp() throws Exception {
        server = startServer(null);
        app = MainApplication.getInstance().getAppComponent();
        // Searches run over the stored courses, which the course screen stores with their units.
        await(app.lmsDataManager().getCourseWithUnits(1, true));
        await(app.lmsDataManager().getCourseWithUnits(2, true));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void queryShowsMatchingUnitsOfStoredCoursesAndCountsThem() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchViewModel viewModel = ViewModelProviders.of(activity).get(SearchViewModel.class);
        // Subscribed before typing, so every emitted count is captured. Units go from 0 to 3, and
        // the user count stays at its single 0.
        TestSubscriber<Integer> unitCounts = new TestSubscriber<>();
        TestSubscriber<Integer> userCounts = new TestSubscriber<>();
        viewModel.unitCountChanges().subscribe(unitCounts);
        viewModel.userCountChanges().subscribe(userCounts);

        // The query matches whatever its case.
        ((EditText) activity.findViewById(R.id.edit_text_search)).setText("St");
        RecyclerView results = activity.findViewById(R.id.recycler_view_unit_results);
        UnitResultsAdapter adapter = (UnitResultsAdapter) results.getAdapter();
        waitFor(() -> adapter.getItemCount() > 0);

        // Two matching units of course 1 and one of course 2, by unit name.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            shown.add(adapter.getResultAt(i).getUnitName() + " / " + adapter.getResultAt(i).getCourseName());
        }
        assertEquals(Arrays.asList("Getting started / Workplace safety", "Greeting customers / Customer service basics",
                "Safety test / Workplace safety"), shown);
        assertEquals(Arrays.asList(0, 3), unitCounts.getOnNextEvents());
        assertEquals(Collections.singletonList(0), userCounts.getOnNextEvents());
    }

    @Test
    public void queryReplacesStoredPrefixesAndShortQueriesAreNotStored() throws Exception {
        SearchViewModel viewModel = new SearchViewModel();
        // After these four queries only kotlin and java remain, newest first. Neither ja nor jav,
        // both prefixes of java, is kept.
        for (String query : new String[] {"ja", "jav", "java", "kotlin"}) {
            await(viewModel.searchUnits(query));
            // Recents are ordered by their time in milliseconds.
            Thread.sleep(5);
        }

        // A new view model reads the same recents, so they live in the store, not in the instance.
        assertEquals(Arrays.asList("kotlin", "java"), queries(await(new SearchViewModel().loadRecentSearches())));
    }

    @Test
    public void removedRecentIsGoneFromStoreAndEmptyRemovalIsDeclined() {
        SearchViewModel viewModel = new SearchViewModel();
        await(viewModel.searchUnits("java"));
        await(viewModel.searchUnits("kotlin"));

        // Removing an empty list emits false. Removing "java" leaves only "kotlin".
        assertFalse(await(viewModel.removeRecentSearches(Collections.emptyList())));
        await(viewModel.removeRecentSearches(Collections.singletonList("java")));
        assertEquals(Collections.singletonList("kotlin"), queries(await(viewModel.loadRecentSearches())));
    }

    private static List<String> queries(List<RecentSearch> recents) {
        List<String> queries = new ArrayList<>();
        for (RecentSearch recent : recents) queries.add(recent.getQuery());
        return queries;
    }
}
