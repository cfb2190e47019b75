package com.ixnolor.android.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * Deletes everything the app keeps in its files folder (downloaded content among it); the
     * folder itself stays.
     */
    public static void clearFiles(Context context) {
        File[] files = context.getFilesDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            deleteRecursively(file);
        }
    }

    // A folder is emptied first, since only an empty folder can be deleted.
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
