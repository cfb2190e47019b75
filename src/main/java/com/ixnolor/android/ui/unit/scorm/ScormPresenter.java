/*
 * Turns results reported by a SCORM page into a progress record, and finds which file of a
 * downloaded package to launch. commitResult moves to the main thread and builds a UnitProgress
 * whose CourseReference holds an Account with the raw SCORM values. It submits that as a
 * one-element list through LmsDataManager.submitUnits, and on a result asks the attached view to
 * close the unit. findLaunchHref scans imsmanifest.xml with a regex for resource hrefs, prefers
 * one marked as a SCO, and falls back to the unit's launch item when the file can't be read.
 */
package com.ixnolor.android.ui.unit.scorm;

import android.os.Handler;
import android.os.Looper;

import com.ixnolor.android.data.DataRepository;
import com.ixnolor.android.data.LmsDataManager;
import com.ixnolor.android.data.SessionManager;
import com.ixnolor.android.data.api.CourseStore;
import com.ixnolor.android.data.model.api.TestResult;
import com.ixnolor.android.data.model.db.Account;
import com.ixnolor.android.data.model.db.CourseReference;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.ScormInteraction;
import com.ixnolor.android.data.model.db.ScormObjective;
import com.ixnolor.android.data.model.entity.UnitProgress;
import com.ixnolor.android.ui.base.BasePresenter;
import com.ixnolor.android.ui.base.MvpView;

import io.realm.RealmList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import rx.Observer;

public class ScormPresenter extends BasePresenter {

    private ScormView view;


    public SessionManager sessionManager;

    public DataRepository dataRepository;

    /**
     * Used for submitUnits, the call that submits progress.
     */
    private LmsDataManager repository;

    private CourseStore courseStore;

    @Override
    public void attachView(MvpView v) {
        setView((ScormView) v);
    }

    @Inject
    public ScormPresenter(LmsDataManager repository, DataRepository dataRepository, SessionManager sessionManager, CourseStore courseStore) {

        this.sessionManager = sessionManager;
        this.repository = repository;
        this.dataRepository = dataRepository;
        this.courseStore = courseStore;
    }

    public void setView(ScormView v) {
        this.view = v;
    }

    @Override
    public void detachView() {
        this.view = null;
    }


    public void commitResult(String attemptKey,final int courseId, final int lessonId, final String status, final String totalTime, final String score, final String location
            ,  final RealmList<ScormInteraction> interactions, final RealmList<ScormObjective> objectives) {

        // The bridge calls this off the main thread, so the work is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> persistResult(courseId, lessonId,
                status, interactions , objectives, totalTime,
                score, location,attemptKey));
    }

    private void persistResult(final int courseId, final int lessonId,
                               final String status, final RealmList<ScormInteraction> interactions
            ,
                               final RealmList<ScormObjective> objectives,
                               final String totalTime, final String score, final String location,
                               String attemptKey) {

        // Holds the raw SCORM values; unitProgress holds the mapped status and the score.
        final Account sd = new Account();

        CourseReference ref= new CourseReference();

        UnitProgress unitProgress = new UnitProgress();
        unitProgress.setCourseId(courseId);
        unitProgress.setUnitId(lessonId);
        // Milliseconds to whole seconds. For example, 12345678 ms gives 12345.
        unitProgress.setTimestamp(System.currentTimeMillis()/1000); // in seconds


        // The status is matched ignoring case: "failed" maps to failed, "passed" or "completed" to
        // completed, and anything else, such as "incomplete", to not_attempted. The raw status is
        // kept on the Account. A null status leaves both records without a status.
        if (status != null) {

            if (status.equalsIgnoreCase("failed")) {
                unitProgress.setStatus("failed");
            } else if (status.equalsIgnoreCase("passed") || status.equalsIgnoreCase("completed")) {
                unitProgress.setStatus("completed");
            } else {
                unitProgress.setStatus("not_attempted");
            }
            sd.setStatus(status);
        }
        if(interactions!=null){
            sd.setInteractions(interactions);
        }
        if(objectives!=null) {
            sd.setObjectives(objectives);
        }

        if(totalTime!=null) {
            sd.setTotalTime(totalTime);
        }

        if (score != null) {
            // The score must parse as an integer; "85" sets 85 on both records.
            unitProgress.setScore(Integer.parseInt(score));
            sd.setScore(Integer.parseInt(score));
        }
        if (location != null) {
            sd.setLessonLocation(location);
        }

        // Set even when empty; it is the key the fragment captured from the unit.
        sd.setAttemptKey(attemptKey);

        ref.setAccount(sd);
        unitProgress.setCourseReference(ref);

        final ArrayList<UnitProgress> progress = new ArrayList<>();
        progress.add(unitProgress);

        // The unit is closed only when a result arrives in onNext.
        repository.submitUnits(progress).subscribe(new Observer<Map<String, TestResult>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Map<String, TestResult> result) {
                // The view is null after detachView, for example when the fragment's view has been
                // destroyed before submission finished.
                if (view != null) {
                    view.closeUnit();
                }
            }
        });

    }


    /**
     * Fetches the launch href to be shown.<br/>
     * <li>Looks at the manifest to find the main content href</li>
     * <li>If the manifest cannot be read, falls back to the href stored on the unit</li>
     */
    public String findLaunchHref(String manifestPath, CourseUnit unit, String unitPath) {

        String href = null;
        // DOTALL lets a match span lines, and group 1 is the href value in either quote style. For
        // `<resource identifier="r1" adlcp:scormtype="sco" href="index.html">`, group 1 is
        // index.html. Because the tag contains adlcp:scormtype="sco" with double quotes, the loop
        // stops there. Without such a tag, the last href found wins; with no match, null is
        // returned.
        Pattern pattern = Pattern.compile(
                "<resource.+?href=[\\\"\'](.+?)[\\\"\'].*?>",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        try {
            Matcher m = pattern.matcher(readFileText(manifestPath));

            while (m.find() && m.groupCount()>0) {
                href = m.group(1);
                if (m.group(0).toLowerCase().contains("adlcp:scormtype=\"sco\"")) break;
            }
        } catch (Exception ex) {

            // The fallback runs only when reading the manifest throws. A readable manifest with no
            // match returns null, and the fragment then shows its unsupported-type popup.
            if(unit.getLaunchItem()!=null && !unit.getLaunchItem().getHref().isEmpty()) {
                timber.log.Timber.w("did not find resource href from scorm file");
                href = unit.getLaunchItem().getHref();
            }
        }
        return href;
    }

    private String readStreamText(InputStream stream) throws Exception {

        // The platform default charset is used to decode the file.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder build = new StringBuilder();
        for (String line = null; (line = reader.readLine()) != null; ) {
            // Lines are rejoined with "\n", so line endings become uniform before matching.
            build.append(line).append("\n");
        }
        reader.close();
        return build.toString();
    }

    private String readFileText(String path) throws Exception {

        // Any I/O failure propagates, which findLaunchHref treats as an unreadable manifest.
        File file = new File(path);
        InputStream stream = new FileInputStream(file);
        String text = readStreamText(stream);
        stream.close();
        return text;

    }

}
