/*
 * Tests SharedFilesViewModel.loadStreams with fetchFiles overridden to pop prepared observables
 * from answers. Each trigger emission therefore consumes the next queued answer in order. The
 * trigger is a PublishSubject carrying a course id, and the files, errors and loading streams are
 * recorded into lists. The asserts follow onNext directly, so these streams are expected to emit
 * synchronously.
 */
package com.ixnolor.android.ui.course.tabs.shared_files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ixnolor.android.data.model.entity.search.SearchResponse;
import com.ixnolor.android.data.model.entity.search.SearchResponse.SearchResponseItem;
import com.ixnolor.android.ui.course.tabs.shared_files.SharedFilesViewModel.ErrorType;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
public class SharedFilesViewModelTest {

    /**
     * FIFO queue of fetch results: add appends at the tail and pop takes the head. A trigger with
     * nothing queued makes pop throw NoSuchElementException.
     */
    private final Deque<Observable<List<SearchResponseItem>>> answers = new ArrayDeque<>();
    private final PublishSubject<Integer> trigger = PublishSubject.create();
    private final List<List<SearchResponseItem>> files = new ArrayList<>();
    private final List<ErrorType> errors = new ArrayList<>();
    private final List<Boolean> loading = new ArrayList<>();

    @Before
    public void setUp() {
        SharedFilesViewModel viewModel = new SharedFilesViewModel() {
            @Override
            public Observable<List<SearchResponseItem>> fetchFiles(Integer courseId) {
                return answers.pop();
            }
        };
        SharedFilesViewModel.LoadRequest request = new SharedFilesViewModel.LoadRequest();
        request.refreshTrigger = trigger;
        SharedFilesViewModel.FileStreams streams = viewModel.loadStreams(request);
        streams.files.subscribe(files::add);
        streams.errors.subscribe(errors::add);
        streams.loading.subscribe(loading::add);
    }

    private static List<SearchResponseItem> files(String names) {
        // Wraps the item fragments in an items array, so files("") gives a response with an empty
        // items array.
        return new Gson().fromJson("{\"items\":[" + names + "]}", SearchResponse.class).toItems();
    }

    @Test
    public void filesArriveBetweenLoadingStartAndEnd() {
        answers.add(Observable.just(files("{\"name\":\"a.pdf\"},{\"name\":\"b.png\"},{\"name\":\"c.docx\"}")));
        trigger.onNext(11);

        assertEquals(1, files.size());
        assertEquals("c.docx", files.get(0).get(2).getName());
        // One load gives loading true then false, one files emission with the three items in
        // order, and no error.
        assertEquals(Arrays.asList(true, false), loading);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void anEmptyListIsTheNoFilesError() {
        answers.add(Observable.just(files("")));
        trigger.onNext(12);

        assertTrue(files.isEmpty());
        // An empty result emits no files, only NO_FILES_ERROR, and loading still goes true then
        // false.
        assertEquals(Collections.singletonList(ErrorType.NO_FILES_ERROR), errors);
        assertEquals(Arrays.asList(true, false), loading);
    }

    @Test
    public void aFailedFetchIsTheNetworkErrorAndARetryLoadsAgain() {
        // Two answers are queued. The first trigger pops the IOException, which maps to
        // NETWORK_ERROR, and the second pops the success.
        answers.add(Observable.error(new IOException("no route")));
        answers.add(Observable.just(files("{\"name\":\"a.pdf\"}")));
        trigger.onNext(11);

        assertEquals(Collections.singletonList(ErrorType.NETWORK_ERROR), errors);
        assertEquals(Arrays.asList(true, false), loading);
        assertTrue(files.isEmpty());

        // A second trigger after the error still loads, so the error does not end the trigger
        // chain, and loading cycles again.
        trigger.onNext(11);
        assertEquals(1, files.size());
        assertEquals(Arrays.asList(true, false, true, false), loading);
    }
}
