/*
 * Converts DeviceInfo objects and lists to and from JSON text with Gson. Each method builds its
 * own Gson instance, so the methods share no state and can be called in any order. printJson only
 * writes a labelled string to standard output.
 */
package com.pelsavio.homenetworksecurity.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelsavio.homenetworksecurity.data.DeviceInfo;

import java.util.List;

public class JsonParser {

    public static String convertDeviceInfo(DeviceInfo info) {
        Gson gson = new Gson();
        return gson.toJson(info);
    }

    public static String convertDeviceInfoList(List<DeviceInfo> infos) {
        Gson gson = new Gson();
        return gson.toJson(infos);
    }

    public static DeviceInfo revertDeviceInfo(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, DeviceInfo.class);
    }

    public static List<DeviceInfo> revertDeviceInfoList(String json) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass captures the full generic type List<DeviceInfo>, so
        // Gson builds DeviceInfo elements rather than generic maps.
        java.lang.reflect.Type type = new TypeToken<List<DeviceInfo>>(){}.getType();
        return gson.fromJson(json, type);
    }

    public static void printJson(String json) {
        System.out.println("json = " + json);
    }
}
