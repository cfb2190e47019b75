/*
 * Supplies terms content and acceptance state to TermsDialog and records acceptance. It caches
 * fetched terms so a dialog that is retained or rotated reads them without fetching again.
 */
package com.ixnolor.android.ui.terms;

import com.ixnolor.android.data.model.db.TermsAcceptance;
import com.ixnolor.android.data.model.db.TermsContent;
import com.ixnolor.android.ui.base.BaseViewModel;

import rx.Observable;

@SuppressWarnings({"WeakerAccess", "ClassCanBeStatic"}) public class TermsViewModel extends BaseViewModel {

    private TermsContent terms;

    // Fetches once and caches the emitted terms. Later calls replay the cache without going to
    // the server.
    Observable<TermsContent> getTerms() {
        if (terms == null) {
            return dataStore.getUnitUpdates().doOnNext(this::setTerms);
        } else {
            return Observable.just(terms);
        }
    }

    private void setTerms(TermsContent terms) {
        this.terms = terms;
    }

    // Reads acceptance from the data store's course update stream. TermsDialog calls this once per
    // accept tap that passes the connectivity check.
    Observable<TermsAcceptance> acceptance() {
        return dataStore.getCourseUpdates();
    }

    // Sets the accepted flag and commits it. TermsDialog calls this only after an accepted result.
    void accept() {
        repository.setAccepted(true);
        repository.commit();
    }

}
