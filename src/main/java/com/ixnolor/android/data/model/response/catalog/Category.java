/*
 * An empty class with no fields, constructors or methods declared.
 */
package com.ixnolor.android.data.model.response.catalog;

public class Category {
}
