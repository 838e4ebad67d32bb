/*
 * Reads and writes single sign-on tokens through content providers. A token is read only from a
 * provider whose package shares this app's signing certificate, as checked by isSignedWithAppKey.
 * getSSOToken targets one authority named by JS, getSSOTokens scans installed packages for
 * matching authorities, and setSSOToken stores a token in this app's own SSOProvider. Results
 * return through promises, but failures during the scan are skipped rather than reported.
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.pelsavio.homenetworksecurity.service.SSOProvider;

import java.util.List;

public class SSOModule extends ReactContextBaseJavaModule {
    private static final String TAG = "SSOManager";

    private ReactApplicationContext mContext;

    public SSOModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @ReactMethod
    public void getSSOToken(String app, Promise promise){
        try{
            ProviderInfo providerInfo = mContext.getPackageManager().resolveContentProvider(app, 0);
            // A missing provider or a mismatched signature rejects the promise with the
            // SecurityException text; app is used directly as the provider authority.
            if(providerInfo == null || !isSignedWithAppKey(providerInfo.packageName)){
                throw new SecurityException("Unknown SSO provider: " + app);
            }
            // Resolves with an empty string when the provider returns no rows.
            String data = getSSOTokenByAuthority(app);
            promise.resolve(data);
        }catch(Exception e){
            promise.reject("error", e.toString());
        }
    }

    @ReactMethod
    public void getSSOTokens(ReadableArray appData, Promise promise){
        WritableArray list = new WritableNativeArray();

        // Without GET_PROVIDERS packageInfo.providers stays null and every package is skipped.
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
        for(PackageInfo packageInfo : packageInfoList){
            try{
                ProviderInfo[] providersInfo = packageInfo.providers;
                if(providersInfo == null){
                    continue;
                }
                // Packages signed with a different certificate are skipped before any of their
                // providers are queried.
                if(!isSignedWithAppKey(packageInfo.packageName)){
                    continue;
                }
                for(ProviderInfo providerInfo : providersInfo){
                    String authority = providerInfo.authority;
                    // Only authorities shaped like com.pelsavio.*.provider.sso are queried.
                    // Empty tokens are not added, and an exception silently skips the rest of that
                    // package.
                    if(authority != null && authority.startsWith("com.pelsavio.") && authority.endsWith(".provider.sso")){
                        String data = getSSOTokenByAuthority(providerInfo.authority);
                        if(data.length() > 0){
                            list.pushString(data);
                        }
                    }
                }
            }catch(Exception e){
            }
        }
        // Resolves with the collected tokens, possibly an empty array.
        promise.resolve(list);
    }

    @ReactMethod
    public void setSSOToken(String token, Promise promise){
        try{
            Uri uri = SSOProvider.CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(SSOProvider.COLUMN_TOKEN, token);
            ContentResolver resolver = mContext.getContentResolver();
            // Counting existing rows picks update when any exist and insert when there are none.
            Cursor data = resolver.query(uri,null, null, null, null);
            int count = data.getCount();
            data.close();

            if(count > 0){
                resolver.update(uri, values, null, null);
            }else{
                resolver.insert(uri,values);
            }

            // Resolves with the token exactly as JS passed it.
            promise.resolve(token);
        }catch(Exception e){
            promise.reject("error", e.toString());
        }
    }

    private boolean isSignedWithAppKey(String packageName){
        PackageManager pm = mContext.getPackageManager();
        // Only SIGNATURE_MATCH counts; every other result, including the one for an unknown
        // package, gives false.
        return pm.checkSignatures(mContext.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
    }

    private String getSSOTokenByAuthority(String authority){
        String result = "";
        String strUri = "content://" + authority + "/" + SSOProvider.OIDC_PATH;
        Uri uri = Uri.parse(strUri);
        String[] projections = new String[]{SSOProvider.COLUMN_TOKEN};
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(uri, projections, null, null, null);
        // the last row's token wins
        if (cursor.moveToFirst()) {
            do {
                // The column is looked up by name because only COLUMN_TOKEN is projected.
                int column = cursor.getColumnIndex(SSOProvider.COLUMN_TOKEN);
                result = cursor.getString(column);
            } while (cursor.moveToNext());
        }
        if(cursor != null){
            cursor.close();
        }
        return result;
    }

    @Override
    public String getName() {
        // The JS name matches TAG, which is otherwise unused here.
        return "SSOManager";
    }
}
