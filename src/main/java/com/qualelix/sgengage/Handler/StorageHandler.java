package com.qualelix.sgengage.Handler;

import android.content.Context;

import java.io.File;

/**
 * Files the app downloads live in its own files folder, under messenger/ (shared through the
 * FileProvider in the manifest).
 */
public class StorageHandler {

    private final File folder;

    public StorageHandler(Context context) {
        folder = new File(context.getFilesDir(), "messenger");
    }

    /**
     * The path of fileName in the app's folder; the folder is made if absent, the file is not.
     */
    public String getAppFilePath(String fileName) {
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, fileName).getAbsolutePath();
    }
}
