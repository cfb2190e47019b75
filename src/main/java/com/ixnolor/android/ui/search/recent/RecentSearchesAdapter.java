package com.ixnolor.android.ui.search.recent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixnolor.android.R;
import com.ixnolor.android.data.model.db.RecentSearch;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Shows at most the first five recent searches. Removing a shown one pulls in the next from the
 * full list, and each removal is published through observeRemovals.
 */
public class RecentSearchesAdapter extends RecyclerView.Adapter<RecentSearchesAdapter.RecentSearchViewHolder> {

    // region Object

    /** Internal list of recent searches. */
    private List<RecentSearch> allRecents = new ArrayList<>();

    /** Recent searches that are currently shown. */
    private List<RecentSearch> visibleRecents = new ArrayList<>();

    /** Subject for item removals. */
    private PublishSubject<RecentSearch> removalSubject = PublishSubject.create();

    // endregion

    // region Adapter overrides

    @NonNull
    @Override
    public RecentSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // inflate the view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_recent, parent, false);

        // create the view holder for the view
        return new RecentSearchViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull RecentSearchViewHolder holder, int position) {

        // get the result to bind
        RecentSearch recent = getRecentAt(position);

        // bind recent
        bindRecent(holder, recent);

    }

    // endregion

    // region Recents

    /**
     * Set recent searches on the adapter.
     *
     * @param _recents List of recent searches.
     */
    public void setRecentSearches(List<RecentSearch> _recents) {

        // valid list?
        if (_recents == null || _recents.size() <= 0 || allRecents == null || visibleRecents == null) {
            // Null or empty input is ignored, so an empty list never clears what is already shown.
            return;
        }

        // keep the whole list
        allRecents = _recents;

        // show at most 5 recents
        visibleRecents.clear();
        // For example, 8 recents show 5 and 3 recents show 3.
        int limit = _recents.size() < 5 ? _recents.size() : 5;
        // allRecents is the caller's list itself, not a copy, so the removals below also change
        // that list.
        visibleRecents.addAll(allRecents.subList(0, limit));

        // notify the data set change
        notifyDataSetChanged();

    }

    // endregion

    // region Binding

    private void bindRecent(@NonNull RecentSearchViewHolder holder, RecentSearch _recent) {

        // recent invalid?
        if (_recent == null || _recent.getQuery() == null) {
            return;
        }

        // bind the recent query
        holder.queryTextView.setText(_recent.getQuery());

        // bind the remove button
        holder.clearButton.setOnClickListener(v -> onClearClicked(_recent, v));

    }

    /**
     * Removal has to come first, because showNextRecent relies on both lists having already
     * shrunk.
     */
    private void onClearClicked(RecentSearch recent, View view) {

        // remove the recent
        removeRecent(recent);

        // show the next item (if any)
        showNextRecent();

    }

    private void removeRecent(RecentSearch recent) {

        // Any failure is logged rather than thrown to the click handler, so the removal subject
        // stays open for later removals.
        try {

            // remove the recent from the lists
            removeVisible(recent);

            // publish the removal
            removalSubject.onNext(recent);

        } catch (Exception e)  {
            Timber.e(e, "Could not remove recent search");
        }

    }

    private void removeVisible(RecentSearch recent) {

        // remove the recent
        try {

            // any lists?
            if (visibleRecents == null || visibleRecents.isEmpty() ||
                    allRecents == null || allRecents.isEmpty()) {
                throw new RuntimeException("Could not remove recent search");
            }

            // check existence in both lists
            int visibleIndex = visibleRecents.indexOf(recent);
            int allIndex = allRecents.indexOf(recent);

            // still exists?
            if (visibleIndex >= 0 && allIndex >= 0) {
                // visibleIndex is taken before removing, since notifyItemRemoved needs the old
                // position. A recent missing from either list is skipped without an error.
                boolean removed = visibleRecents.remove(recent) && allRecents.remove(recent);
                if (!removed) {
                    throw new RuntimeException("Could not remove recent search");
                }

                // notify of the removal
                notifyItemRemoved(visibleIndex);

            }

        } catch (Exception e) {
            // Every failure, including missing lists, surfaces as the same RuntimeException for
            // removeRecent.
            throw new RuntimeException("Could not remove recent search");
        }

    }

    /**
     * Index 4 is the first hidden entry only while the shown items are the leading entries of
     * allRecents. With 7 stored, removing one leaves 6 with 4 shown, and get(4) is the next one.
     * Failures here are only logged.
     */
    private void showNextRecent() {

        // valid state?
        try {

            // any recents?
            if (allRecents == null || allRecents.isEmpty() ||
                    visibleRecents == null) {
                return;
            }

            // a free slot and more to show?
            if (allRecents.size() != visibleRecents.size() && visibleRecents.size() < 5) {
                // get the next item
                RecentSearch nextRecent = allRecents.get(4);
                // valid?
                if (nextRecent != null) {
                    // show the new item
                    visibleRecents.add(nextRecent);
                    // notify of the item insertion
                    notifyItemInserted(visibleRecents.size() - 1);
                }
            }

        } catch (Exception e) {
            // log this error and don't do anything
            Timber.e(e, "Could not add recent search from cache");
        }

    }

    // endregion

    // region Item access

    /** Get the item count from the internal data array. */
    @Override
    public int getItemCount() {
        return visibleRecents == null ? 0 : visibleRecents.size();
    }

    /**
     * Get the recent at the given index.
     *
     * @param index Index of the recent.
     * @return Recent of the given index.
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public RecentSearch getRecentAt(int index) {

        // valid index?
        if (index < 0 || visibleRecents == null || index >= visibleRecents.size()) {
            // Out-of-range positions give null, which bindRecent skips.
            return null;
        }

        return visibleRecents.get(index);

    }

    // endregion

    // region Removal observable

    public Observable<RecentSearch> observeRemovals() { return removalSubject.asObservable(); }

    // endregion

    // region Types

    static class RecentSearchViewHolder extends RecyclerView.ViewHolder {

        /** Query title. */
        @BindView(R.id.text_view_recent_query)
        TextView queryTextView;

        /** Remove button. */
        @BindView(R.id.image_button_clear)
        ImageButton clearButton;

        RecentSearchViewHolder(View view) {

            // base view
            super(view);

            // bind the views
            ButterKnife.bind(this, view);

        }

    }

    // endregion

}
