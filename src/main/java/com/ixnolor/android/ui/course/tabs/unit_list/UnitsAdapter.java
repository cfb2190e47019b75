package com.ixnolor.android.ui.course.tabs.unit_list;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixnolor.android.R;
import com.ixnolor.android.data.download.ActiveDownload;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.UnitDownloadStatus;
import com.ixnolor.android.ui.course.CourseActivity;
import com.ixnolor.android.util.CookieUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Subscription;

/**
 * Custom {@link RecyclerView.Adapter} for binding/displaying retrieved units for a course
 * in the Units tab.
 */
public class UnitsAdapter extends RecyclerView.Adapter {

    private Context context;

    private List<CourseUnit> units = new ArrayList<>();
    private List<ActiveDownload> activeDownloads = new ArrayList<>();

    /**
     * Keyed by unit id, so a status cached for one list never shows on another unit's row.
     */
    private Map<Integer, UnitDownloadStatus> progressByUnitId = new HashMap<>();


    // Last viewed unit, used to show the last viewed indicator.
    private CourseUnit lastViewedUnit;

    // Subscriptions to the progress of active downloads.
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    private LinearLayoutManager layoutManager;

    /**
     * Custom {@link RecyclerView.ViewHolder} for units list. Used to draw correctly distinct unit
     * types.
     */
    class UnitViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.unit_section_divider) View unitSectionDivider;
        @BindView(R.id.unit_title) TextView unitTitle;
        @BindView(R.id.unit_type_icon) ImageView unitTypeIcon;
        @BindView(R.id.unit_loading) ImageView unitLoading;
        @BindView(R.id.last_viewed_indicator) View lastViewedIndicator;
        @BindView(R.id.unit_progress_bar) ProgressBar progressBar;

        UnitViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // showLoadingIndicator casts this drawable to AnimationDrawable, so spinner_animation
            // must inflate to one or a ClassCastException follows.
            unitLoading.setImageDrawable(ContextCompat.getDrawable(
                    UnitsAdapter.this.context, R.drawable.spinner_animation));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Tell Android how to manufacture view holders.
        return createUnitViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Tell Android how to bind a view holder that it's recycling.
        bindUnit((UnitViewHolder)holder, position);
    }

    @Inject
    public UnitsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Progress subscriptions from the previous list are dropped before the positions they captured
     * can refer to new rows. activeDownloads is refilled with one null per unit so it stays
     * index-aligned with units; a non-null slot marks a download already subscribed.
     */
    public void setUnits(List<CourseUnit> units) {
        this.units = units;
        resetSubscriptions();
        activeDownloads = new ArrayList<>();
        for (int i = 0; i < units.size(); i++) {
            activeDownloads.add(null);
        }
    }

    public void setLastViewedUnit(CourseUnit lastViewedUnit) {
        // null keeps the previous last-viewed unit rather than clearing it.
        if (lastViewedUnit == null) {
            return;
        }
        this.lastViewedUnit = lastViewedUnit;

        int positionLastViewed = indexOfUnit(lastViewedUnit.getId());
        if (positionLastViewed != -1) {
            // Let the adapter redraw the row of the last viewed unit.
            notifyItemChanged(positionLastViewed);
        }
    }

    private void resetSubscriptions() {
        this.clearSubscriptions();
        // Later downloads register in this new container, not the cleared one.
        subscriptions = new rx.subscriptions.CompositeSubscription();
    }

    void clearSubscriptions() {
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
    }

    void onUnitProgressUpdated(UnitDownloadStatus updatedUnitProgress) {
        // Update progress pending, completed or failed.
        int position = indexOfUnit(updatedUnitProgress.getUnitId());
        if (position != -1) {
            // Store in cache for displaying purposes.
            progressByUnitId.put(updatedUnitProgress.getUnitId(), updatedUnitProgress);

            // Only downloaded, completed or status-10 updates trigger the call below. Other
            // statuses are cached and appear the next time the row is bound.
            if (updatedUnitProgress.isDownloaded() || updatedUnitProgress.isComplete() ||
                    updatedUnitProgress.getStatus() == 10) {
                notifyItemChanged(position);
            }
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan per call; returns the first matching unit's index, or -1 when no unit has that
     * id.
     */
    private int indexOfUnit(int unitId) {
        for (CourseUnit unit : units) {
            if (unit.getId() == unitId) {
                return units.indexOf(unit);
            }
        }
        return -1;
    }

    void onDownloadUpdated(ActiveDownload progressUpdate) {
        int position = indexOfUnit(progressUpdate.getUnitId());
        if (position != -1) {
            if (activeDownloads == null) {
                return;
            }
            // A slot is claimed only for downloadable units. It is set before the null-stream
            // check, so a unit whose stream is null still blocks later updates until setUnits.
            if (activeDownloads.get(position) != null) {
                // Already handled it. Do not create duplicate subscriptions.
                return;
            }
            CourseUnit unit = getUnit(position);
            if (unit != null && unit.isDownloadable()) {
                activeDownloads.set(position, progressUpdate);
                rx.observables.ConnectableObservable<ActiveDownload.ActiveDownloadProgress> progressObservable = progressUpdate.getProgressObservable();
                if (progressObservable == null) {
                    return;
                }

                // position is captured now. setUnits clears these subscriptions, so a replaced
                // list never sees stale positions.
                Subscription progressSubscription = progressObservable
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .filter(UnitsAdapter::isNotCancelled)
                        .subscribe(progress -> {
                            onDownloadProgress(position, progress);
                        }, UnitsAdapter::logDownloadError);

                subscriptions.add(progressSubscription);
            }
        }
    }

    private static Boolean isNotCancelled(ActiveDownload.ActiveDownloadProgress p) {
        return p.getState() != ActiveDownload.PROGRESS_CANCELLED;
    }

    /**
     * The progress value is not needed; bindUnit reads the current percent from the stored
     * ActiveDownload.
     */
    private void onDownloadProgress(int position, ActiveDownload.ActiveDownloadProgress progress) {
        notifyItemChanged(position);
    }

    private static void logDownloadError(Throwable throwable) {
        timber.log.Timber.e(throwable, "Error retrieving ActiveDownload progress.");
    }

    public UnitViewHolder createUnitViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Split items to units and dividers.
        int layoutId = viewType == 0 ? R.layout.item_unit_divider : R.layout.item_unit;

        // Inflate the view for the unit
        View unitView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        // Return a new holder instance
        return new UnitViewHolder(unitView);
    }

    /**
     * Called each time the RecyclerView.ViewHolder attempts to bind the view it is holding to a new item.
     * The {@link UnitViewHolder} is retrieved and the desired unit's data is set to the views
     * in this instance.
     * @param holder {@link UnitViewHolder} retrieved from the RecyclerView as it attempts to
     * update/recycle views as the user scrolls.
     * @param position of the new unit's data that has to be bound to the current view holder.
     */
    public void bindUnit(UnitViewHolder holder, int position) {
        // Get data model based on position.
        final CourseUnit unit = units.get(position);

        // Dividers reuse unitTitle as their label and stop here.
        holder.unitTitle.setText(unit.getTitle());

        if (unit.isDivider()) {
            // Is divider. Do not draw anything else on the unit layout.
            return;
        }

        updateDivider(holder);

        updateLastViewedIndicator(unit, holder);

        // Download progress indicator.
        UnitDownloadStatus progress = getProgress(unit);
        ActiveDownload activeDownload = getActiveDownload(position);
        // Downloaded or completed units skip progress and spinner and go straight to their
        // finished look.
        boolean isFinished = progress != null && (progress.isDownloaded() || progress.isComplete());
        boolean showingProgress = !isFinished &&
                updateProgress(holder, unit, progress, activeDownload);

        // A cached pending status asks for the spinner even on finished units, but applyStatus
        // ignores it when isFinished is true.
        boolean shouldShowLoading = (!isFinished && unit.isDownloadPending())
                || (progress != null && progress.isPending());
        applyStatusOnUiThread(holder, unit, shouldShowLoading, isFinished, showingProgress);
    }

    @Nullable
    private UnitDownloadStatus getProgress(CourseUnit unit) {
        if (progressByUnitId == null) {
            return null;
        }
        int position = units.indexOf(unit);
        if (position == -1) {
            return null;
        }
        return progressByUnitId.get(unit.getId());
    }

    @Nullable
    private ActiveDownload getActiveDownload(int position) {
        // Returns null instead of throwing for positions past the end of activeDownloads.
        if (activeDownloads.size() <= position) {
            return null;
        }
        return activeDownloads.get(position);
    }

    // Show divider as visible in tablets and hidden in phones. Ask for it every time, because this view is recycled!
    private void updateDivider(UnitViewHolder holder) {
        View view = holder.itemView.findViewById(R.id.unit_divider);
        if (view == null) {
            return;
        }
        if (context.getResources().getBoolean(R.bool.tablet)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void updateLastViewedIndicator(CourseUnit unit, UnitViewHolder holder) {
        // If the last viewed unit id is the same as this unit's id then show the last viewed indicator.
        if (unit == null || lastViewedUnit == null || CookieUtils.isLoggedOut()) {
            return;
        }

        if (unit.getId() == lastViewedUnit.getId()) {
            holder.lastViewedIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.lastViewedIndicator.setVisibility(View.GONE);
        }
    }

    private void applyStatusOnUiThread(UnitViewHolder holder, CourseUnit unit, boolean shouldShowLoading, boolean isFinished, boolean showingProgress) {
        ((CourseActivity)context).runOnUiThread(() -> applyStatus(isFinished, holder, shouldShowLoading, showingProgress, unit));
    }

    private void applyStatus(boolean isFinished, UnitViewHolder holder, boolean shouldShowLoading, boolean showingProgress, CourseUnit unit) {
        if (!isFinished) {
            // Holders are recycled, so icon, color, spinner and progress from an earlier row are
            // reset before the new state is applied.
            resetStatusViews(holder);
            if (shouldShowLoading && !showingProgress) {
                showLoadingIndicator(holder);
            } else if (showingProgress) {
                // Not downloaded, and showing progress.
                showProgress(holder);
            }
        } else {
            showDownloadedState(holder, unit);
        }
    }

    private void resetStatusViews(UnitViewHolder holder) {
        holder.unitTypeIcon.setImageResource(R.drawable.ic_unit_default_background);
        holder.unitTitle.setTextColor(ResourcesCompat.getColor(
                context.getResources(), R.color.unit_title_status_default, null));
        holder.unitLoading.setVisibility(View.INVISIBLE);
        holder.progressBar.setVisibility(View.INVISIBLE);
        holder.unitTypeIcon.setVisibility(View.VISIBLE);
    }

    private void showLoadingIndicator(UnitViewHolder holder) {
        ((AnimationDrawable) holder.unitLoading.getDrawable()).start();
        holder.progressBar.setVisibility(View.INVISIBLE);
        holder.unitLoading.setVisibility(View.VISIBLE);
    }

    private void showDownloadedState(UnitViewHolder holder, CourseUnit unit) {
        applyUnitStatus(holder, unit);
        holder.unitLoading.setVisibility(View.INVISIBLE);
        holder.progressBar.setVisibility(View.INVISIBLE);
        holder.unitTypeIcon.setVisibility(View.VISIBLE);
    }

    private void applyUnitStatus(UnitViewHolder holder, CourseUnit unit) {
        String unitStatus = unit.getStatus();
        int unitType = unit.getType();

        if (unitStatus == null) {
            return;
        }

        int titleTextColor;
        int statusIconResourceId;

        if (unitStatus.equals("completed")) {
            titleTextColor = R.color.unit_title_status_completed;
        } else {
            titleTextColor = R.color.unit_title_status_downloaded;
        }

        // Posted, so the cancel runs after the current bind has finished.
        clearAnimationLater(holder.unitLoading);

        statusIconResourceId = getUnitIconRes(unitType, unitStatus);

        holder.unitTypeIcon.setImageResource(statusIconResourceId);
        holder.unitTitle.setTextColor(context.getResources().getColor(titleTextColor));
    }

    private int getUnitIconRes(int unitType, String unitStatus) {
        int statusIconResourceId;

        // Completed units get the ribbon whatever their type. Types not listed fall back to the
        // default background.
        if (unitStatus.equals("completed")) {
            statusIconResourceId = R.drawable.ic_ribbon_completed;
        } else {
            switch (unitType) {
                case 0:
                case 1:
                case 8:
                case 9:
                case 12:
                case 14:
                case 15:
                case 16:
                case 18:
                case 19:
                case 20:
                    statusIconResourceId = R.drawable.ic_content;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 10:
                case 11:
                    statusIconResourceId = R.drawable.ic_multimedia;
                    break;
                case 6:
                case 7:
                case 17:
                    statusIconResourceId = R.drawable.ic_test_survey;
                    break;
                case 13:
                    statusIconResourceId = R.drawable.ic_scorm;
                    break;
                default:
                    statusIconResourceId = R.drawable.ic_unit_default_background;
                    break;
            }
        }
        return statusIconResourceId;
    }

    private void showProgress(UnitViewHolder holder) {
        clearAnimationLater(holder.unitLoading);
        holder.unitLoading.setVisibility(View.INVISIBLE);
        holder.unitTypeIcon.setVisibility(View.INVISIBLE);
        holder.progressBar.setVisibility(View.VISIBLE);
    }

    private void clearAnimationLater(View view) {
        if (view != null) {
            view.post(() -> cancelAnimation(view));
        }
    }

    private static void cancelAnimation(View view) {
        view.clearAnimation();
        if (view.getAnimation() != null) {
            view.getAnimation().cancel();
        }
    }

    private boolean updateProgress(UnitViewHolder holder, CourseUnit unit, UnitDownloadStatus unitProgress, ActiveDownload activeDownload) {
        int progress = unitProgress != null ? unitProgress.getProgress() : 0;
        // With no active download, cached progress shows only when strictly between 0 and 100. For
        // example, 45 shows the bar; 0 or 100 hides it.
        boolean showProgress = activeDownload != null || (progress > 0 && progress < 100);
        if (!showProgress) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            return false;
        }

        // An active download's percent takes precedence over the cached value. Only 1–99 is drawn,
        // so 100 returns false and the row keeps its icon.
        int displayProgress = activeDownload != null ? activeDownload.getCurrentProgress().getPercent() : progress;
        if (displayProgress < 1 || displayProgress > 99) {
            // Progress should be displayed after it starts and until it ends.
            holder.progressBar.setVisibility(View.INVISIBLE);
            return false;
        }
        holder.unitTypeIcon.setVisibility(View.INVISIBLE);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressBar.setProgress(displayProgress);

        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // Return the value as an int, as there are 2 distinct types in our list (units and dividers).
        return !getUnit(position).isDivider() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        try {
            return units.size();
        } catch (IllegalStateException e) {
        }
        return 0;
    }

    /**
     * Notifies that the row of the given unit has changed and scrolls the list to it.
     * @param unit whose row is redrawn.
     */
    public void scrollToUnit(CourseUnit unit) {
        int unitPosition = -1;
        for (int i = 0; i < units.size(); i++) {
            CourseUnit currentUnit = units.get(i);
            if (unit.getId() == currentUnit.getId()) {
                unitPosition = i;
                break;
            }
        }

        if (unitPosition > -1) {
            notifyItemChanged(unitPosition);
            layoutManager.scrollToPosition(unitPosition);
        }
    }

    /**
     * Positions past the end give null. Negative positions are not guarded and make List.get
     * throw.
     */
    public CourseUnit getUnit(int position) {
        if (units.size() <= position) {
            return null;
        }
        return units.get(position);
    }

    @Nullable
    CourseUnit findUnitById(int unitId) {
        // A null or empty list gives null without scanning.
        if (units == null || units.size() == 0) {
            return null;
        }

        for (CourseUnit unit : units) {
            if (unit.getId() == unitId) {
                return unit;
            }
        }

        return null;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }
}
