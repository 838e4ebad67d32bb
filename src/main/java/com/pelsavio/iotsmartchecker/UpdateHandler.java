package com.pelsavio.iotsmartchecker;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**
 * Runs one script update: Check → PreProcess → Download → PostProcess → Ack. Each state reads and
 * writes the shared context; error 0 means no error so far.
 */
class UpdateHandler {
    private static final String TAG = UpdateHandler.class.getSimpleName();
    static final String MANIFEST = "manifest.json";
    /** The version reported while no script package is installed. */
    static final String NO_VERSION = "0.0.0";

    static class UpdateContext {
        private int error;
        String scriptVersion;
        String manifestVersion;
        String url;
        String fp;
        long zipSize;
        long plainSize;
        String downloadFilePath;

        int getError() {
            return error;
        }

        void setError(int error) {
            this.error = error;
        }
    }

    private final UpdateContext context = new UpdateContext();

    UpdateHandler() {
        context.scriptVersion = getInstalledVersion();
    }

    UpdateContext getContext() {
        return context;
    }

    /**
     * Runs the chain to its end and returns the final error code.
     */
    int run() {
        State state = CheckState.getInstance();
        while (state != null) {
            Logger.LOGD(TAG, "handle " + state);
            state.onHandle(this);
            state = state.getNextState();
        }
        Logger.LOGI(TAG, "update done, error: " + context.getError());
        return context.getError();
    }

    static String getInstalledVersion() {
        File manifest = new File(NmapUtils.getInstance().getScriptFolder(), MANIFEST);
        if (!manifest.isFile()) {
            return NO_VERSION;
        }
        try {
            return ConfigGetter.getConfig(manifest.getPath()).getString("version");
        } catch (IOException | JSONException e) {
            Logger.LOGE(TAG, "failed to read " + manifest, e);
            return NO_VERSION;
        }
    }
}
