/*
 * Lists a course's shared files by name and turns a tap on a row into a download. A tap stores
 * that row's file as requestedFile and emits it on downloadRequests; a subscriber then calls
 * startDownload, which enqueues the stored file with the system download manager and records the
 * id that getDownloadId returns. startDownload needs onCreateViewHolder to have run first, since
 * its context comes from the parent view there, and needs a tap to have set requestedFile.
 */
package com.ixnolor.android.ui.course.tabs.shared_files;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnolor.android.R;
import com.ixnolor.android.data.model.entity.search.SearchResponse.SearchResponseItem;
import com.ixnolor.android.util.network.NetworkErrors;

import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;
import timber.log.Timber;

/**
 * Rows of a course's shared files. A tap on a row asks for that file's download through
 * getDownloadRequests; startDownload then hands the file last asked for to the download manager.
 */
public class SharedFilesAdapter extends RecyclerView.Adapter<SharedFilesAdapter.FileViewHolder> {

    private List<SearchResponseItem> files;
    /**
     * A publish subject only delivers to current subscribers, so a tap with no subscriber is lost,
     * although requestedFile is still set.
     */
    private final PublishSubject<SearchResponseItem> downloadRequests = PublishSubject.create();
    /**
     * The file of the latest tap; each tap overwrites it, so startDownload downloads the last file
     * tapped.
     */
    private SearchResponseItem requestedFile;
    /**
     * Taken from the parent view in onCreateViewHolder; null until the first row is created.
     */
    private Context context;
    /**
     * Stays 0 until startDownload runs, then holds the enqueued id or -1.
     */
    private long downloadId;

    static class FileViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        FileViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.shared_file_name);
        }
    }

    public SharedFilesAdapter(List<SearchResponseItem> files) {
        this.files = files;
    }

    /**
     * Only the reference is swapped; no change notification is sent from here.
     */
    public void setFiles(List<SearchResponseItem> files) {
        this.files = files;
    }

    /**
     * A read-only view of the subject, so outside code can observe taps but cannot push its own.
     */
    public Observable<SearchResponseItem> getDownloadRequests() {
        return downloadRequests.asObservable();
    }

    /**
     * The file is saved under its name in the public downloads folder. A request the download
     * manager refuses leaves -1 as the download id.
     */
    public void startDownload() {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(NetworkErrors.buildUrl(requestedFile.getUrl())));
        request.setTitle(requestedFile.getName());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Using the file's name as the saved name means two files with the same name target the
        // same path in Downloads.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, requestedFile.getName());

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // The three caught exceptions become the -1 id, so a refused request does not escape
            // to the caller.
            downloadId = downloadManager.enqueue(request);
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            Timber.w(e, "The download of %s was refused", requestedFile.getName());
            downloadId = -1;
        }
    }

    public long getDownloadId() {
        return downloadId;
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_shared_file, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        // The click listener captures this row's item, so a row keeps its file until it is bound
        // again.
        SearchResponseItem file = files.get(position);
        holder.name.setText(file.getName());
        holder.itemView.setOnClickListener(v -> onFileClicked(file));
    }

    private void onFileClicked(SearchResponseItem file) {
        requestedFile = file;
        downloadRequests.onNext(file);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }
}
