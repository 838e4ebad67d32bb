package com.pelsavio.iotsmartchecker;

import android.content.Context;

import java.io.File;

/**
 * Where the checker's scripts live: the folder "scripts" in the app's files folder. Its
 * manifest.json names the installed script version.
 */
class NmapUtils {
    private static NmapUtils instance = new NmapUtils();

    private String scriptFolder;

    static NmapUtils getInstance() {
        return instance;
    }

    void init(Context context) {
        scriptFolder = new File(context.getFilesDir(), "scripts").getPath();
    }

    String getScriptFolder() {
        return scriptFolder;
    }
}
