/*
 * Shows the unit search results for the search screen. In onStart it subscribes to the query
 * stream of the activity-scoped SearchViewModel and passes each query through switchMap to
 * searchUnits. Each emitted list is rendered, switches the informational view between no-results,
 * network-error and general-error states, and reports its size back to the view model; onStop
 * drops the subscription. Tapping a unit runs a sequential access check first, which either opens
 * the unit or hands the course and the access result to the view model.
 */
package com.ixnolor.android.ui.search.tabs.units;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixnolor.android.R;
import com.ixnolor.android.data.access.rules.LessonAccessChecker;
import com.ixnolor.android.data.access.rules.SequentialAccessChecker;
import com.ixnolor.android.data.model.presentation.search.UnitSearchResult;
import com.ixnolor.android.ui.base.BaseFragment;
import com.ixnolor.android.ui.search.SearchViewModel;
import com.ixnolor.android.ui.unit.UnitActivity;
import com.ixnolor.android.util.network.NetworkErrors;
import com.ixnolor.android.util.view.InformationalView;
import com.ixnolor.android.util.view.RecyclerItemClicks;

import timber.log.Timber;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class UnitResultsFragment extends BaseFragment {

    // region Views

    /** Results shown in this section. */
    @BindView(R.id.recycler_view_unit_results)
    RecyclerView resultsRecyclerView;

    /** Informational view. */
    @BindView(R.id.informational_view_results_unit)
    InformationalView informationalView;

    // endregion

    // region Object

    /** Shared view model. */
    private SearchViewModel searchViewModel;

    /** Search subscription. */
    private Subscription searchSubscription;

    /** Adapter to bind unit results to the recycler view. */
    private UnitResultsAdapter resultsAdapter;

    // endregion

    // region Fragment

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate the layout
        View view = inflater.inflate(R.layout.fragment_results_unit, container, false);

        // bind the views
        unbinder = ButterKnife.bind(this, view);

        // done here
        return view;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The view model is taken from the activity's scope rather than the fragment's, so the
        // query, result counts and access state are the same instance that anything else in this
        // activity obtains this way.
        super.onViewCreated(view, savedInstanceState);

        // get the shared view model
        searchViewModel = ViewModelProviders.of(requireActivity()).get(SearchViewModel.class);

        // set up
        setUp();

    }

    // endregion

    // region UI Setup

    /**
     * Setup initial state.
     */
    private void setUp() {

        // setup recycler view
        setupRecyclerView();

    }

    /**
     * If the views are not bound or the fragment has no context, nothing is set up and
     * resultsAdapter stays null; clearIfQueryEmpty and showResults check for that.
     */
    private void setupRecyclerView() {

        // recycler view valid?
        if (resultsRecyclerView == null || getContext() == null) {
            return;
        }

        // populate the view
        resultsAdapter = new UnitResultsAdapter();
        resultsRecyclerView.setHasFixedSize(true);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsRecyclerView.setAdapter(resultsAdapter);

        // setup items click logic
        setupItemClicks();

        // setup scroll listener to collapse the keyboard on scroll
        setupScrollListener();

    }

    private void setupItemClicks() {

        // valid recycler view?
        if (resultsRecyclerView == null) {
            return;
        }

        // bind to clicks
        RecyclerItemClicks.addTo(resultsRecyclerView)
                          .setOnItemClickListener((recyclerView, position, v) ->
                                  onUnitClicked(recyclerView, position, v));

    }

    /**
     * The clicked position is read from the adapter attached to the recycler view. Results missing
     * a course name or unit name are ignored, so no access check or navigation happens for them.
     */
    private void onUnitClicked(RecyclerView recyclerView, int position, View v) {

        // any adapter?
        if (recyclerView.getAdapter() == null) {
            return;
        }

        // get unit result
        UnitSearchResult unitResult = ((UnitResultsAdapter)recyclerView.getAdapter())
                .getResultAt(position);

        // valid item selected?
        if (unitResult == null || unitResult.getCourseName() == null || unitResult.getUnitName() == null) {
            return;
        }
        Timber.v("Opening unit from search { " + unitResult.getUnitId() + " - " + unitResult.getUnitName() + " }");

        // before showing the unit, we need to check its access
        SequentialAccessChecker accessChecker = new SequentialAccessChecker(searchViewModel.getDataStore(),
                                                                            unitResult.getCourse(),
                                                                            unitResult.getUnit());
        // The check finishes asynchronously. Its result decides navigation in handleUnitAccess,
        // and a failure is only logged, so the tap then has no visible effect.
        subscriptions.add(accessChecker.checkAccessSequentially(unitResult.getCourse()).subscribe(accessResult ->
                handleUnitAccess(unitResult, accessResult), UnitResultsFragment::logUnitLoadError));

    }

    private void handleUnitAccess(UnitSearchResult unitResult, LessonAccessChecker.AccessResult accessResult) {

        // general validity check
        if (accessResult == LessonAccessChecker.AccessResult.CAN_VIEW) {
            // open the unit
            startActivity(UnitActivity.newIntent(getContext(),
                    unitResult.getCourseId(),
                    unitResult.getUnitId(),
                    unitResult.getUnitName()));
        } else {
            // report access error
            searchViewModel.setCourse(unitResult.getCourse());
            // The course is stored before the access result is published. Subscribers to
            // observeAccess are notified during this call, so getCourse already returns this
            // unit's course when they react.
            searchViewModel.setAccess(accessResult);
        }

    }

    private static void logUnitLoadError(Throwable e) {
        Timber.e(e, "There was an error loading the unit.");
    }

    private void setupScrollListener() {

        // valid recycler view?
        if (resultsRecyclerView == null) {
            return;
        }

        // manage scroll state
        resultsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                // A positive dy means the list moved toward later items. The keyboard is hidden on
                // every such scroll event, not just the first one.
                super.onScrolled(recyclerView, dx, dy);

                // scrolling down?
                if (dy > 0) {
                    // hide keyboard
                    hideKeyboard();
                }

            }

        });

    }

    @Override
    public void onStart() {

        // The query subject is a BehaviorSubject, so subscribing here replays the latest query.
        // Coming back from onStop therefore reruns the last search without new input.
        super.onStart();

        // subscribe to query changes
        subscribeResults();

    }

    // endregion

    // region Query logic

    private void subscribeResults() {

        // cancel the previous search
        cancelSearch();

        // start a new search
        searchSubscription = searchViewModel.observeQuery()
                .doOnNext(this::clearIfQueryEmpty)
                .switchMap(this::fetchUnitResults)
                .subscribe(new Observer<List<UnitSearchResult>>() {

                    @Override
                    public void onError(Throwable e) {
                        // Failed searches are turned into null values by onErrorReturn, so errors
                        // reach here mainly from the query stream itself. After onError this
                        // subscription ends, and no further queries are handled until the next
                        // onStart.
                        Timber.e(e, "Could not get unit results");
                    }

                    @Override
                    public void onNext(List<UnitSearchResult> searchResults) {
                        // searchResults is null for an empty query or a recovered error.
                        // showResults skips null, so the current list stays on screen.
                        showResults(searchResults);
                    }

                    @Override
                    public void onCompleted() { }

                });

    }

    /**
     * switchMap unsubscribes from the previous search when a new query arrives. If "ja" is still
     * running when "jav" is pushed, the "ja" results are never shown. Every non-empty query also
     * goes through searchUnits, which stores queries of three or more characters as recent
     * searches.
     */
    private Observable fetchUnitResults(String query) {

        // don't do anything for empty queries
        if (query.isEmpty()) {
            return Observable.just(null);
        }

        // fetch the search results
        return searchViewModel.searchUnits(query)
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(this::recoverFromError);

    }

    /**
     * Returning null instead of rethrowing keeps the outer query subscription alive, so later
     * queries are still searched after one fails.
     */
    private List recoverFromError(Throwable throwable) {

        // show error state
        showErrorState(throwable);

        // continue the subscription
        return null;

    }

    /**
     * This runs before switchMap, so old results disappear as soon as the field is emptied.
     * TextUtils.isEmpty treats a null query as empty too.
     */
    private void clearIfQueryEmpty(String query) {

        // is the query empty?
        if (resultsAdapter != null && TextUtils.isEmpty(query)) {
            // clear previous results
            resultsAdapter.clearResults();
        }

    }

    private void showResults(List<UnitSearchResult> unitResults) {

        // valid results?
        if (resultsAdapter == null || searchViewModel == null || unitResults == null) {
            return;
        }

        // any results?
        if (!unitResults.isEmpty()) {
            hideInfo();
        } else {
            showNoResults();
        }

        // display the results
        resultsAdapter.setResults(unitResults);
        // The count is reported even when it is zero, so any observer of unitCountChanges sees the
        // empty state as well.
        searchViewModel.setUnitResultCount(unitResults.size());

    }

    private void showErrorState(Throwable throwable) {

        // already showing results?
        if (resultsAdapter != null && resultsAdapter.getItemCount() > 0) {
            // An error never replaces results already on screen; an error state is shown only when
            // the list is empty.
            return;
        }

        // determine the correct message
        if (NetworkErrors.isNetworkError(throwable)) {
            // Connectivity failures get their own message and everything else falls back to the
            // general one; both use the same general icon.
            showNetworkError();
        } else {
            showGeneralError();
        }

    }

    private void showNoResults() {

        // update informational view
        if (informationalView != null) {
            informationalView.setText(R.string.info_no_results);
            informationalView.setImage(R.drawable.ic_info_no_results);
            informationalView.setVisibility(View.VISIBLE);
        }

    }

    private void showNetworkError() {

        // update informational view
        if (informationalView != null) {
            informationalView.setText(R.string.error_no_network);
            informationalView.setImage(R.drawable.ic_info_general);
            informationalView.setVisibility(View.VISIBLE);
        }

    }

    private void showGeneralError() {

        // update informational view
        if (informationalView != null) {
            informationalView.setText(R.string.info_general);
            informationalView.setImage(R.drawable.ic_info_general);
            informationalView.setVisibility(View.VISIBLE);
        }

    }

    private void hideInfo() {

        // update informational view
        if (informationalView != null) {
            informationalView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStop() {

        // cancel all callbacks
        cancelSearch();

        // done here
        super.onStop();

    }

    /**
     * subscribeResults calls this first, so a repeated onStart does not leave two query
     * subscriptions running at once.
     */
    private void cancelSearch() {

        // cancel the previous search
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }

    }

    // endregion

}
