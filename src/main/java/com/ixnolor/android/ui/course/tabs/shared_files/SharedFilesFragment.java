/*
 * Shows the shared files of one course in a list, with loading, network-error and empty states,
 * and starts file downloads. The course id comes from the arguments bundle and is stored in the
 * view model in onViewCreated, before onResume reads it back. onResume merges three refresh
 * sources into one trigger. It feeds the trigger to the view model and routes the file, error and
 * loading streams it gets back to the views. Download requests from the adapter go through a
 * storage-permission check before the adapter starts the download. A download-complete receiver
 * lives from view creation until onDestroy.
 */
package com.ixnolor.android.ui.course.tabs.shared_files;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixnolor.android.R;
import com.ixnolor.android.data.model.entity.search.SearchResponse.SearchResponseItem;
import com.ixnolor.android.ui.base.BaseFragment;
import com.ixnolor.android.util.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class SharedFilesFragment extends BaseFragment {

    /**
     * ButterKnife fills these fields in bindViews, so they are null until onCreateView has run.
     */
    @BindView(R.id.shared_files_recycler_view) RecyclerView sharedFilesRecyclerView;
    @BindView(R.id.no_shared_files_group) Group noSharedFilesGroup;
    @BindView(R.id.loading_bar) ProgressBar loadingBar;
    @BindView(R.id.swipe_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.network_error_group) Group noNetworkGroup;
    @BindView(R.id.network_error_image) ImageView noNetworkImageView;
    @BindView(R.id.network_error_button_retry) Button tryAgainButton;

    /**
     * Created in setupRecyclerView. The adapter also emits the download requests and holds the
     * download id that the receiver checks.
     */
    private SharedFilesAdapter adapter;
    /**
     * Registered and unregistered through the activity, not the fragment, so both calls go through
     * getActivity().
     */
    private BroadcastReceiver downloadReceiver;

    SharedFilesViewModel viewModel;

    /**
     * The course id travels in the arguments bundle so it survives fragment re-creation; readCourseId
     * reads it back under the same "course_id" key.
     */
    public static SharedFilesFragment newInstance(int courseId) {
        SharedFilesFragment fragment = new SharedFilesFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("course_id", courseId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_files, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        // Keeps the Unbinder that ButterKnife returns in the inherited unbinder field.
        unbinder = ButterKnife.bind(this, view);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ViewModelProviders.of(this) returns the same instance across configuration changes, so
        // the course id set below outlives a rotation.
        viewModel = ViewModelProviders.of(this).get(SharedFilesViewModel.class);

        // Runs after binding, so the views the steps below touch already exist.
        initialize();
    }

    private void initialize() {
        // Runs first because the receiver and the later subscriptions both use the adapter.
        setupRecyclerView();
        createDownloadReceiver();
        readCourseId();
    }

    private void setupRecyclerView() {
        adapter = new SharedFilesAdapter(new ArrayList<>());

        sharedFilesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        sharedFilesRecyclerView.setAdapter(adapter);
    }

    private void readCourseId() {
        if (getArguments() != null) {
            // Bundle.getInt gives 0 when the key is absent.
            int courseId = getArguments().getInt("course_id");
            viewModel.setCourseId(courseId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adjustNetworkImage();

        // By now onViewCreated has stored the course id. Each resume adds a fresh set of
        // subscriptions to the shared subscriptions container.
        subscribeToState(viewModel.getCourseId());
    }

    /**
     * Shrinks the network error image when the device is a phone in landscape orientation.
     */
    private void adjustNetworkImage() {
        boolean isLandscape = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (isLandscape && !isTablet) {
            // Guards against the bound view being null.
            if (noNetworkImageView != null) {
                ViewGroup.LayoutParams layoutParams = noNetworkImageView.getLayoutParams();
                layoutParams.width = 1;
                layoutParams.height = 1;
                noNetworkImageView.requestLayout();
            }
        }
    }

    @Override
    public void onDestroy() {
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    private void unregisterDownloadReceiver() {
        if (getActivity() != null) {
            if (downloadReceiver != null) {
                getActivity().unregisterReceiver(downloadReceiver);
            }
        }
    }

    private void subscribeToState(Integer courseId) {
        // Every file the adapter emits leads to downloadFiles; the file itself is not passed on.
        subscriptions.add(
                adapter.getDownloadRequests().subscribe(this::onDownloadRequested)
        );

        SharedFilesViewModel.LoadRequest request = new SharedFilesViewModel.LoadRequest();
        request.refreshTrigger = mergeRefreshTriggers(courseId);

        SharedFilesViewModel.FileStreams fileStreams = viewModel.loadStreams(request);

        // Each stream gets logError as its error handler. In RxJava 1 a subscribe call without an
        // onError handler throws when the stream fails.
        subscriptions.addAll(
                fileStreams.files.subscribe(this::showFiles, this::logError),
                fileStreams.errors.subscribe(this::showError, this::logError),
                fileStreams.loading.subscribe(this::setLoading, this::logError)
        );
    }


    private void onDownloadRequested(SearchResponseItem file) {
        downloadFiles();
    }

    /**
     * Merges the initial course id with retry clicks and swipe-to-refresh requests.
     */
    private Observable<Integer> mergeRefreshTriggers(final Integer courseId) {
        // The course id is emitted once at subscription. After that, each retry click shows the
        // loading bar and emits it again, and each swipe emits it while the swipe spinner is
        // already showing.
        return Observable.merge(
                Observable.just(courseId),
                com.jakewharton.rxbinding.view.RxView.clicks(tryAgainButton).map(v -> onRefreshRequested(courseId, v)),
                com.jakewharton.rxbinding.support.v4.widget.RxSwipeRefreshLayout.refreshes(swipeRefreshLayout).map(v -> passThrough(courseId, v))
        );
    }

    /**
     * Maps a swipe-to-refresh event to the course id.
     */
    private static Integer passThrough(Integer courseId, Void v) {
        return courseId;
    }

    /**
     * Unlike a swipe, a retry has no built-in indicator, so the centre loading bar is shown here
     * before the id goes on.
     */
    private Integer onRefreshRequested(Integer courseId, Void aVoid) {
        showLoading();
        return courseId;
    }

    private void showFiles(List<SearchResponseItem> files) {
        // Hides both error groups first, so the list is the only state shown.
        showList();

        sharedFilesRecyclerView.setVisibility(View.VISIBLE);
        adapter.setFiles(files);
        adapter.notifyDataSetChanged();
    }

    private void showError(SharedFilesViewModel.ErrorType errorType) {
        // The switch handles each ErrorType value: a network failure or an empty file list.
        switch (errorType) {
            case NETWORK_ERROR:
                showNetworkError();
                break;

            case NO_FILES_ERROR:
                showNoFiles();
                break;
        }
    }

    private void setLoading(Boolean isLoading) {
        // When loading starts, only the error groups are hidden. When it ends, the swipe spinner
        // stops and the centre bar is hidden, whichever of the two was showing.
        if (isLoading) {
            showList();
        } else {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            hideLoading();
        }
    }

    protected void downloadFiles() {
        // Runtime permissions apply from API 23 (M). Below that, the manifest grant is enough and
        // the download starts at once.
        boolean needsPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

        // If the permission is missing, no download starts. The user must tap again after granting
        // it.
        if (needsPermission && !hasStoragePermission()) {
            requestStoragePermission();
        } else {
            showMessage(getString(R.string.shared_file_download_started));
            adapter.startDownload();
        }
    }

    private boolean hasStoragePermission() {
        FragmentActivity activity = getActivity();

        // With no attached activity the permission counts as not granted.
        if (activity == null) {
            return false;
        }

        return (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Request the storage permission required to download and save attachments.
     */
    private void requestStoragePermission() {
        if (getActivity() == null) {
            return;
        }

        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A rationale is due when the user has denied the permission before. In that case only a
        // message is shown and no dialog is raised.
        if (shouldShowRationale) {
            showMessage(getString(R.string.shared_file_permission_error));
        } else {
            // Direct request to user
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1001);
        }
    }

    private void showMessage(String message) {
        if (getActivity() != null) {
            // The toast needs an attached activity. The message is logged either way.
            ViewUtils.makeStyledToast(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
        timber.log.Timber.w(message);
    }

    /**
     * Registers a broadcast receiver for download complete events. This is also
     * the spot to report back any errors.
     */
    private void createDownloadReceiver() {
        // The receiver of an earlier view of this fragment goes before the new one comes.
        unregisterDownloadReceiver();
        // onReceive shows the general attachment error when the adapter's download id is -1.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -2L);
                if (adapter.getDownloadId() == -1) {
                    showMessage(getString(R.string.attachment_general_error));
                } else {
                    adapter.getDownloadId();
                }
            }
        };
        registerDownloadReceiver();
    }

    private void registerDownloadReceiver() {
        if (getActivity() != null) {
            if (downloadReceiver != null) {
                // The filter admits only DownloadManager completion broadcasts.
                getActivity().registerReceiver(downloadReceiver,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        }
    }

    private void logError(Throwable t) {
        // Only the throwable's message is logged, not its stack trace.
        timber.log.Timber.w(t.getMessage());
    }

    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    private void showList() {
        hideNetworkError();
        hideNoFiles();
    }

    /**
     * Hides the empty-state group and the list so the network error is the only state shown.
     */
    private void showNetworkError() {
        hideNoFiles();
        sharedFilesRecyclerView.setVisibility(View.GONE);
        noNetworkGroup.setVisibility(View.VISIBLE);
    }

    private void hideNetworkError() {
        noNetworkGroup.setVisibility(View.GONE);
    }

    /**
     * Hides the network-error group and the list so the empty state is the only state shown.
     */
    private void showNoFiles() {
        hideNetworkError();
        sharedFilesRecyclerView.setVisibility(View.GONE);
        noSharedFilesGroup.setVisibility(View.VISIBLE);
    }

    private void hideNoFiles() {
        noSharedFilesGroup.setVisibility(View.GONE);
    }
}
