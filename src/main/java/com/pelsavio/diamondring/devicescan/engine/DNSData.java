package com.pelsavio.diamondring.devicescan.engine;

import java.util.List;

/**
 * One resource record. Its data as strings: the address of A/AAAA, the name of PTR, the strings
 * of TXT/HINFO, priority, weight, port and target of SRV, hex of other types.
 */
class DNSData {
    private final String mDomainName;
    private final NetworkUtil.DnsResourceRecord mType;
    private final NetworkUtil.DnsClass mClass;
    private final long mTTL;
    private final int mLength;
    private final List<String> mData;

    DNSData(String domainName, NetworkUtil.DnsResourceRecord type, NetworkUtil.DnsClass dnsClass,
            long ttl, int length, List<String> data) {
        mDomainName = domainName;
        mType = type;
        mClass = dnsClass;
        mTTL = ttl;
        mLength = length;
        mData = data;
    }

    NetworkUtil.DnsResourceRecord getDNSType() {
        return mType;
    }

    NetworkUtil.DnsClass getDNSClass() {
        return mClass;
    }

    String getDomainName() {
        return mDomainName;
    }

    /** The name a PTR record points to, null for other types. */
    String getDataService() {
        return mType == NetworkUtil.DnsResourceRecord.TYPE_PTR ? mData.get(0) : null;
    }

    /** The strings of a TXT record, null for other types. */
    List<String> getDataTxtList() {
        return mType == NetworkUtil.DnsResourceRecord.TYPE_TXT ? mData : null;
    }

    long getTTL() {
        return mTTL;
    }

    int getLength() {
        return mLength;
    }

    List<String> getDNSData() {
        return mData;
    }
}
