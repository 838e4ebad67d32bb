package com.pelsavio.diamondring.devicescan.engine;

/**
 * A service type to browse, with its browse priority (higher first).
 */
class ServiceNode {
    String service = "";
    Integer nPriority = 0;
}
