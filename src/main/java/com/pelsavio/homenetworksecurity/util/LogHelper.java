/*
 * Gathers debug data into a zip file in the app's cache directory and returns the zip's path.
 * collectDebugLog prepares and empties a "logs" folder, then writes the optional state text and a
 * logcat dump into it. It zips whichever of the two files were written. The helpers report failure
 * by returning false or by printing the exception, so the caller decides from those booleans and
 * from the zip's final length. A null return means no usable zip was produced.
 */
package com.pelsavio.homenetworksecurity.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogHelper {
    private static final String TAG = "LogHelper";
    private static final int BUFFER_SIZE = 8192;

    private static final String LOG_DIR_NAME = "logs";
    private static final String STATE_FILE_NAME = "state.txt";
    private static final String LOG_FILE_NAME = "DiamondDebugLog.txt";
    private static final String ZIP_FILE_NAME = "DiamondDebugLog";


    /**
     * Returns the zip's absolute path, or null when the folder can't be prepared or cleared, no
     * file was written, the zip is missing or empty, or an IOException or NameNotFoundException
     * occurs. Example: key "abc", versionName "1.0" and versionCode 5 give
     * "abc-DiamondDebugLog-android-1.0.5.zip". A null or empty key drops the "abc-" prefix.
     */
    public static String collectDebugLog(Context context, String key, String state) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appVersion = packageInfo.versionName + "." + String.valueOf(packageInfo.versionCode);
            Log.d(TAG, "collectDebugLog token: " + key + ", version:" + appVersion);
            String cachePath = context.getCacheDir().getAbsolutePath();
            File dir = new File(cachePath, LOG_DIR_NAME);
            File logFile = new File(dir, LOG_FILE_NAME);
            File stateFile = new File(dir, STATE_FILE_NAME);

            if (!ensureDir(dir)) {
                return null;
            }

            // Clearing is required because the stream overload of createFile uses createNewFile
            // and refuses to write when the log file already exists. It also keeps zips from
            // earlier runs out of the folder. If any entry can't be deleted, the whole collection
            // returns null.
            if (!deleteFiles(dir.listFiles())) {
                return null;
            }

            List<String> files = new ArrayList<>();
            boolean result;

            // A missing or empty state writes no state file. A failed write only leaves it out of
            // the zip and doesn't stop the logcat step.
            if (state != null && state.length() > 0) {
                Log.d(TAG, "createStateFile state path: " + stateFile.getAbsolutePath());
                result = createFile(state, stateFile.getAbsolutePath());
                if (result) {
                    files.add(stateFile.getAbsolutePath());
                }
            }

            // "-d" makes logcat dump its current buffer and exit, so the process output ends and
            // the copy loop in createFile terminates.
            Process process = Runtime.getRuntime().exec("logcat -d -v long");
            Log.d(TAG, "collectDebugLog log path: " + logFile.getAbsolutePath());
            result = createFile(process.getInputStream(), logFile);
            if (result) {
                files.add(logFile.getAbsolutePath());
            }

            // With no file written, no zip is created and the method falls through to return null.
            if (files.size() > 0) {
                StringBuilder builder = new StringBuilder();
                if (key != null && key.length() > 0) {
                    builder.append(key).append("-");
                }

                builder.append(ZIP_FILE_NAME).append("-android-").append(appVersion).append(".zip");
                File zipLogFile = new File(dir, builder.toString());
                compressFile(files, zipLogFile);

                Log.d(TAG, "debug log zip path : "+ zipLogFile.getAbsolutePath() + ", size:" + zipLogFile.length());
                // compressFile swallows its errors, so an existing zip with non-zero length is the
                // only sign that compression worked.
                if (zipLogFile.exists() && zipLogFile.length() > 0) {
                    return zipLogFile.getAbsolutePath();
                }
            }
        } catch (IOException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Creates the folder when absent. When a plain file occupies the path, it deletes that file
     * first and then creates the folder. mkdir creates only the last path component, and its
     * result is the return value.
     */
    private static boolean ensureDir(File dir) {
        if (!dir.exists()) {
            return dir.mkdir();
        } else if (!dir.isDirectory()) {
            boolean res = dir.delete();
            if(!res) {
                Log.e(TAG, "Delete dir failed:" + dir.getAbsolutePath());
                return false;
            }
            return dir.mkdir();
        }

        return true;
    }

    private static boolean deleteFiles(File[] files) {
        for (File file : files) {
            if (file.exists()) {
                boolean res = file.delete();
                if(!res) {
                    Log.e(TAG, "Delete file failed:" + file.getAbsolutePath());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies raw bytes from the stream into a newly created file in chunks of BUFFER_SIZE. It
     * returns false when the file already exists or any I/O fails. Closing the reader also closes
     * the given input stream.
     */
    private static boolean createFile(InputStream in, File to)  {
        FileOutputStream fos = null;
        PrintStream ps = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            boolean res = to.createNewFile();
            if(!res) {
                Log.e(TAG, "Create file failed:" + to.getAbsolutePath());
                return false;
            }

            fos = new FileOutputStream(to);
            ps = new PrintStream(fos);
            isr = new InputStreamReader(in);
            reader = new BufferedReader(isr);
            byte []buf = new byte[BUFFER_SIZE];
            int ret;

            // Each pass writes only the ret bytes just read, so a final partial chunk is written
            // without padding. The loop ends when read returns -1 at end of stream.
            while(-1 != (ret = in.read(buf))) {
                fos.write(buf, 0, ret);
            }

            reader.close();
            isr.close();
            ps.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Releases the file and the log stream on failure too; closing ps closes fos.
            if (ps != null) ps.close();
            try {
                in.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Overwrites the file at filePath with the text in the platform default charset. It returns
     * true only after the write completes; a failure while closing is printed but doesn't change
     * the result.
     */
    private static boolean createFile(String text, String filePath)  {
        boolean succ = false;
        FileWriter writer = null;
        try {
            writer = new FileWriter(filePath, false);
            writer.write(text);
            succ = true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return succ;
    }

    /**
     * Writes each listed file as one entry into zipFile. A file that fails to open or read is
     * skipped, and the remaining files are still added.
     */
    private static void compressFile (List<String> files, File zipFile) {
        try {
            ZipOutputStream zipos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            byte[] buffer = new byte[2048];
            String filename;

            for(int i = 0; i < files.size(); i++) {
                BufferedInputStream inbufferStream = null;
                filename = files.get(i);
                Log.d(TAG, "compressFile adding: " + filename);

                try {
                    FileInputStream finputstream = new FileInputStream(filename);
                    Log.d(TAG, "compressFile size:" + finputstream.available());

                    inbufferStream = new BufferedInputStream(finputstream, 2048);
                    // The entry name is the part after the last "/", so ".../logs/state.txt"
                    // becomes "state.txt".
                    zipos.putNextEntry(new ZipEntry(filename.substring(filename.lastIndexOf("/") + 1)));

                    int len;
                    while((len = inbufferStream.read(buffer, 0, 2048)) != -1) {
                        zipos.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // skip this file and go on with the rest
                    e.printStackTrace();
                }
                finally {
                    if (inbufferStream != null) {
                        inbufferStream.close();
                    }
                }
            }

            // Closing the ZipOutputStream finishes the archive by writing its central directory.
            // Without this the zip would not be readable.
            zipos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
