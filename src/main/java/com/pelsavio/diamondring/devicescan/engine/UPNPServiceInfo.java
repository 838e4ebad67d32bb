/*
 * Holds one UPnP service's URLs and what its endpoints return. getActionList fetches the service
 * description (SCPD) with an HTTP GET and keeps its headers and body. It then scans the action
 * list for GetProtocolInfo, and only if that action is listed does it call queryProtocolInfo. That
 * method POSTs a SOAP request to controlURL and keeps the reply. Both requests run asynchronously
 * on the default AsyncHttpClient, so the fields change in callbacks after the calls return.
 * serviceType, scpdURL and controlURL must be set before getActionList is called.
 */
package com.pelsavio.diamondring.devicescan.engine;

import android.util.Xml;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.StringBody;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

class UPNPServiceInfo {
    private static final String TAG = "UPNPServiceInfo";
    String hostIP = "";
    String serviceType = "";
    String scpdURL = "";
    String controlURL = "";
    String scpdXML = "";
    String scpdHeader = "";
    String protocolInfo = "";
    String protocolHeader = "";

    /**
     * Hashes by serviceType only; equals is not overridden.
     */
    @Override
    public int hashCode() {
        return serviceType.hashCode();
    }

    void getActionList(String host) {
        AsyncHttpGet get = new AsyncHttpGet(host + (scpdURL.startsWith("/") ? scpdURL : "/" + scpdURL));
        AsyncHttpClient.getDefaultInstance().executeString(get, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                if (e != null) {
                    Logger.e(TAG, "host:(" + host + ")failed to get SCPD xml: " + e.getMessage());
                    return;
                }
                Logger.d(TAG, "got scpd");
                // parse scpd xml
                // if action list has GetProtocolInfo, will send NetProtocol request
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, getName returns tag names as written, so prefixed tags
                    // would not match "action".
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(new StringReader(result));
                    boolean isHandled = false;
                    boolean foundNetProtocolAction = false;
                    // Headers and body are stored before parsing, so they are kept even if parsing
                    // fails later.
                    scpdHeader = source.headers().toString();
                    scpdXML = result;
                    List<String> avLoginActionList = new ArrayList<>();
                    int eventType = parser.getEventType();
                    // Scanning stops at the end of the document or once </actionList> closes,
                    // whichever comes first.
                    while (eventType != XmlPullParser.END_DOCUMENT && !isHandled) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                if (parser.getName().equals("action")) {
                                    // The action's first child tag follows <action>, past any
                                    // whitespace between them.
                                    eventType = parser.nextTag();
                                    if (eventType == XmlPullParser.START_TAG) {
                                        // Reads the text of the action's first child, normally its
                                        // name. A first child that holds nested elements makes
                                        // nextText throw, and that aborts the whole parse through
                                        // the catch below.
                                        String action = parser.nextText();
                                        Logger.d(TAG, "action:" + action);
                                        if ("GetProtocolInfo".equals(action)) {
                                            foundNetProtocolAction = true;
                                        }
                                    } else {
                                        Logger.d(TAG, "not useful event type:" + String.valueOf(eventType));
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (parser.getName().equals("actionList")) {
                                    isHandled = true;
                                }
                                break;
                        }
                        // After nextText the parser sits on the child's end tag, so this step
                        // moves on from there.
                        eventType = parser.next();
                    }
                    if (foundNetProtocolAction) {
                        queryProtocolInfo(host);
                    }
                } catch (Exception e1) {
                    Logger.e(TAG, "failed to parse SCPD xml: " + e1.getMessage());
                }
            }


        });
    }

    private void queryProtocolInfo(String host) {
        // Without both a control URL and a service type, neither the endpoint nor the SOAPAction
        // can be built, so no request is sent.
        if (controlURL.length() <= 0 || serviceType.length() <= 0) {
            return;
        }
        String surl = host + (controlURL.startsWith("/") ? controlURL : "/" + controlURL);
        AsyncHttpPost post = new AsyncHttpPost(surl);
        // The header is the quoted "type#action" pair, e.g.
        // "urn:schemas-upnp-org:service:ConnectionManager:1#GetProtocolInfo" inside double quotes.
        post.addHeader("Soapaction", "\"" + serviceType + "#" + "GetProtocolInfo" + "\"");
        post.addHeader("Content-Type", "text/xml");

        // serviceType is also the namespace of the m:GetProtocolInfo body element, matching the
        // SOAPAction header.
        String soapBody = String.format(Locale.getDefault(),
                "<?xml version=\"1.0\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP-ENV:encodingStyle=" +
                        "\"http://schemas.xmlsoap.org/soap/encoding/\"><SOAP-ENV:Body><m:GetProtocolInfo xmlns:m=\"%s\"/></SOAP-ENV:Body></SOAP-ENV:Envelope>", serviceType);
        post.setBody(new StringBody(soapBody));

        AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                if (e != null) {
                    Logger.e(TAG, "failed to get GetProtocolInfo xml: " + e.getMessage());
                    return;
                }
                // An empty reply leaves the earlier protocolInfo and protocolHeader values in
                // place.
                if (result.length() > 0) {
                    protocolHeader = source.headers().toString();
                    protocolInfo = result;
                }
            }
        });
    }
}
