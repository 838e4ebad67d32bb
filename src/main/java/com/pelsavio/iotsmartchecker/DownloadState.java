/*
 * Downloads the update package that CheckState found, then hands over to PostProcessState. It does
 * nothing when isSkip accepts the context's current error. Otherwise it builds a target path in
 * the script folder from the URL's archive name and records it in the context. A null response or
 * HttpException sets error 20002.
 */
package com.pelsavio.iotsmartchecker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DownloadState extends State {
    private final String TAG = DownloadState.class.getSimpleName();

    private static DownloadState instance = new DownloadState();

    public static State getInstance(){
        return instance;
    }

    @Override
    public State getNextState() {
        return PostProcessState.getInstance();
    }

    @Override
    public void onHandle(UpdateHandler handler) {
        if (isSkip(handler.getContext().getError())) {
            Logger.LOGD(TAG, "skip " + toString());
            return;
        }

        String targetPath = NmapUtils.getInstance().getScriptFolder();
        targetPath += "/" + getDownloadFileName(handler.getContext().url);
        // The path is stored before the download starts, so the context holds it even when the
        // download fails.
        handler.getContext().downloadFilePath = targetPath;
        HttpClientEx client = new HttpClientEx();
        try {
            HttpClient.ResponseData response = client.download(null, handler.getContext().url, null, targetPath);
            if (response == null) {
                handler.getContext().setError(20002);
            }

        } catch (HttpException e) {
            handler.getContext().setError(20002);
            Logger.LOGE(TAG, "failed to download package", e);
        }
    }

    @Override
    public String toString() {
        return "Download State";
    }

    /**
     * Returns the first substring of the URL that the archive pattern matches. For example,
     * ".../pkg/1.2.3.tar.gz" yields "1.2.3.tar.gz". With no match the name is "", and the target
     * path ends at the folder followed by "/".
     */
    private String getDownloadFileName(String url) {
        String FILE_NAME_PATTERN = "([0-9]+.[0-9]+.[0-9]+.tar.gz)";
        String result = "";
        Pattern pattern = Pattern.compile(FILE_NAME_PATTERN);
        Matcher matcher = pattern.matcher(url);

        if(matcher.find()){
            result = matcher.group(0);
        }
        return result;
    }

}
