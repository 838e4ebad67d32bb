/*
 * Exposes mail composing to React Native JavaScript under the name MailManager. canSendMail and
 * composeMail both build their intent through createSendIntent, so the availability check queries
 * the same kind of intent that composeMail later launches. composeMail copies an optional subject,
 * recipients, HTML body and one attached file into that intent, starts the matching send activity,
 * then tells JavaScript through sendMailFinished.
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.io.File;
import java.util.List;

public class MailManagerModule extends ReactContextBaseJavaModule {

    private static final String TAG = "MailManager";
    /**
     * Application context kept from construction and used for package queries, activity starts and
     * event emission.
     */
    private ReactApplicationContext mContext;
    private static final String FINISH_EVENT = "finish";
    private static final String DETAIL_KEY_SUBJECT = "subject";
    private static final String DETAIL_KEY_RECIPIENTS = "recipients";
    private static final String DETAIL_KEY_BODY = "body";
    private static final String DETAIL_KEY_ATTACHMENT = "attachment";
    private static final String DETAIL_KEY_ATTACHMENT_FILENAME = "filename";
    private static final String DETAIL_KEY_ATTACHMENT_MIMETYPE = "mimeType";

    public MailManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void canSendMail(Callback callback) {
        Intent sendIntent = createSendIntent();
        // Any default-category activity that accepts an ACTION_SEND of type text/html counts, not
        // only mail clients.
        List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        Log.d(TAG, "canSendMail available activities:" + list.size());

        boolean availableToSend = list.size() > 0;
        callback.invoke(availableToSend);
    }

    @ReactMethod
    public void composeMail(ReadableMap details) {
        try {
            String subject = null;
            ReadableArray toRecipients = null;
            String body = null;
            ReadableMap attachment = null;

           if (details.hasKey(DETAIL_KEY_SUBJECT)) {
                subject = details.getString(DETAIL_KEY_SUBJECT);
            }

            if (details.hasKey(DETAIL_KEY_RECIPIENTS)) {
                toRecipients = details.getArray(DETAIL_KEY_RECIPIENTS);
            }

            if (details.hasKey(DETAIL_KEY_BODY)) {
                body = details.getString(DETAIL_KEY_BODY);
            }
            if (details.hasKey(DETAIL_KEY_ATTACHMENT)) {
                attachment = details.getMap(DETAIL_KEY_ATTACHMENT);
            }

            Log.d(TAG, "composeMail, subject:" + subject + ", recipients:" + toRecipients);
            Intent sendIntent = createSendIntent();
            if (subject != null && subject.length() > 0) {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (toRecipients != null && toRecipients.size() > 0) {

                String[] recipients = new String[toRecipients.size()];
                for (int i = 0; i < toRecipients.size(); i++) {
                    // Each element is read as a string, so two entries become a two-element
                    // EXTRA_EMAIL array.
                    recipients[i] = toRecipients.getString(i);
                }

                sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            }

            if (body != null && body.length() > 0) {
                Log.d(TAG, "composeMail, body:" + body);
                // The body is parsed as HTML into styled text, matching the text/html type set in
                // createSendIntent.
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            }

            if (attachment != null && attachment.getString(DETAIL_KEY_ATTACHMENT_FILENAME) != null) {
                Log.d(TAG, "attachment:" + attachment.toString());
                // The filename is used as a file path and turned into a content URI under this
                // authority. A file outside the provider's configured paths makes getUriForFile
                // throw, and the outer catch handles it.
                Uri uri = FileProvider.getUriForFile(mContext, "com.pelsavio.homenetworksecurity.fileprovider", new File(attachment.getString(DETAIL_KEY_ATTACHMENT_FILENAME)));
                Log.d(TAG, "uri:" + uri.toString());
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }



            mContext.startActivity(sendIntent);
            // The finish event fires as soon as startActivity returns, not when the user sends or
            // discards the mail.
            sendMailFinished();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NEW_TASK is required because the start comes from the application context rather than an
     * Activity. The read-grant flag lets the receiving app open the attachment's content URI.
     */
    private Intent createSendIntent() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);


        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        sendIntent.setType("text/html");
        return sendIntent;
    }

    /**
     * Emits the finish event with a fixed result of 2. When no catalyst instance is active, the
     * event is dropped and JavaScript receives nothing.
     */
    private void sendMailFinished() {
        Log.d(TAG, "sendMailFinished");

        WritableMap data = Arguments.createMap();
        data.putInt("result", 2);

        if (mContext.hasActiveCatalystInstance()) {
            mContext
                    .getJSModule(RCTNativeAppEventEmitter.class)
                    .emit(FINISH_EVENT, data);
        } else {
            Log.e(TAG, "Catalyst is not active, drop finish event");
        }
    }
}
