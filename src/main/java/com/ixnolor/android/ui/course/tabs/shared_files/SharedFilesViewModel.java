/*
 * Turns a stream of course ids into three streams: file lists, error kinds and loading flags. Each
 * id fetches that course's files. Failures and empty lists are sent to the errors stream instead
 * of the files stream. Subscribing to files is what runs the fetches.
 */
package com.ixnolor.android.ui.course.tabs.shared_files;

import com.ixnolor.android.data.model.entity.search.SearchResponse.SearchResponseItem;
import com.ixnolor.android.ui.base.BaseViewModel;

import java.util.List;

import rx.Observable;

/**
 * Drives the shared files screen in the course view's Files tab.
 */
public class SharedFilesViewModel extends BaseViewModel {

    /**
     * Stays 0 until setCourseId is called.
     */
    private int courseId;

    public enum ErrorType {
        NETWORK_ERROR,
        NO_FILES_ERROR
    }

    public class FileStreams {
        public Observable<List<SearchResponseItem>> files;
        public Observable<ErrorType> errors;
        public Observable<Boolean> loading;
    }

    public static class LoadRequest {
        public Observable<Integer> refreshTrigger;
    }

    public FileStreams loadStreams(LoadRequest request) {
        FileStreams fileStreams = new FileStreams();

        // A PublishSubject replays nothing, so a subscriber sees only the loading and error events
        // emitted after it subscribes.
        final rx.subjects.PublishSubject<Boolean> loadingSubject = rx.subjects.PublishSubject.create();
        final rx.subjects.PublishSubject<ErrorType> errorSubject = rx.subjects.PublishSubject.create();

        // Each trigger value starts its own fetch. Several fetches can run at once, and their
        // lists reach files in arrival order.
        fileStreams.files = request.refreshTrigger.flatMap(courseId -> {
            loadingSubject.onNext(true);

            // A failed fetch turns into a network error, a false loading flag and an empty stream,
            // so the files stream stays open for the next trigger.
            return fetchFiles(courseId).onErrorResumeNext(e -> {
                errorSubject.onNext(ErrorType.NETWORK_ERROR);
                loadingSubject.onNext(false);
                return Observable.empty();
            }).filter(files -> {
                loadingSubject.onNext(false);
                // An empty list ends loading, emits NO_FILES_ERROR and is dropped, so showFiles
                // never sees it.
                if (files.size() == 0) {
                    errorSubject.onNext(ErrorType.NO_FILES_ERROR);
                    return false;
                }
                return true;
            });
        });
        fileStreams.loading = loadingSubject.asObservable();
        fileStreams.errors = errorSubject.asObservable();

        return fileStreams;
    }

    public Observable<List<SearchResponseItem>> fetchFiles(Integer courseId) {
        return remoteSource.loadLessons(courseId);
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }
}
