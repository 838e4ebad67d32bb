package com.pelsavio.iotsmartchecker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Checks the downloaded package against the size and SHA-256 fingerprint the server gave,
 * extracts it into the script folder and checks that the installed version is now the manifest
 * version. Sets 20004 when any of that fails. The downloaded archive is removed afterwards.
 */
class PostProcessState extends State {
    private final String TAG = PostProcessState.class.getSimpleName();

    private static PostProcessState instance = new PostProcessState();

    public static State getInstance() {
        return instance;
    }

    @Override
    public State getNextState() {
        return AckState.getInstance();
    }

    @Override
    public void onHandle(UpdateHandler handler) {
        if (isSkip(handler.getContext().getError())) {
            Logger.LOGD(TAG, "skip " + toString());
            return;
        }

        UpdateHandler.UpdateContext context = handler.getContext();
        File archive = new File(context.downloadFilePath);
        try {
            if (archive.length() != context.zipSize) {
                Logger.LOGW(TAG, "size " + archive.length() + " is not " + context.zipSize);
                context.setError(20004);
            } else if (!sha256(archive).equalsIgnoreCase(context.fp)) {
                Logger.LOGW(TAG, "fingerprint mismatch");
                context.setError(20004);
            } else {
                extract(archive, new File(NmapUtils.getInstance().getScriptFolder()));
                String installed = UpdateHandler.getInstalledVersion();
                if (!installed.equals(context.manifestVersion)) {
                    Logger.LOGW(TAG, "installed version " + installed + " is not " + context.manifestVersion);
                    context.setError(20004);
                }
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.LOGE(TAG, "failed to install package", e);
            context.setError(20004);
        } finally {
            archive.delete();
        }
    }

    @Override
    public String toString() {
        return "PostProcess State";
    }

    private static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Extracts the folders and regular files of a tar.gz. */
    private static void extract(File archive, File folder) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(
                new GZIPInputStream(new BufferedInputStream(new FileInputStream(archive))))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else if (entry.isFile()) {
                    target.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(target)) {
                        HttpClient.copy(tar, os);
                    }
                }
            }
        }
    }
}
