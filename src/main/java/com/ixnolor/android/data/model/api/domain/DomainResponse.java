package com.ixnolor.android.data.model.api.domain;

public class DomainResponse {
}
