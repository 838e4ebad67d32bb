// Stand-in for Firebase Remote Config (the real one fetches from Google's backend). Defaults come from the
// <defaultsMap> XML resource given to setDefaultsAsync; fetchAndActivate "fetches" the JSON file (an object of
// key -> string value) named by the system property remoteconfig.fetch and activates its values; with no such
// file it fails like a fetch without network. Needs FirebaseApp.initializeApp(Context) for the resources.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String FETCH_PROPERTY = "remoteconfig.fetch";
    private static FirebaseRemoteConfig sInstance;

    private final Context mContext;
    private final Map<String, String> mDefaults = new HashMap<>();
    private final Map<String, String> mActive = new HashMap<>();
    private Map<String, String> mFetched;
    private long mFetchedAtMillis;
    private long mMinimumFetchIntervalMillis =
            FirebaseRemoteConfigSettings.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS * 1000;

    private FirebaseRemoteConfig(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return sInstance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        mMinimumFetchIntervalMillis = settings.getMinimumFetchIntervalInSeconds() * 1000;
        return Tasks.forResult(null);
    }

    /** Reads <defaultsMap><entry><key>K</key><value>V</value></entry>...</defaultsMap>. */
    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = mContext.getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) {
                        defaults.put(key, value);
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        mDefaults.clear();
        mDefaults.putAll(defaults);
        return Tasks.forResult(null);
    }

    /**
     * Result true when the activated values differ from those active before. Within the minimum fetch interval
     * of the last fetch, that fetch's values are used again without reading the file.
     */
    public synchronized Task<Boolean> fetchAndActivate() {
        long now = SystemClock.elapsedRealtime();
        if (mFetched == null || now - mFetchedAtMillis >= mMinimumFetchIntervalMillis) {
            String path = System.getProperty(FETCH_PROPERTY);
            if (path == null || path.isEmpty()) {
                return Tasks.forException(new IOException("Remote config fetch failed: no network"));
            }
            try {
                JSONObject json = new JSONObject(
                        new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
                Map<String, String> fetched = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fetched.put(key, json.getString(key));
                }
                mFetched = fetched;
                mFetchedAtMillis = now;
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
        boolean changed = !mFetched.equals(mActive);
        mActive.clear();
        mActive.putAll(mFetched);
        return Tasks.forResult(changed);
    }

    /** Defaults overlaid with the activated values. */
    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, String> merged = new HashMap<>(mDefaults);
        merged.putAll(mActive);
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (Map.Entry<String, String> entry : merged.entrySet()) {
            all.put(entry.getKey(), new FirebaseRemoteConfigValue(entry.getValue()));
        }
        return all;
    }
}
