/*
 * An empty class with no fields, constructors or methods declared.
 */
package com.ixnolor.android.data.model.request;

public class IltRegistrationAction {
}
