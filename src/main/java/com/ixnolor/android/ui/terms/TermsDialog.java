/*
 * Shows a full-screen dialog that the user cannot cancel. It loads terms HTML into a WebView and
 * lets the user accept or decline. The load subscription and both button subscriptions are created
 * in onResume, held in one CompositeSubscription and cleared in onPause. Because the instance is
 * retained, the view model, the subscriptions and the accepted subject outlive configuration
 * changes. Accepting checks connectivity, asks the view model for the acceptance state, persists
 * acceptance, emits true on acceptedObservable and dismisses. Declining, or any failure, dismisses
 * the dialog, and failures also show a toast.
 */
package com.ixnolor.android.ui.terms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.jakewharton.rxbinding.view.RxView;
import com.ixnolor.android.R;
import com.ixnolor.android.data.model.db.TermsAcceptance;
import com.ixnolor.android.data.model.db.TermsContent;
import com.ixnolor.android.util.WebViewUtils;
import com.ixnolor.android.util.network.NetworkErrors;
import timber.log.Timber;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

@SuppressWarnings("WeakerAccess") public class TermsDialog extends DialogFragment {

    @BindView(R.id.loading_bar) ProgressBar loadingBar;
    @BindView(R.id.webview_terms) WebView termsWebview;
    @BindView(R.id.button_accept) Button acceptButton;
    @BindView(R.id.button_decline) Button declineButton;

    private TermsViewModel viewModel;
    private Unbinder binder;
    /**
     * Last known WebView content height. A value of 0 means nothing has been rendered, which makes
     * loadTerms fetch again.
     */
    private int contentHeight = 0;
    /**
     * Cleared rather than unsubscribed in onPause, so the same instance still accepts new
     * subscriptions on the next onResume.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Created once per instance, so with the retained instance a caller subscribed through
     * acceptedObservable keeps the same subject across rotation.
     */
    private PublishSubject<Boolean> acceptedSubject;

    public TermsDialog() {
        this.acceptedSubject = PublishSubject.create();
    }

    /**
     * Shows the dialog under the tag terms_tag and returns it, so the caller can subscribe to
     * acceptedObservable.
     */
    public static TermsDialog show(FragmentManager fm) {
        TermsDialog dialog = new TermsDialog();
        dialog.show(fm, "terms_tag");
        return dialog;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this fragment instance across configuration changes, so fields such as
        // contentHeight and acceptedSubject survive instead of being rebuilt.
        setRetainInstance(true);
        View root = inflater.inflate(R.layout.layout_terms, container, false);
        bindViews(root);
        return root;
    }

    private void bindViews(View root) {
        binder = ButterKnife.bind(this, root);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViewModel();
        initialize();
    }

    private void initViewModel() {
        // Scoped to this fragment, so repeated calls return the same TermsViewModel along with its
        // cached terms.
        viewModel = ViewModelProviders.of(this).get(TermsViewModel.class);
    }

    private void initialize() {
        // Back presses and outside taps cannot close the dialog. Only decline, an error or a
        // successful accept dismisses it.
        setCancelable(false);
    }

    @Override public void onResume() {
        super.onResume();
        // Runs before subscribing, and does nothing while no dialog or window exists yet.
        resizeWindow();
        subscribe();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the height from the WebView at save time so that loadTerms can tell whether the
        // rendered page survived.
        contentHeight = termsWebview.getContentHeight();
        outState.putInt("content_height_key", contentHeight);
    }

    @Override public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            contentHeight = savedInstanceState.getInt("content_height_key", 0);
        }
    }

    private void resizeWindow() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void subscribe() {
        loadTerms();
        subscribeAccept();
        subscribeDecline();
    }

    private void loadTerms() {
        // Reloads when nothing was rendered (height 0) or the WebView height differs from the
        // stored one. For example, stored 1200 and WebView 1200 skips the fetch, while stored 1200
        // and WebView 0 reloads.
        if (contentHeight != termsWebview.getContentHeight() || contentHeight == 0) {
            // HTML preparation and wrapping run on the io scheduler, and only the WebView load
            // returns to the main thread. Any error in the chain dismisses the dialog.
            subscriptions.add(viewModel.getTerms()
                    .flatMap(TermsDialog::termsToObservable)
                    .observeOn(Schedulers.io())
                    .map(WebViewUtils::prepareHtml).map(WebViewUtils::wrapHtml)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showTerms, this::onLoadError));
        }
    }

    private static Observable<String> termsToObservable(TermsContent terms) {
        // Null content becomes an empty stream, so nothing is shown and no error is raised.
        if (terms.getContent() != null) {
            return Observable.just(terms.getContent());
        } else {
            return Observable.empty();
        }
    }

    private void showTerms(String content) {
        // The asset base URL lets relative references in the HTML resolve against the app's
        // assets.
        termsWebview.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
    }

    private void subscribeDecline() {
        // throttleFirst drops extra taps within one second. Declining only dismisses and never
        // emits on acceptedSubject.
        subscriptions.add(RxView.clicks(declineButton).throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(this::onDeclineClicked, this::onLoadError));
    }

    private void onDeclineClicked(Void v) {
        dismiss();
    }

    private void onLoadError(Throwable error) {
        // Shared by load errors, decline errors and a refused acceptance, so each of these closes
        // the dialog.
        dismiss();
        showError(error, R.string.general_error);
    }

    private void showError(Throwable error, int resId) {
        // A null error, as passed for offline or refused acceptance, skips logging but still shows
        // the toast.
        if (error != null) {
            Timber.e(error, getString(resId));
        }
        Toast.makeText(getContext(), resId, Toast.LENGTH_LONG).show();
    }

    private void subscribeAccept() {
        // doOnNext disables the buttons before the acceptance request. An error from the request
        // ends this subscription, so taps are ignored until the next onResume subscribes again.
        subscriptions.add(RxView.clicks(acceptButton).throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .doOnNext(this::onAcceptClicked)
                .flatMap(this::acceptIfOnline)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAcceptResult, this::onAcceptError));
    }

    private void onAcceptClicked(Void v) {
        showLoading();
    }

    @SuppressWarnings("TypeMayBeWeakened") private Observable<TermsAcceptance> acceptIfOnline(Void v) {
        // When offline, this shows a toast and returns an empty stream, which keeps the click
        // chain subscribed for later taps.
        if (NetworkErrors.isConnected(getContext())) {
            return viewModel.acceptance();
        } else {
            hideLoadingAndShowError(null, R.string.tos_need_to_be_online_for_accept);
            return Observable.empty();
        }
    }

    private void onAcceptError(Throwable error) {
        // Any failure from the acceptance request re-enables the buttons before the network error
        // toast is shown.
        hideLoadingAndShowError(error, R.string.error_no_network);
    }

    private void onAcceptResult(TermsAcceptance terms) {
        hideLoading();
        // Only an explicitly accepted result persists acceptance, notifies subscribers and closes.
        // A null or not-accepted result falls through to onLoadError(null).
        if (terms != null && terms.isAccepted()) {
            viewModel.accept();
            acceptedSubject.onNext(true);
            dismiss();
        } else {
            onLoadError(null);
        }
    }

    private void hideLoadingAndShowError(Throwable error, int resId) {
        hideLoading();
        showError(error, resId);
    }

    private void showLoading() {
        // The null check covers calls after unbindViews has nulled the bound view fields.
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
            disableButtons();
        }
    }

    private void hideLoading() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
            enableButtons();
        }
    }

    private void enableButtons() {
        if (acceptButton != null && declineButton != null) {
            acceptButton.setText(R.string.accept);
            acceptButton.setEnabled(true);
            declineButton.setEnabled(true);
        }
    }

    private void disableButtons() {
        if (acceptButton != null && declineButton != null) {
            // The accept label is blanked while loading and restored to R.string.accept by
            // enableButtons.
            acceptButton.setText("");
            acceptButton.setEnabled(false);
            declineButton.setEnabled(false);
        }
    }

    @Override public void onPause() {
        // Clearing before super stops pending loads and acceptance results from reaching the views
        // while paused.
        unsubscribeAll();
        super.onPause();
    }

    private void unsubscribeAll() {
        if (subscriptions != null) {
            subscriptions.clear();
        }
    }

    @Override public void onDestroy() {
        // Releases the ButterKnife bindings, which nulls the view fields that showLoading and
        // hideLoading check.
        unbindViews();
        super.onDestroy();
    }

    private void unbindViews() {
        if (binder != null) {
            binder.unbind();
        }
    }

    public Observable<Boolean> acceptedObservable() {
        // Backed by a PublishSubject, so subscribers receive only the true values emitted after
        // they subscribe, and an earlier acceptance is not replayed.
        return acceptedSubject.asObservable();
    }

}
