/*
 * Turns taps on a RecyclerView's rows into calls to one listener. addTo registers an attach
 * listener: each row that attaches gets a click handler that leads to onClick, and a row that
 * detaches loses it. onClick looks up the row's adapter position and passes it, the view and the
 * list to the listener. Taps are dropped while no listener is set.
 */
package com.ixnolor.android.util.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item clicks of a recycler view: each attached row reports a tap with its adapter position
 * (RecyclerView.NO_POSITION while the row is being removed).
 */
public class RecyclerItemClicks {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener listener;

    private RecyclerItemClicks(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // This replaces any click listener already set on the row view.
                view.setOnClickListener(RecyclerItemClicks.this::onClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
    }

    public static RecyclerItemClicks addTo(RecyclerView recyclerView) {
        return new RecyclerItemClicks(recyclerView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private void onClick(View view) {
        if (listener != null) {
            listener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(view), view);
        }
    }
}
