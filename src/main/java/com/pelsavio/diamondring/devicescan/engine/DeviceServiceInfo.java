package com.pelsavio.diamondring.devicescan.engine;

import java.util.ArrayList;

/**
 * Attributes gathered for one device from the different scanners and the server. Strings default
 * to "" and numbers to 0, so readers can skip null checks.
 */
class DeviceServiceInfo {

    String modelName = "";
    String friendName = "";
    String manufacture = "";
    ArrayList<String> serviceList = new ArrayList<>();
    String mdnsHostName = "";
    String mdnsMacAddr = "";
    int mdnsCategory = 0;
    String nmapScanLogPath = "";
    String localVendor = "";
    String serverVendor = "";
    int serverCategory = 0;
    String serverModel = "";
    String nbName = "";
    String nbMacAddr = "";

}
