package com.pelsavio.diamondring.devicescan.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer and additional records of one DNS message.
 */
class DnsResponse {
    private final boolean mIsResponse;
    private final List<DNSData> mAnsList = new ArrayList<>();
    private final List<DNSData> mAddList = new ArrayList<>();

    DnsResponse(boolean isResponse) {
        mIsResponse = isResponse;
    }

    /** True when the QR bit marks the message as a response, not a query. */
    boolean isResponse() {
        return mIsResponse;
    }

    List<DNSData> getANSList() {
        return mAnsList;
    }

    int getANSCount() {
        return mAnsList.size();
    }

    List<DNSData> getADDList() {
        return mAddList;
    }

    int getADDCount() {
        return mAddList.size();
    }
}
