/*
 * This activity shows one course. It reads the course id from the launching intent, builds tab
 * pages for it, and fills the header, description, image, progress ribbon and, on tablets, a
 * resume button once the view model reports a loaded course. On each resume it asks the view model
 * to load the course and subscribes to download state and course results. Those results toggle a
 * download spinner and a completion notification, and errors end loading and the spinner. All
 * subscriptions go into the inherited subscriptions collection, and on creation a signed-in user
 * who has not accepted the terms is shown them.
 */
package com.ixnolor.android.ui.course;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.ixnolor.android.R;
import com.ixnolor.android.data.model.db.Course;
import com.ixnolor.android.data.model.db.Grade;
import com.ixnolor.android.data.model.entity.ApiResource;
import com.ixnolor.android.ui.base.BaseOfflineActivity;
import com.ixnolor.android.ui.course.CourseViewModel.DownloadingState;
import com.ixnolor.android.ui.course.tabs.adapter.CourseTabsAdapter;
import com.ixnolor.android.ui.course.tabs.adapter.CourseTabsAdapterFactory;
import com.ixnolor.android.ui.terms.TermsDialog;
import com.ixnolor.android.util.CookieUtils;
import com.ixnolor.android.util.network.NetworkErrors;
import com.ixnolor.android.util.view.FadingEdgeTextView;
import com.ixnolor.android.util.view.FeedbackView;
import com.ixnolor.android.util.view.NotificationView;
import com.ixnolor.android.util.view.ViewUtils;

import rx.Observable;
import rx.Observer;

/**
 * The offline base makes offline and unit-update callbacks stop loading. setLoading itself is left
 * empty here, so those calls only trigger the popup and spinner work.
 */
public class CourseActivity extends BaseOfflineActivity {

    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    @BindView(R.id.layout_app_bar)
    AppBarLayout appBarLayout;

    @BindView(R.id.toolbar_course)
    Toolbar toolbar;

    @BindView(R.id.course_overview)
    ViewGroup courseOverview;

    @BindView(R.id.notification_view)
    NotificationView notificationView;

    @BindView(R.id.feedback_view)
    FeedbackView feedbackView;

    @BindView(R.id.image)
    ImageView courseImage;

    @BindView(R.id.text_view_toolbar_title)
    TextView toolbarTitleTextView;

    @BindView(R.id.text_title)
    TextView courseTitleTextView;

    @BindView(R.id.text_description)
    FadingEdgeTextView courseDescription;

    @BindView(R.id.progress_percentage)
    TextView progressPercentage;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.description_loading_progressBar)
    ProgressBar descriptionLoadingProgressBar;

    @BindView(R.id.button_download)
    ImageButton downloadButton;

    @BindView(R.id.spinner_download)
    ImageView downloadImageView;

    @BindView(R.id.image_ribbon)
    ImageView courseImageRibbon;

    @BindView(R.id.view_pager)
    ViewPager viewPager;

    private CourseViewModel viewModel;

    private Button resumeButton;
    private FrameLayout resumeContainer;
    /**
     * On the first onResume, loadCourse gets false as its first argument. Every later resume
     * passes true.
     */
    private boolean firstResume = true;
    /**
     * This lets the description spinner appear only on the first description load. Later loads
     * replace the text without showing it.
     */
    private boolean descriptionLoading = true;

    /**
     * The id is stored under "course_id", and loadCourseFromIntent reads it back.
     */
    public static Intent createIntent(Context context, Integer courseId) {
        Intent intent = new Intent(context, CourseActivity.class);
        intent.putExtra("course_id", courseId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_course);
        // This must follow setContentView so ButterKnife finds the bound views. It must also come
        // before setUp, which uses the view model.
        injectDependencies();
        setUp();
    }

    private void injectDependencies() {
        getComponent().inject(this);
        ButterKnife.bind(this);
        viewModel = ViewModelProviders.of(this).get(CourseViewModel.class);
    }

    /**
     * loadCourseFromIntent gives the view model its course id and builds the pager. If the intent
     * has no extras, it leaves the activity, but the rest of this setup still runs in the same
     * call.
     */
    private void setUp() {
        sendAliveSignal();
        loadCourseFromIntent();
        setupToolbar();
        setupDownloadButton();
        showTermsIfNotAccepted();
    }

    // A signed-in user who has not accepted the terms sees them over the course (BaseViewModel.loadTerms).
    private void showTermsIfNotAccepted() {
        Grade user = viewModel.getRepository().getUser();
        if (user != null) {
            // The result is observed on the main thread because it may show a dialog. The
            // subscription is kept with the others so the base class can manage it.
            subscriptions.add(viewModel.loadTerms(user.isTermsAccepted())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(terms -> {
                        if (!terms.isAccepted()) TermsDialog.show(getSupportFragmentManager());
                    }, throwable -> timber.log.Timber.e(throwable, "Could not load the terms")));
        }
    }

    private void sendAliveSignal() {
        viewModel.sendAliveSignal();
    }

    private void loadCourseFromIntent() {
        if (getIntent().getExtras() != null) {
            // getInt returns 0 when the key is absent from extras that exist, so an intent with
            // other extras passes 0 as the course id.
            int courseId = getIntent().getExtras().getInt("course_id");
            viewModel.setCourseId(courseId);
            setupViewPager(courseId);
        } else {
            // Without extras there is no course to show, so the screen leaves.
            onBackPressed();
            finish();
        }
    }

    private void setupViewPager(int courseId) {
        if (this.viewPager != null) {
            initViewPager(this.viewPager, courseId);
        }
    }

    private void initViewPager(ViewPager viewPager, int courseId) {
        CourseTabsAdapter viewPagerAdapter = CourseTabsAdapterFactory.create(this, getSupportFragmentManager(), courseId);
        viewPager.setAdapter(viewPagerAdapter);
        // As many neighbouring pages as the adapter asks for are kept alive, so switching tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(viewPagerAdapter.getPageLimit());

        applyLayoutBehavior(viewPager, viewPagerAdapter);
        setupTabs(viewPager, viewPagerAdapter);
    }

    private void applyLayoutBehavior(ViewPager viewPager, CourseTabsAdapter viewPagerAdapter) {
        // The adapter decides how the app bar and pager scroll together, through CoordinatorLayout
        // behaviours set on both views' layout params.
        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) this.appBarLayout.getLayoutParams();
        if (appBarLayoutParams != null) {
            appBarLayoutParams.setBehavior(viewPagerAdapter.getAppBarBehavior());
        }

        CoordinatorLayout.LayoutParams viewPagerlayoutParams = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
        if (viewPagerlayoutParams != null) {
            viewPagerlayoutParams.setBehavior(viewPagerAdapter.getPagerBehavior());
        }

        // On phones, an adapter whose overview is not scrollable clears the overview's scroll
        // flags, so it no longer collapses with the content.
        if (!getResources().getBoolean(R.bool.tablet)) {
            AppBarLayout.LayoutParams courseOverviewLayoutParams = (AppBarLayout.LayoutParams) courseOverview.getLayoutParams();
            if (courseOverviewLayoutParams != null && !viewPagerAdapter.isOverviewScrollable()) {
                courseOverviewLayoutParams.setScrollFlags(0);
            }
        }
    }

    private void setupTabs(ViewPager viewPager, CourseTabsAdapter viewPagerAdapter) {
        // If binding left the tab layout null, it is looked up directly.
        if (tabLayout == null) {
            tabLayout = findViewById(R.id.tab_layout);
        }

        // An adapter without tabs hides the strip entirely, and no tab listener is added.
        if (viewPagerAdapter.hasTabs()) {
            tabLayout.setupWithViewPager(viewPager);
            styleTabs(tabLayout);
            tabLayout.addOnTabSelectedListener(createTabListener());
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    private void styleTabs(TabLayout tabLayout) {
        // Each tab gets its own TextView so weight and alpha can change with selection. Tab 0
        // starts bold and fully opaque as the selected one, and the rest start normal.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                TextView textView = new TextView(this);
                textView.setTextAppearance(this, R.style.IxnoLorTheme2_UnitsTheme_Tabs_Text);
                tab.setCustomView(textView);
                textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                textView.setText(tab.getText());
                if (i == 0) {
                    textView.setTypeface(null, Typeface.BOLD);
                    setTabSelected(textView, true);
                } else {
                    setTabSelected(textView, false);
                }
            }
        }
    }

    private TabLayout.OnTabSelectedListener createTabListener() {
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (viewPager == null) return;
                viewPager.setCurrentItem(tab.getPosition());

                TextView textView = (TextView) tab.getCustomView();
                if (textView == null) return;
                textView.setTypeface(null, Typeface.BOLD);
                setTabSelected(textView, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The label of the tab being left goes back to normal weight, and setTabSelected
                // dims it in dark mode.
                TextView textView = (TextView) tab.getCustomView();
                if (textView == null) return;
                textView.setTypeface(null, Typeface.NORMAL);
                setTabSelected(textView, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
    }

    private void setTabSelected(TextView textView, boolean isSelected) {
        if (textView == null) return;

        // A selected label always has alpha 1. An unselected label has 1 in light mode and 0.5 in
        // dark mode, so dimming marks the selection only in dark mode.
        if (isSelected || !ViewUtils.isDarkMode(this)) {
            textView.setAlpha(1f);
        } else {
            textView.setAlpha(0.5f);
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupDownloadButton() {
        downloadButton.setOnClickListener(this::onDownloadClicked);
    }

    private void onDownloadClicked(View view) {
        // Taps while offline are ignored. Otherwise the view model's state becomes INITIATED,
        // which observeDownloadState turns into the spinner.
        if (!NetworkErrors.isConnected(this)) return;
        viewModel.setDownloadingState(CourseViewModel.DownloadingState.INITIATED);
    }

    /**
     * The button is swapped for an endlessly rotating image until a later state calls
     * hideDownloadSpinner.
     */
    private void showDownloadSpinner() {
        downloadButton.setVisibility(View.GONE);
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_infinite);
        downloadImageView.startAnimation(rotate);
        downloadImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back. Every item reports as handled because the method
        // always returns true.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Each restart sends the alive signal again, in addition to the one sent from setUp at
        // creation.
        sendAliveSignal();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both streams are subscribed on every resume, after the load request has been made.
        syncCourseState();
        observeState();
    }

    @Override
    protected void resetViews() {
        super.resetViews();
        if (feedbackView != null) {
            feedbackView.reset();
        }
    }

    private void syncCourseState() {
        // The second argument is always false from this screen.
        viewModel.loadCourse(!firstResume, false);
        firstResume = false;
    }

    private void observeState() {
        observeDownloadState();
        observeCourseResult();
    }

    private void observeDownloadState() {
        // onBackpressureLatest keeps only the newest state if states arrive faster than they are
        // handled.
        subscriptions.add(viewModel.observeDownloadingState().onBackpressureLatest().subscribe(new Observer<DownloadingState>() {
            @Override
            public void onError(Throwable throwable) {
                timber.log.Timber.e(throwable, "Could not retrieve downloading state");
                hideDownloadSpinner();
            }

            @Override
            public void onCompleted() {
                // do nothing
            }

            @Override
            public void onNext(DownloadingState downloadingState) {
                // INITIATED shows the spinner and hides any completion notice. STARTED, ERROR and
                // IN_PROGRESS restore the button, and any other state leaves the views unchanged.
                if (downloadingState == DownloadingState.INITIATED) {
                    showDownloadSpinner();
                    hideNotification();
                }

                if (downloadingState == DownloadingState.STARTED ||
                        downloadingState == DownloadingState.ERROR ||
                        downloadingState == DownloadingState.IN_PROGRESS) {
                    hideDownloadSpinner();
                }
            }
        }));
    }

    private void hideDownloadSpinner() {
        // This acts only while the spinner is visible. The reset is posted to the image view's
        // queue, so it runs on the UI thread after work already queued there.
        if (downloadImageView != null && downloadImageView.getVisibility() == View.VISIBLE) {
            downloadImageView.post(this::resetDownloadViews);
        }
    }

    private void resetDownloadViews() {
        if (downloadImageView != null) {
            downloadImageView.clearAnimation();
            downloadImageView.setVisibility(View.GONE);
        }

        if (downloadButton != null) {
            // The button's icon is reset to the plain download image when it reappears.
            downloadButton.setImageResource(R.drawable.ic_unit_download);
            downloadButton.setVisibility(View.VISIBLE);
        }
    }

    private void observeCourseResult() {
        subscriptions.add(viewModel.observeCourseResource().subscribe(new Observer<ApiResource<Course>>() {
            @Override
            public void onNext(ApiResource<Course> result) {
                // Only SUCCESS and ERROR change the screen. Every other status falls through to
                // default and is ignored.
                switch (result.getStatus()) {
                    case SUCCESS:
                        onCourseLoaded(result);
                        break;
                    case ERROR:
                        handleCourseError(result);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onCompleted() {
                // do nothing
            }

            @Override
            public void onError(Throwable throwable) {
                // do nothing
            }
        }));
    }

    private void onCourseLoaded(ApiResource<Course> apiResource) {
        Course course = apiResource.getData();
        // A missing course, or one whose isValid is false, closes the screen instead of being
        // bound.
        if (course == null || !course.isValid()) {
            onBackPressed();
            finish();
            return;
        }

        // bindCourse stores the course in the view model before updateCompletion compares against
        // it. The resume button is set up only on tablets.
        bindCourse(course);
        updateCompletion(course);

        if (ViewUtils.isTablet(this)) {
            setupResume(course);
        }
    }

    private void bindCourse(Course course) {
        viewModel.setCourse(course);

        bindCourseHeader();
        bindFeedback(course);

        setTitle(course.getName());
        updateViewModelTitle(course.getName());
        loadDescription(course.getDescription());
        loadImage(course.getImageUrl());
        bindRibbon(course);
    }

    private void setupResume(Course course) {
        resumeButton = findViewById(R.id.course_button_resume);
        resumeContainer = findViewById(R.id.course_container_resume);

        boolean isMobile = CookieUtils.isMobile();
        // The resume button shows only outside mobile mode, when the course has incomplete units
        // and the layout has the button. In every other case its container is hidden.
        if (!isMobile && viewModel.hasIncompleteUnits(course.getUnits()) && resumeButton != null) {
            timber.log.Timber.v("LastViewedUnit: " + course.getLastViewedUnitId());
            resumeButton.setText(viewModel.getActionLabelRes(course));
            showResume();
            setupResumeClick(course.getLastViewedUnitId());
        } else {
            hideResume();
        }
    }

    private void setupResumeClick(Integer lastViewedUnitId) {
        if (resumeButton == null) return;
        // The last viewed unit id is captured when the listener is set, so each successful load
        // replaces the listener with the id from that load.
        resumeButton.setOnClickListener(view -> onResumeClicked(lastViewedUnitId, view));
    }

    private void onResumeClicked(Integer lastViewedUnitId, View view) {
        viewModel.publishResumeUnit(lastViewedUnitId);
    }

    private void hideResume() {
        if (resumeContainer != null) {
            resumeContainer.setVisibility(View.GONE);
        }
    }

    private void showResume() {
        if (resumeContainer != null) {
            resumeContainer.setVisibility(View.VISIBLE);
        }
    }

    private void bindCourseHeader() {
        // The title text is hidden on every device. Only phones drop the description's top margin
        // and cap it at four lines with a fading bottom edge.
        if (this.courseTitleTextView != null) {
            this.courseTitleTextView.setVisibility(View.GONE);
        }

        if (courseDescription != null && !ViewUtils.isTablet(this)) {
            ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) courseDescription.getLayoutParams());
            layoutParams.topMargin = 0;
            courseDescription.setMaxLines(4);
            courseDescription.setBottomFadingEdge(true);
        }
    }

    private void bindFeedback(Course course) {
        bindFeedbackView(course);
        setupOverviewClick();
    }

    private void bindFeedbackView(Course course) {
        if (feedbackView != null) {
            // The feedback view gets the course name, image and HTML description and is marked not
            // cancelable. showFeedback makes it visible.
            feedbackView.setTitle(course.getName(), true);
            feedbackView.setCancelable(false);
            feedbackView.setContent(FeedbackView.ContentType.HTML_TEXT_WITH_IMAGE, course.getImageUrl(), course.getDescription(), null);
        }
    }

    private void setupOverviewClick() {
        // On phones, tapping the course overview makes the feedback view visible. Tablets get no
        // click handler.
        if (courseOverview != null && !ViewUtils.isTablet(this)) {
            courseOverview.setOnClickListener(this::showFeedback);
        }
    }

    private void showFeedback(View view) {
        if (feedbackView != null) feedbackView.setVisibility(View.VISIBLE);
    }

    private void setTitle(String name) {
        toolbarTitleTextView.setText(name);
    }

    private void updateViewModelTitle(String title) {
        // The course name is also handed to the view model as its title.
        viewModel.setTitle(title);
    }

    private void loadDescription(String description) {
        // Only Observable.just emits on the computation scheduler. Because map comes after
        // observeOn, parseDescription and showDescription both run on the main thread.
        // onDescriptionStart runs on the thread that subscribes.
        subscriptions.add(
                Observable.just(description)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnSubscribe(this::onDescriptionStart)
                        .map(this::parseDescription)
                        .subscribe(this::showDescription, this::onDescriptionError)
        );
    }

    private void onDescriptionStart() {
        if (descriptionLoading) {
            setDescriptionLoading(true);
            descriptionLoading = false;
        }
    }

    private Spanned parseDescription(String description) {
        // The description is cleaned and formatted, then parsed as HTML in compact mode, which
        // separates block elements with single line breaks.
        String encoded = CookieUtils.formatHtml(this, CookieUtils.cleanHtml(description));
        return androidx.core.text.HtmlCompat.fromHtml(encoded, Html.FROM_HTML_MODE_COMPACT);
    }

    private void showDescription(Spanned description) {
        setDescriptionLoading(false);
        this.courseDescription.setText(description);

        // Links in the description are tappable only on tablets. On phones the movement method is
        // set to null.
        this.courseDescription.setMovementMethod(ViewUtils.isTablet(this) ? LinkMovementMethod.getInstance() : null);
    }

    private void onDescriptionError(Throwable throwable) {
        setDescriptionLoading(false);
        timber.log.Timber.e(throwable, "Couldn't set course description");
    }

    private void setDescriptionLoading(boolean isLoading) {
        this.descriptionLoadingProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void bindRibbon(Course course) {
        bindProgress(course);
        // A "completed" or "failed" status hides the percentage and shows the matching ribbon. Any
        // other status hides the ribbon and shows the progress as text, so a progress of 40 reads
        // "40%".
        switch (course.getStatus()) {
            case "completed":
                progressPercentage.setVisibility(View.INVISIBLE);
                setRibbon(R.drawable.ic_ribbon_completed);
                break;

            case "failed":
                progressPercentage.setVisibility(View.INVISIBLE);
                setRibbon(R.drawable.ic_ribbon_not_passed);
                break;

            default:
                courseImageRibbon.setVisibility(View.INVISIBLE);
                setProgressText(course.getProgress());
                break;

        }
    }

    private void bindProgress(Course course) {
        progressBar.setProgress(course.getProgress());
        ViewUtils.tintProgressBar(progressBar, course, this);
    }

    private void setProgressText(int progress) {
        // %s%% prints the number followed by a literal percent sign.
        progressPercentage.setText(String.format("%s%%", progress));
        progressPercentage.setVisibility(View.VISIBLE);
    }

    private void setRibbon(int drawable) {
        courseImageRibbon.setImageResource(drawable);
        courseImageRibbon.setVisibility(View.VISIBLE);
    }

    private void loadImage(String imageUrl) {
        // Picasso loads the image asynchronously into the header view.
        Picasso.with(courseImage.getContext()).load(NetworkErrors.buildUrl(imageUrl)).into(courseImage);
    }

    private void updateCompletion(Course course) {
        // In mobile mode, or with no course or status, the flag is left unchanged. A course that
        // is not completed sets the flag false. The first completed load with no flag yet sets it
        // true without a notice. A completed load after a false flag shows the notification once,
        // provided hasCompletionChanged agrees, and then sets the flag true. For example, loads
        // that report in progress and then completed set the flag false and then show the notice.
        if (CookieUtils.isMobile() || course == null || course.getStatus() == null) return;

        if (!course.getStatus().equalsIgnoreCase("completed")) {
            viewModel.setLoadedFlag(false);
            return;
        }
        if (viewModel.getLoadedFlag() == null) {
            viewModel.setLoadedFlag(true);
        } else if (viewModel.hasCompletionChanged(course) && !viewModel.getLoadedFlag()) {
            showNotification();
            viewModel.setLoadedFlag(true);
        }
    }

    private void showNotification() {
        // Visibility changes only when it differs, so repeated calls are no-ops.
        if (notificationView != null && notificationView.getVisibility() != View.VISIBLE) {
            notificationView.setVisibility(View.VISIBLE);
        }
    }

    private void hideNotification() {
        if (notificationView != null && notificationView.getVisibility() == View.VISIBLE) {
            notificationView.setVisibility(View.GONE);
        }
    }

    private void handleCourseError(ApiResource<Course> result) {
        // The resource's error is mapped by name onto the view model's ErrorType, so both enums
        // need matching constant names. Enum valueOf throws for a name with no match.
        CourseViewModel.ErrorType error = CourseViewModel.ErrorType.valueOf(result.getError().name());
        switch (error) {
            case ERROR_GENERAL:
            case ERROR_RULES_VALIDATION:
                onLoadError();
                break;
            case ERROR_COURSE_VIEW:
                // A course-view error that still carries a course is handled as an update: loading
                // stops and the spinner hides. Without data, it counts as a load error.
                if (result.getData() != null) {
                    onUnitUpdated(result.getData());
                } else {
                    onLoadError();
                }
                break;

            default:
                break;
        }
    }

    public void onLoadError() {
        // runOnUiThread keeps the view changes on the UI thread whichever thread calls this.
        runOnUiThread(this::onErrorUi);
    }

    private void onErrorUi() {
        setLoading(false);
        hideDownloadSpinner();
    }

    @Override
    public void onUnitUpdated(Course unit) {
        // The base stops loading on the UI thread, and then the spinner is hidden there too.
        super.onUnitUpdated(unit);
        runOnUiThread(this::hideDownloadSpinner);
    }

    @Override
    public void setLoading(boolean isLoading) {
    }
}
