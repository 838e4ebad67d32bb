package com.pelsavio.diamondring.devicescan.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One mDNS record as it is sent to the server. Records are kept in sets and the same answer comes
 * again on every query round, so equal records (TTL aside, which counts down) are one.
 */
class DNSFeedbackData {
    String domain = "";
    int type_index;
    int class_index;
    long ttl;
    int len;
    List<String> data = new ArrayList<>();

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DNSFeedbackData)) {
            return false;
        }
        DNSFeedbackData other = (DNSFeedbackData) obj;
        return domain.equals(other.domain) && type_index == other.type_index
                && class_index == other.class_index && len == other.len && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, type_index, class_index, len, data);
    }
}
