/*
 * Holds a branch name and a list of Branch entries; neither has a setter, so both are read-only
 * through this class.
 */
package com.ixnolor.android.data.model.api.domain;

import java.util.List;

public class DomainInfo {

    private String branchName;
    private List<Branch> branches;

    public DomainInfo() {
    }

    public String getBranchName() {
        return branchName;
    }

    public List<Branch> getBranches() {
        return branches;
    }
}
