package com.ixnolor.android.data.model.api.catalog;

public class TopicGroup {
}
