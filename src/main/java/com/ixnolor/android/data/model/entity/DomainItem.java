package com.ixnolor.android.data.model.entity;

/**
 * An item of a submitted domain list. Unit progress records are what gets submitted.
 */
public interface DomainItem {
}
