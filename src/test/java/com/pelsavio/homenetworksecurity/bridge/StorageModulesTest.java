/*
 * Calls LocalStorageModule and SSOModule directly, the way the bridge would, with result callbacks
 * and a recording Promise. Callbacks, resolves and rejects all append to one list, a rejection as
 * "code: message", so each test compares the full ordered list of answers. SSOProvider is also
 * used through the ContentResolver to check row order, and a foreign authority checks the
 * rejection path.
 */
package com.pelsavio.homenetworksecurity.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.pelsavio.homenetworksecurity.AndroidParts;
import com.pelsavio.homenetworksecurity.service.SSOProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LocalStorageService and SSOManager, called as the bridge calls them. */
@RunWith(RobolectricTestRunner.class)
public class StorageModulesTest {
    private ReactApplicationContext mContext;
    /**
     * JUnit creates a new instance per test, so this list starts empty in each one.
     */
    private final List<Object> mResults = new ArrayList<>();

    private final Promise mPromise = new Promise() {
        @Override
        public void resolve(Object value) {
            mResults.add(value);
        }

        @Override
        public void reject(String code, String message) {
            // Rejections become text so tests can match the code and the message prefix with
            // startsWith.
            mResults.add(code + ": " + message);
        }
    };

    @Before
    public void setUp() {
        mContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedValueIsReadBackAndMissingKeyGivesEmpty() {
        LocalStorageModule module = new LocalStorageModule(mContext);
        // Each callback records only its first argument; a save reports true.
        module.saveToSharedPreference("token", "abc", args -> mResults.add(args[0]));
        module.getFromSharedPreference("token", args -> mResults.add(args[0]));
        module.getFromSharedPreference("missing", args -> mResults.add(args[0]));
        // A key that was never saved reads back as an empty string, not null.
        assertEquals(Arrays.asList(true, "abc", ""), mResults);
    }

    @Test
    public void ssoTokenIsStoredInTheAppsProviderAndReplacedOnTheNextSet() {
        // The installed app is signed; getSSOToken only reads providers signed like it.
        AndroidParts.signApp(mContext);
        SSOModule module = new SSOModule(mContext);
        module.setSSOToken("first", mPromise);
        module.setSSOToken("second", mPromise);
        module.getSSOToken("com.pelsavio.homenetworksecurity.provider.sso", mPromise);
        // Each set resolves with the token it stored; the get then returns the latest one, so a
        // second set replaces the first.
        assertEquals(Arrays.asList("first", "second", "second"), mResults);
    }

    @Test
    public void ssoProviderRowsComeInTheAskedOrder() {
        ContentResolver resolver = mContext.getContentResolver();
        for (String token : new String[] {"first", "second"}) {
            ContentValues values = new ContentValues();
            values.put(SSOProvider.COLUMN_TOKEN, token);
            resolver.insert(SSOProvider.CONTENT_URI, values);
        }
        // Sorting by id descending puts the later insert first, so "second" must get the larger
        // id; try-with-resources closes the cursor.
        try (Cursor cursor = resolver.query(SSOProvider.CONTENT_URI, null, null, null, SSOProvider.COLUMN_ID + " DESC")) {
            cursor.moveToFirst();
            assertEquals("second", cursor.getString(cursor.getColumnIndex(SSOProvider.COLUMN_TOKEN)));
        }
    }

    @Test
    public void unknownSsoAuthorityIsRejected() {
        // The app does not own this authority, so the module answers with a reject whose code is
        // "error" and whose message begins with the exception class name.
        new SSOModule(mContext).getSSOToken("com.example.provider.sso", mPromise);
        // Exactly one entry: the reject, with no resolve before it.
        assertEquals(1, mResults.size());
        assertTrue(mResults.get(0).toString().startsWith("error: java.lang.SecurityException"));
    }
}
