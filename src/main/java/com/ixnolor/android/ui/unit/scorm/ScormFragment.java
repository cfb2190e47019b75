/*
 * Displays a course unit in a WebView. Units of type 20 that carry web content are loaded directly
 * by URL. Downloaded units get their launch file from the package manifest through the presenter,
 * and that file is wrapped in a generated HTML page that holds the learner's SCORM data and shows
 * the file in an iframe. Wrapped pages get a "JSInterface" bridge whose commit call parses JSON
 * from the page into an Account and hands its values to the presenter, together with the course
 * id, unit id and attempt key captured in onCreateView. The fragment also swaps the StrictMode VM
 * policy while it lives and pauses or resumes the WebView with itself.
 */
package com.ixnolor.android.ui.unit.scorm;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.GsonBuilder;
import com.ixnolor.android.R;
import com.ixnolor.android.data.download.ContentDownloader;
import com.ixnolor.android.data.model.db.Account;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.CourseUnit;
import com.ixnolor.android.data.model.db.UnitDownloadStatus;
import com.ixnolor.android.ui.base.BaseActivity;
import com.ixnolor.android.ui.unit.UnitActivity;
import com.ixnolor.android.ui.unit.base.UnitBaseFragment;
import com.ixnolor.android.util.WebViewUtils;
import com.ixnolor.android.util.json.ScormDataDeserializer;
import com.ixnolor.android.util.view.AlertDialogs;
import com.ixnolor.android.util.view.ViewUtils;

import javax.inject.Inject;

public class ScormFragment extends UnitBaseFragment implements ScormView {

    /**
     * Injected in onCreate. The fragment attaches itself as the view in onCreateView and detaches
     * in onDestroyView, so the presenter can call closeUnit only in between.
     */
    @Inject ScormPresenter presenter;

    private View rootView;
    private String unitTitle;
    @BindView(R.id.progressBar) ProgressBar progressBar;

    private int frameHeight;

    /**
     * Set in onCreateView only when the unit is unlocked and a course exists; they identify the
     * result on every commit from the page.
     */
    private int lessonId,courseId;
    /**
     * Lesson location from the unit's SCORM data, or an empty string when any step of that chain
     * is null; sent back unchanged with each commit.
     */
    private String attemptKey;
    /**
     * VM policy in effect before enableStrictMode ran; restoreStrictMode puts it back.
     */
    private StrictMode.VmPolicy savedVmPolicy;

    @BindView(R.id.webview)
    WebView webView;


    private final String bootstrapCssTag = "<link rel=\"stylesheet\" href=\"file:///android_asset/bootstrap-3.3.7-dist/css/bootstrap.min.css\" /> \n",
            bootstrapJsTag = " <script src=\"file:///android_asset/bootstrap-3.3.7-dist/js/bootstrap.min.js\" type=\"text/javascript\"></script>\n",
            scormJsTag = "<script src=\"file:///android_asset/scorm.js\" type=\"text/javascript\"></script>\n",
            jqueryJsTag = " <script src=\"file:///android_asset/jquery.min.js\" type=\"text/javascript\"></script>\n",
            metaTags = "    <meta charset=\"utf-8\">\n" +
                    "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                    "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n",
            styleTag = "    <style>\n" +
                    " * {\n" +
                    "        margin:0;\n" +
                    "       padding:0;\n" +
                    "  }\n" +
                    "    .container {\n" +
                    "        padding: 0 .5rem;\n" +
                    "      }\n" +
                    "   }   </style>\n";

    public ScormFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its instance and fields, such as savedVmPolicy and the ids,
        // across configuration changes, and onCreate is not called again for it.
        setRetainInstance(true);
        ((BaseActivity) getActivity()).getComponent().inject(this);
        // Must run before any view is created, so the saved policy is the one from before this
        // fragment.
        enableStrictMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_unit_scorm, container, false);
        unbinder = ButterKnife.bind(this,view);

        // The view is attached before loading so that a commit arriving later can reach closeUnit.
        presenter.setView(this);
        rootView=view;
        setRefreshEnabled(false);
        CourseUnit unit = getCourseUnit();
        Course course = getCourse();

        // For a locked unit or a missing course nothing is loaded, and lessonId, courseId and
        // attemptKey keep their defaults.
        if (unit != null && !unit.isLocked() && course != null) {
            onUnitReady();
            unitTitle = unit.getTitle();
            loadUnit(unit);
            lessonId = unit.getId();
            courseId = course.getId();
            this.attemptKey = unit.getScormInfo()!= null && unit.getScormInfo().getData() != null && unit.getScormInfo().getData().getLessonLocation()!=null ? unit.getScormInfo().getData().getLessonLocation() : "";
        }
        return view;
    }


    /**
     * Sets up the web view and loads the content of the unit.
     */
    public void loadUnit(final CourseUnit unit) {

        // first is the content URL; second is the base URL, or null for content loaded directly.
        Pair<String, String> contentPair = resolveContent(unit);

        // resolveContent returns null when there is no download status or no launch href.
        if (contentPair == null || contentPair.first==null) {
            AlertDialogs.create(getContext(),R.string.unit_cannot_be_viewed_general_error).show();

        } else {

            WebViewUtils.setupWebView(webView);
            // The bridge is added only for wrapped local pages. It is removed otherwise, which
            // also clears it from a WebView that an earlier load set up.
            if (contentPair.second != null) {
                webView.addJavascriptInterface(new ScormJsInterface(getContext()), "JSInterface");
            } else {
                webView.removeJavascriptInterface("JSInterface");
            }
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            webView.setWebViewClient(new WebViewClient());
            // A page opening a new window gets a fresh full-size WebView nested in the main one.
            // removeAllViews drops any earlier child first, so only one pop-up exists at a time.
            // Returning true and sending resultMsg with the transport tells WebView to load the
            // new window there.
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public boolean onCreateWindow(WebView superWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    webView.removeAllViews();
                    WebView subWebView = new WebView(getActivity());
                    WebViewUtils.setupWebView(subWebView);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    subWebView.setLayoutParams(params);
                    webView.addView(subWebView);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(subWebView);
                    resultMsg.sendToTarget();
                    return true;
                }
            });


            loadHtml(contentPair.first, contentPair.second);
        }
    }


    /**
     * Method that resolves which content to load into the web view, depending on if the unit has been downloaded or not
     * @param u The unit that is meant to be displayed
     * @return The pair of urls to be loaded into WebView. {@code first} is the content url, {@code second} is the content base url</br>
     * If {@code second} is {@code null}, {@link WebView#loadUrl(String)} will be used, otherwise, {@link WebView#loadDataWithBaseURL(String, String, String, String, String)} will be used.
     */
    private Pair<String,String> resolveContent(CourseUnit u) {

        // The direct-URL case; a null second value makes loadHtml call loadUrl.
        if(u!=null && u.getType()== 20 && u.getWebContent()!=null) {
            return Pair.create(u.getWebContent().getUrl(),null);

        } else {

            // Every other unit is treated as a downloaded package; without a download status there
            // is nothing to show.
            UnitDownloadStatus uds = getDownloadStatus();

            if(uds==null)
                return null;

            String unitPath = ContentDownloader.getUnitFilePath(uds);
            String launchPath = buildLaunchPath(unitPath);

            if(launchPath == null)
                return null;

            // The launch path serves as both content and base URL; a non-null second value selects
            // the wrapper page in loadHtml.
            return Pair.create(launchPath, launchPath);
        }
    }

    /**
     * Identifies the href of the main content we want to show
     */
    private String buildLaunchPath(final String path) {

        // The manifest is read from the package root; the presenter falls back to the unit's own
        // launch item if the file can't be read.
        String href = presenter.findLaunchHref(path + "/imsmanifest.xml", getCourseUnit(), path);

        // The popup is shown here, and loadUnit then also shows its alert because resolveContent
        // returns null.
        if(href == null) {
            showUnsupportedTypeError();
            return null;
        }

        // Drops any query string. For example, "index.html?page=2" gives path + "/index.html"; an
        // href without "?" is used whole.
        return path + "/" + href.split("\\?")[0];
    }

    /**
     * Loads online (HTML5) units directly by url. Local units are wrapped in a generated page that holds the
     * SCORM data and are loaded with {@link WebView#loadDataWithBaseURL(String, String, String, String, String)}.
     */
    private void loadHtml(final String url, final String baseUrl) {

        // Only the direct-URL case reaches this branch. Wrapped content always arrives with a base
        // URL equal to the launch path.
        if (url != null && baseUrl == null) {

            webView.loadUrl(url);

        } else {

            // The WebView and progress bar fields may be unbound here, so they are looked up from
            // rootView first.
            bindViews();
            StringBuilder content = new StringBuilder();
            // Without SCORM data on the unit, no page is built and the WebView stays as it is.
            if (getCourseUnit().getScormInfo() != null && getCourseUnit().getScormInfo().getData() != null) {

                String commitUrl = getCourseUnit().getScormInfo().getData().getCommitUrl();
                Integer studentId = getCourseUnit().getScormInfo().getData().getStudentId();
                String studentName = getCourseUnit().getScormInfo().getData().getStudentName();
                // Optional fields are read in try blocks; on an exception each keeps its default,
                // "" or null.
                String suspendData="";
                try {
                    suspendData = getCourseUnit().getScormInfo().getData().getSuspendData();

                } catch (Exception o) {
                }

                Integer totalTime = null;
                try {
                    // The value must be an integer string. For example, "120" gives 120, while
                    // "00:02:00" or null throws, is caught, and leaves null, which is written as a
                    // JavaScript null.
                    totalTime = Integer.parseInt(getCourseUnit().getScormInfo().getData().getTotalTime());

                } catch (Exception o) {
                }
                String lessonLocation="";
                try {
                    lessonLocation = getCourseUnit().getScormInfo().getData().getLessonLocation();

                } catch (Exception o) {
                }
                String lessonStatus = getCourseUnit().getScormInfo().getData().getLessonStatus();
                String dataFromLMS=null;
                try {
                    dataFromLMS = getCourseUnit().getScormInfo().getData().getDataFromLms();

                } catch (Exception o) {
                }
                boolean objectives = getCourseUnit().getScormInfo().getData().hasObjectives();


                // Builds the page head. The tl_sco_data object is then written as a script literal
                // in the body.
                content.append("<!DOCTYPE html>\n")
                        .append("<html lang=\"en\">\n")
                        .append("  <head>\n")
                        .append(metaTags)
                        .append(bootstrapCssTag)
                        .append(bootstrapJsTag)
                        .append(jqueryJsTag)
                        .append(styleTag)
                        .append("  </head>\n")
                        .append("  <body>\n")
                        .append("<script> tl_sco_data = {\n");

                // String values go through escapeJs inside double quotes. A null value is
                // concatenated as the text null, so the page sees the string "null". studentId,
                // totalTime and objectives are written unquoted, as numbers, booleans or null.
                content.append("    \"student_name\":\"" + escapeJs(studentName) + "\",\n")
                        .append("    \"student_id\":" + studentId + ",\n")
                        .append("    \"suspend_data\":\"" + escapeJs(suspendData) + "\",\n")
                        .append("    \"lesson_location\":\"" + escapeJs(lessonLocation) + "\",\n")
                        .append("    \"lesson_status\":\"" + escapeJs(lessonStatus) + "\",\n")
                        .append("    \"total_time\":" + totalTime + ",\n")
                        .append("    \"objectives\":" + objectives + ",\n")
                        .append("    \"datafromlms\":\"" + escapeJs(dataFromLMS) + "\",\n")
                        .append("    \"commit_url\":\"" + escapeJs(commitUrl) + "\"")
                        .append("\n};\n </script>");
                // The iframe fills the viewport absolutely positioned and shows the launch file.
                content.append(scormJsTag)
                        .append("   <iframe src=\"" + url + "\" frameborder=\"0\" " +
                                "style=\"overflow:hidden;overflow-x:hidden;overflow-y:hidden;height:100%;width:100%;position:absolute;top:0px;left:0px;right:0px;bottom:0px\"" +
                                " height=\"" + frameHeight + "px\"" +
                                " width=\"100%\"></iframe> \n")
                        .append("  </body>\n")
                        .append("</html>");

                webView.loadDataWithBaseURL("file:///" + baseUrl, content.toString(), "text/html", "UTF-8", null);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view so a submission that finishes later does not call closeUnit on this
        // destroyed view.
        presenter.detachView();

        destroyWebView(webView);
        // Runs after the WebView is torn down and restores the policy saved in onCreate.
        restoreStrictMode();
    }

    @Override
    public void onResume() {
        super.onResume();

        WebViewUtils.resumeWebView(webView);
    }

    @Override
    public void onPause() {
        super.onPause();

        WebViewUtils.pauseWebView(webView);
    }


    /**
     * Bind the views individually, in case they have not been bound yet.
     */
    private void bindViews() {

        // Fallback for when the ButterKnife fields are still null, for example if loadHtml runs
        // before or without binding.
        if (webView == null) {
            webView = rootView.findViewById(R.id.webview);
        }
        if (progressBar == null) {
            progressBar = rootView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Pull-to-refresh is turned off in onCreateView, so this stays empty.
     */
    @Override
    public void onRefresh() {

    }


    private void showUnsupportedTypeError() {
        ViewUtils.showPopupUnit(getString(R.string.unit_error_type_not_supported), R.drawable.ic_popup_mobile_unavailable,
                getActivity().getSupportFragmentManager(), R.id.container_overlay);
    }
   @Override
    public void closeUnit() {
        // Called by the presenter after a submission returns a result. The activity is null once
        // the fragment is detached, hence the check.
        UnitActivity unitActivity = (UnitActivity) getActivity();

        if (unitActivity != null) {unitActivity.setUnitEnabled(false);}
    }

    /**
     * Exposed to page JavaScript as "JSInterface" only for wrapped local units.
     */
    private class ScormJsInterface {

        Context context;

        ScormJsInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void commit(String jsonData) {
            // Lenient parsing with the custom deserializer builds an Account from the page's JSON.
            Account scormData = new GsonBuilder().setLenient()
                    .registerTypeAdapter(Account.class, new ScormDataDeserializer())
                    .create()
                    .fromJson(jsonData, Account.class);

              // Unparseable or empty input gives no Account and no submission. A non-null score is
              // turned into text, for example 85 → "85".
              if (scormData != null) {
                presenter.commitResult(attemptKey,courseId,lessonId,scormData.getLessonStatus(),scormData.getTotalTime(),scormData.getScore() == null ? null : ""+scormData.getScore(),scormData.getLessonLocation(),scormData.getInteractions(),scormData.getObjectives());
            }
        }
    }

    //region util methods
    /**
     * Enables {@link android.os.StrictMode} and saves its state, in order to be switched off when the fragment "dies".<br/>
     * This is going to print log messages if the developer is using any unsafe code
     */
    private void enableStrictMode() {

        // Saved before any change. Below Android N the policy is only saved, not replaced.
        this.savedVmPolicy = StrictMode.getVmPolicy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }
    }

    /**
     * Restores the saved {@link android.os.StrictMode} VM policy, or enables the defaults if none was saved
     */
    private void restoreStrictMode() {

        // Restores only on Android N and above, the same versions on which enableStrictMode
        // changed the policy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (this.savedVmPolicy != null) {
                StrictMode.setVmPolicy(this.savedVmPolicy);
            } else {
                StrictMode.enableDefaults();
            }
        }
    }

    /**
     * Escapes a value for use inside a double-quoted JavaScript string literal. {@code null} stays {@code null}.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled. For example, a"b becomes a\"b, and "</script>" inside data becomes
        // "<\/script>", which cannot end the enclosing script block.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("</", "<\\/");
    }
    //endregion

}
