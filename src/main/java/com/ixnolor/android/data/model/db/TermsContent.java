package com.ixnolor.android.data.model.db;

/**
 * The terms text (HTML) and whether the user has accepted it.
 */
public class TermsContent {

    private String content;
    private boolean accepted;

    public TermsContent() {
    }

    public String getContent() {
        return content;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }
}
