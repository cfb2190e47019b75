package com.ixnolor.android.data.model.db;

/**
 * Whether the user has accepted the terms.
 */
public class TermsAcceptance {

    private boolean accepted;

    public TermsAcceptance() {
    }

    public boolean isAccepted() {
        return accepted;
    }
}
