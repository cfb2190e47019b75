/*
 * Drives the search screen through SearchViewModel: each edit of the query field is pushed into
 * it, and the activity listens for the queries and access results that come back. While the query
 * is empty the recent searches list is shown and loaded again; otherwise it is hidden.
 * Subscriptions are made in onResume into the inherited subscriptions, and each access result is
 * handed to the unit error dialogs.
 */
package com.ixnolor.android.ui.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnolor.android.R;
import com.ixnolor.android.data.access.rules.LessonAccessChecker;
import com.ixnolor.android.data.model.db.RecentSearch;
import com.ixnolor.android.ui.base.BaseActivity;
import com.ixnolor.android.ui.course.tabs.unit_list.UnitErrorDialogs;
import com.ixnolor.android.ui.search.recent.RecentSearchesAdapter;
import com.ixnolor.android.ui.search.tabs.units.UnitResultsFragment;

import java.util.Collections;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import timber.log.Timber;

/**
 * The search screen: every change of the query field is pushed to the shared view model, the
 * unit results fragment searches it, and while the field is empty the recent searches are shown.
 */
public class SearchActivity extends BaseActivity {

    /**
     * Scoped to this activity through ViewModelProviders.of(this), so the same instance outlives
     * configuration changes.
     */
    private SearchViewModel viewModel;

    private RecyclerView recentRecyclerView;

    private RecentSearchesAdapter recentAdapter = new RecentSearchesAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        viewModel = ViewModelProviders.of(this).get(SearchViewModel.class);

        recentRecyclerView = findViewById(R.id.recycler_view_recent);
        recentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        recentRecyclerView.setAdapter(recentAdapter);

        EditText queryEditText = findViewById(R.id.edit_text_search);
        queryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged fires on every edit, so each typed or deleted character becomes
                // a new query.
                viewModel.pushQuery(s.toString());
            }
        });

        // Only on first creation: after recreation the fragment manager restores the results
        // fragment itself, so adding it again would put a second one in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_results, new UnitResultsFragment())
                    .commit();
            // Pushes an empty first query, which onQueryChanged treats as the case that shows
            // recent searches.
            viewModel.pushQuery("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        subscriptions.add(viewModel.observeQuery().subscribe(this::onQueryChanged));
        subscriptions.add(recentAdapter.observeRemovals().subscribe(this::removeRecent,
                e -> Timber.e(e, "Could not remove recent search")));
        subscriptions.add(viewModel.observeAccess().subscribe(this::showAccessError));
    }

    private void onQueryChanged(String query) {
        // An empty query shows the recent list and a non-empty one hides it; for example "" shows
        // it and "ab" hides it.
        recentRecyclerView.setVisibility(query.isEmpty() ? View.VISIBLE : View.GONE);
        if (query.isEmpty()) {
            // The loaded list is moved to the main thread before it reaches the adapter; each
            // empty query adds one more subscription to the set.
            subscriptions.add(viewModel.loadRecentSearches()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showRecents, e -> Timber.e(e, "Could not load recent searches")));
        }
    }

    private void showRecents(List<RecentSearch> recents) {
        recentAdapter.setRecentSearches(recents);
    }

    private void removeRecent(RecentSearch recent) {
        // The removal takes a list of queries, so the one recent search is wrapped in a
        // single-item list; the result is ignored and only failures are logged.
        subscriptions.add(viewModel.removeRecentSearches(Collections.singletonList(recent.getQuery()))
                .subscribe(removed -> { }, e -> Timber.e(e, "Could not remove recent search")));
    }

    // The fragment sets the course before it publishes the access result.
    private void showAccessError(LessonAccessChecker.AccessResult access) {
        // A new dialogs helper is built for each result from this activity and its fragment
        // manager, with the course taken from the view model.
        new UnitErrorDialogs(this, getSupportFragmentManager()).showUnitAccessError(viewModel.getCourse(), access);
    }
}
