/*
 * Base for recipient search screens that build sectioned lists of courses and groups. search sends
 * an empty query to loadDefaultItems and any other to searchRemote, both supplied by subclasses.
 * searchCourses and searchGroups each pair a course filter stream, kept only while that section is
 * enabled, with the items built for the section, and each non-empty section starts with a header
 * whose title carries the item count. Groups come from the caller or, when the list is null, from
 * dataStore on the io scheduler.
 */
package com.ixnolor.android.ui.messages_discussions.common.search;

import android.text.TextUtils;

import com.ixnolor.android.R;
import com.ixnolor.android.data.model.api.messages.Course;
import com.ixnolor.android.data.model.api.messages.Group;
import com.ixnolor.android.data.model.api.messages.RecipientItem;
import com.ixnolor.android.data.model.db.CourseFilter;
import com.ixnolor.android.ui.base.BaseViewModel;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public abstract class BaseRecipientSearchPresenter extends BaseViewModel {

    /**
     * Load a list of items by any recipient type.
     *
     * @param query The entered query.
     * @return An observable of merged items.
     */
    public Observable<List<RecipientItem.Item>> search(String query) {
        // TextUtils.isEmpty treats both null and an empty string as empty.
        if (TextUtils.isEmpty(query)) {
            return loadDefaultItems();
        }

        // A failed remote search emits null instead of an error, so subscribers must accept a null
        // list.
        return searchRemote(query)
                .onErrorResumeNext(Observable.just(null));
    }

    protected abstract Observable<List<RecipientItem.Item>> loadDefaultItems();
    protected abstract Observable<List<RecipientItem.Item>> searchRemote(String query);

    protected Observable<List<RecipientItem.Item>> searchCourses(List<Course> courses) {
        // withLatestFrom emits only when the filter stream emits; the course list is built as
        // Observable.just, so it is available by the time a filter arrives.
        return observeCourse()
                .filter(CourseFilter::isCoursesEnabled)
                .withLatestFrom(buildCourseItems(courses), (filter, items) -> {
                    return BaseRecipientSearchPresenter.selectCourseResults(filter, items);
                });
    }

    /**
     * Build a recipient course list.
     *
     * @return An observable of merged items.
     */
    private Observable<List<RecipientItem.Item>> buildCourseItems(List<Course> courses) {
        List<RecipientItem.Item> items = new ArrayList<>();

        if (courses == null) {
            return Observable.just(items);
        }

        // No header is added for an empty list, so zero courses give an empty result; three
        // courses give a header followed by the three courses.
        int count = courses.size();
        if (count > 0) {
            items.add(createCourseHeader(count));
            items.addAll(courses);
        }

        return Observable.just(items);
    }

    private RecipientItem.Item createCourseHeader(int count) {
        // Created with type 2; the title gets the count appended, such as " (3)" for three
        // courses.
        return RecipientItem.createHeader(2,
                formatTitle(getApplication().getAppComponent().getContext().getString(
                        R.string.message_recipients_courses), count)
        );
    }

    /**
     * Build the group section, emitted only while groups are enabled.
     *
     * @return An observable of group item list.
     */
    protected Observable<List<RecipientItem.Item>> searchGroups(List<Group> groups) {
        return observeCourse()
                .filter(CourseFilter::isGroupsEnabled)
                // zipWith, not withLatestFrom: groups loaded on the io thread arrive after the filter,
                // which withLatestFrom would drop, so loaded groups were never shown.
                .zipWith(buildGroupItems(groups), (filter, items) -> {
                    return BaseRecipientSearchPresenter.selectGroupResults(filter, items);
                });
    }

    private Observable<List<RecipientItem.Item>> buildGroupItems(List<Group> groups) {
        // Only null triggers loading groups from the server. A non-null empty list gives an empty
        // result without loading.
        if (groups == null) {
            return dataStore.loadGroups()
                    .map(this::buildGroupItemList)
                    .subscribeOn(rx.schedulers.Schedulers.io());
        }

        // Non-null groups are built at once on the calling thread and copied into a new ArrayList.
        return Observable.just(new ArrayList<>(buildGroupItemList(groups)));
    }

    private List<RecipientItem.Item> buildGroupItemList(List<Group> groups) {
        // An empty list yields no header at all.
        if (groups == null || groups.isEmpty()) {
            return new ArrayList<>();
        }

        int count = groups.size();

        RecipientItem.Item header = RecipientItem.createHeader(3,
                formatTitle(getApplication().getAppComponent().getContext().getString(
                        R.string.message_recipients_groups), count)
        );

        ArrayList<RecipientItem.Item> items = new ArrayList<>();
        items.add(header);

        for (Group group : groups) {
            items.add(createGroupItem(group));
        }

        return items;
    }

    private RecipientItem.Item createGroupItem(Group group) {
        // Each group becomes an item of type 3 with no subtitle, reading id and name from the
        // group when asked.
        return new RecipientItem.Item() {
            @Override
            public Integer getId() {
                return group.getId();
            }

            @Override
            public String getName() {
                return group.getName();
            }

            @Override
            public String getSubtitle() {
                return null;
            }

            @Override
            public int getType() {
                return 3;
            }
        };
    }

    protected String formatTitle(String title, int count) {
        // A count of zero leaves the title bare; a count of five gives the title followed by "
        // (5)".
        return (count == 0) ? title : title + " (" + count + ")";
    }

    /**
     * Both selectors return the list unchanged; the filter argument does not affect the result.
     */
    private static List selectGroupResults(CourseFilter filter, List list) {
        return list;
    }
    private static List selectCourseResults(CourseFilter filter, List list) {
        return list;
    }
}
