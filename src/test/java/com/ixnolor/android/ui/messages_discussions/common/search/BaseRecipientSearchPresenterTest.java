/*
 * Tests BaseRecipientSearchPresenter through the Recipients subclass, which supplies the fixed
 * COURSES list as default items and, for a query, the courses whose names match followed by the
 * server's groups. Results come back as one flat list in which each section starts with a header
 * item. The header's name comes from formatTitle with the section count. setUp syncs units first
 * so the server grants messaging rights to courses and groups.
 */
package com.ixnolor.android.ui.messages_discussions.common.search;


import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixnolor.android.MainApplication;
import com.ixnolor.android.data.model.api.messages.Course;
import com.ixnolor.android.data.model.api.messages.RecipientItem;
import com.ixnolor.android.data.model.db.CourseFilter;
import com.ixnolor.lmsserver.LmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.observers.TestSubscriber;

import static com.ixnolor.android.AppTesting.await;
import static com.ixnolor.android.AppTesting.run;
import static com.ixnolor.android.AppTesting.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BaseRecipientSearchPresenterTest {

    /**
     * Four courses, three of whose names contain "safety" once lowercased.
     */
    private static final List<Course> COURSES = new Gson().fromJson("[{\"id\":1,\"name\":\"Workplace safety\"},"
            + "{\"id\":2,\"name\":\"Fire safety\"},{\"id\":3,\"name\":\"Safety at sea\"},{\"id\":4,\"name\":\"Customer service\"}]",
            new TypeToken<List<Course>>() {}.getType());

    // A message screen's presenter: courses it holds, matched by name, then the server's groups.
    static class Recipients extends BaseRecipientSearchPresenter {
        @Override protected Observable<List<RecipientItem.Item>> loadDefaultItems() {
            return searchCourses(COURSES);
        }

        /**
         * Only the course name is lowercased, not the query, so the tests pass lowercase queries.
         */
        @Override protected Observable<List<RecipientItem.Item>> searchRemote(String query) {
            List<Course> matching = new ArrayList<>();
            for (Course course : COURSES) {
                if (course.getName().toLowerCase().contains(query)) matching.add(course);
            }
            // concatWith emits the course list and then the group list, and flatMapIterable with
            // toList merges them into one list in that order.
            return searchCourses(matching).concatWith(searchGroups(null))
                    .flatMapIterable(items -> items).toList();
        }

        /**
         * Parses a CourseFilter so a test can switch courses or groups on and off.
         */
        void setFilter(String json) {
            setCourse(new Gson().fromJson(json, CourseFilter.class));
        }
    }

    private LmsServer server;
    private Recipients presenter;

    @Before
    public void setUp() throws Exception {
        server = startServer(null);
        presenter = new Recipients();
        // The stand-in's user may message courses and groups.
        await(MainApplication.getInstance().getAppComponent().lmsDataManager().syncUnits());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchMergesCoursesAndGroupsUnderHeaders() {
        List<RecipientItem.Item> items = await(presenter.search("safety"));
        // "Safety at sea" matches because names are lowercased. Each header shares its section's
        // type, 2 for courses and 3 for groups. Headers have a null id, and the first group has id
        // 11.
        assertEquals(Arrays.asList("Courses (3)", "Workplace safety", "Fire safety", "Safety at sea",
                "Groups (2)", "Warehouse staff", "Store managers"), names(items));
        assertEquals(Arrays.asList(2, 2, 2, 2, 3, 3, 3), types(items));
        assertEquals(Integer.valueOf(11), items.get(5).getId());
        assertNull(items.get(4).getId());
    }

    @Test
    public void emptyQueryGivesTheDefaultItems() {
        assertEquals(Arrays.asList("Courses (4)", "Workplace safety", "Fire safety", "Safety at sea", "Customer service"),
                names(await(presenter.search(""))));
    }

    @Test
    public void noMatchesGiveNoHeaders() {
        // No course matches "zzz", so the courses header is left out too. A count of 0 gives the
        // bare title with no number.
        assertEquals(Arrays.asList("Groups (2)", "Warehouse staff", "Store managers"), names(await(presenter.search("zzz"))));
        assertEquals("Groups", presenter.formatTitle("Groups", 0));
    }

    @Test
    public void disabledGroupsAreLeftOut() {
        presenter.setFilter("{\"coursesEnabled\":true,\"groupsEnabled\":false}");
        // With groupsEnabled false, no groups are added, and only "Customer service" matches.
        assertEquals(Arrays.asList("Courses (1)", "Customer service"), names(await(presenter.search("customer"))));
    }

    @Test
    public void failedGroupLoadGivesNull() {
        // With the server stopped, the search emits a single null list and no error.
        server.stop();
        TestSubscriber<List<RecipientItem.Item>> subscriber = run(presenter.search("safety"), true);
        subscriber.assertNoErrors();
        subscriber.assertValue(null);
    }

    private static List<String> names(List<RecipientItem.Item> items) {
        List<String> names = new ArrayList<>();
        for (RecipientItem.Item item : items) names.add(item.getName());
        return names;
    }

    private static List<Integer> types(List<RecipientItem.Item> items) {
        List<Integer> types = new ArrayList<>();
        for (RecipientItem.Item item : items) types.add(item.getType());
        return types;
    }
}
