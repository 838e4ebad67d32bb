package com.pelsavio.iotsmartchecker;

import java.io.File;

/**
 * Makes the script folder ready for the download: it exists and has room for the package and
 * its extracted files. Sets 20003 when it can't.
 */
class PreProcessState extends State {
    private final String TAG = PreProcessState.class.getSimpleName();

    private static PreProcessState instance = new PreProcessState();

    public static State getInstance() {
        return instance;
    }

    @Override
    public State getNextState() {
        return DownloadState.getInstance();
    }

    @Override
    public void onHandle(UpdateHandler handler) {
        if (isSkip(handler.getContext().getError())) {
            Logger.LOGD(TAG, "skip " + toString());
            return;
        }

        File folder = new File(NmapUtils.getInstance().getScriptFolder());
        long needed = handler.getContext().zipSize + handler.getContext().plainSize;
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Logger.LOGW(TAG, "can't create " + folder);
            handler.getContext().setError(20003);
        } else if (folder.getUsableSpace() < needed) {
            Logger.LOGW(TAG, "no room for " + needed + " bytes in " + folder);
            handler.getContext().setError(20003);
        }
    }

    @Override
    public String toString() {
        return "PreProcess State";
    }
}
