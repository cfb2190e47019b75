package com.ixnolor.android.data.model.entity;

import java.util.ArrayList;
import java.util.List;

public class DomainListRequest {

    private List<DomainItem> domains;

    public DomainListRequest() {
    }

    // Copied into a list of the plain item type, which Gson writes by each item's own class.
    public void setDomains(List<? extends DomainItem> domains) {
        this.domains = domains != null ? new ArrayList<>(domains) : null;
    }
}
