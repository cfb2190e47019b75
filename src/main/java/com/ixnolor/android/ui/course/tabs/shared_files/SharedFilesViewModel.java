package com.ixnolor.android.ui.course.tabs.shared_files;

import com.ixnolor.android.data.model.entity.search.SearchResponse.SearchResponseItem;
import com.ixnolor.android.ui.base.BaseViewModel;

import java.util.List;

import rx.Observable;

/**
 * Drives the shared files screen in the course view's Files tab.
 */
public class SharedFilesViewModel extends BaseViewModel {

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

    /**
     * Loading and errors are pushed from inside the files pipeline. They only fire while files is
     * subscribed and a trigger has emitted.
     */
    public FileStreams loadStreams(LoadRequest request) {
        FileStreams fileStreams = new FileStreams();

        final rx.subjects.b_2<Boolean> loadingSubject = rx.subjects.b_2.q();
        final rx.subjects.b_2<ErrorType> errorSubject = rx.subjects.b_2.q();

        // courseId here is the value emitted by the trigger, not the field.
        fileStreams.files = request.refreshTrigger.d(courseId -> {
            loadingSubject.a(true);

            // A failed fetch reports NETWORK_ERROR and ends loading, so the error view replaces
            // the spinner.
            return fetchFiles(courseId).g(e -> {
                errorSubject.a(ErrorType.NETWORK_ERROR);
                loadingSubject.a(false);
                return Observable.c();
            }).c(files -> {
                // Loading ends on any successful fetch. An empty list (size 0) also reports
                // NO_FILES_ERROR.
                loadingSubject.a(false);
                if (files.size() == 0) {
                    errorSubject.a(ErrorType.NO_FILES_ERROR);
                    return false;
                }
                return true;
            });
        });
        fileStreams.loading = loadingSubject.d();
        fileStreams.errors = errorSubject.d();

        return fileStreams;
    }

    public Observable<List<SearchResponseItem>> fetchFiles(Integer courseId) {
        return localSource.getSharedFiles(courseId);
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }
}
