/*
 * Turns a list of unit search results into two-line rows built from the platform's
 * simple_list_item_2 layout, with the unit name on top and the course name below. setResults swaps
 * in a whole new list and clearResults swaps in an empty one, and each redraws every row.
 * getResultAt lets a click handler map a row position back to its result.
 */
package com.ixnolor.android.ui.search.tabs.units;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnolor.android.data.model.presentation.search.UnitSearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Unit results of a search: each row shows the unit's name over its course's name.
 */
public class UnitResultsAdapter extends RecyclerView.Adapter<UnitResultsAdapter.UnitResultViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 before any results arrive. The list is only ever replaced
     * whole, never edited in place.
     */
    private List<UnitSearchResult> results = new ArrayList<>();

    @NonNull
    @Override
    public UnitResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        return new UnitResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UnitResultViewHolder holder, int position) {
        UnitSearchResult result = results.get(position);
        holder.unitNameTextView.setText(result.getUnitName());
        holder.courseNameTextView.setText(result.getCourseName());
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public void setResults(List<UnitSearchResult> _results) {
        // The caller's list is held as given and must not be null, since getItemCount calls size
        // on it.
        results = _results;
        // The old and new lists are not compared, so every row is rebound.
        notifyDataSetChanged();
    }

    public void clearResults() {
        // A fresh list rather than clear(), so a list the caller passed to setResults is not
        // emptied behind its back.
        results = new ArrayList<>();
        notifyDataSetChanged();
    }

    // Null for a position outside the list, such as RecyclerView.NO_POSITION.
    public UnitSearchResult getResultAt(int position) {
        return position >= 0 && position < results.size() ? results.get(position) : null;
    }

    static class UnitResultViewHolder extends RecyclerView.ViewHolder {

        final TextView unitNameTextView;
        final TextView courseNameTextView;

        UnitResultViewHolder(View view) {
            super(view);
            // text1 and text2 are the two TextViews that simple_list_item_2 provides.
            unitNameTextView = view.findViewById(android.R.id.text1);
            courseNameTextView = view.findViewById(android.R.id.text2);
        }
    }
}
