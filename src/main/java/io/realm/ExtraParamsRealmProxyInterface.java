/*
 * Accessor pair the copy and insert code uses for the scorm link.
 */
package io.realm;

public interface ExtraParamsRealmProxyInterface {
    com.ixnolor.android.data.model.db.Scorm realmGet$scorm();
    void realmSet$scorm(com.ixnolor.android.data.model.db.Scorm value);
}
